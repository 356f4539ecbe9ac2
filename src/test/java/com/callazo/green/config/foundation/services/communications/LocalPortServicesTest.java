/*
 * Runs the address download and the module status read through a pseudo-terminal pair whose far
 * end is the module object, then checks what the module recorded. Setup runs in a fixed order: the
 * line is opened, the licence is started, and a test system is entered, created and opened in
 * tools mode. Teardown leaves the system and closes the line. Each test builds its APTInfo from
 * new preferences pointing at the line's port.
 */
package com.callazo.green.config.foundation.services.communications;

import com.callazo.green.comm.bacnet.EapiModuleStandIn;
import com.callazo.green.comm.bacnet.PseudoTerminalPair;
import com.callazo.green.common.LicensedState;
import com.callazo.green.config.utility.preferences.SiteBuilderPreferences;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreTestSystems;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The configuration tool's module status and address download over the serial port named in its
 * preferences (APTInfo): the line a pair of pseudo terminals with the module (EapiModuleStandIn)
 * at the far end. The devices are nodes of a new system opened behind the licence check.
 */
class LocalPortServicesTest
{
    @TempDir
    static File dir;

    private static PseudoTerminalPair line;
    /**
     * The module records the settings it receives, in order, and the commands it is sent; the
     * tests assert on both.
     */
    private static final EapiModuleStandIn module = new EapiModuleStandIn("module");

    @BeforeAll
    static void wire() throws Exception
    {
        // The line is opened first so its port name exists before any APTInfo is built from it.
        line = new PseudoTerminalPair(dir, module);
        // Both bacnet and cmnet are licensed because the status test builds devices of both kinds.
        LicensedState.begin("WC", "WS", "8.0", "product.config.protocols=bacnet,cmnet");
        CoreTestSystems.enter();
        CoreTestSystems.create("apt");
        CoreDatabaseServer.open("apt", false, true, CoreDatabaseServer.TOOLS_MODE);
    }

    @AfterAll
    static void unwire()
    {
        CoreTestSystems.leave();
        // The close is guarded in case wire failed before the pair was assigned.
        if (line != null)
            line.close();
    }

    private static APTInfo apt()
    {
        SiteBuilderPreferences preferences = new SiteBuilderPreferences();
        // Every service call goes over the line because the preferences name its port.
        preferences.put("port", line.port);
        return new APTInfo(preferences);
    }

    @Test
    void addressIsDownloaded()
    {
        StringBuilder errors = new StringBuilder();
        // Any validation failure or error is collected so that a false result shows why in the
        // assertion message.
        DownloadAddressService.DownloadInteraction interaction = new DownloadAddressService.DownloadInteraction()
        {
            public void reportValidationFailed(EditorFieldError error) { errors.append(error); }
            public void reportError(String errorMessage) { errors.append(errorMessage); }
        };
        assertTrue(DownloadAddressService.downloadAddress("10.1.2.9", "255.255.255.0", "10.1.2.1", apt(), interaction), errors.toString());
        // The module's settings list holds the address, mask and gateway at indexes 0, 1 and 2, in
        // that order.
        assertEquals("10.1.2.9", module.settings.get(0));
        assertEquals("255.255.255.0", module.settings.get(1));
        assertEquals("10.1.2.1", module.settings.get(2));
    }

    /** A BACnet device answers the network-EAPI module status, a CMnet module its CMnet module status command. */
    @Test
    void moduleStatusIsRead() throws Exception
    {
        try (CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE))
        {
            // Builds a site, a BACnet network, an IP network and a device below the network tree
            // using the type codes as given; the site gets its number first.
            CoreNode site = session.getExpectedNode("/trees/network").createChild((short) 105, "site");
            site.setAttribute(CoreNodeConstants.SITE_NUMBER, "1");
            CoreNode device = site.createChild((short) 201, "bacnet").createChild((short) 202, "ip").createChild((short) 204, "dev1");
            assertEquals("<MODULE module OK B9>", ModuleStatusService.getModuleStatus(device, apt()));
            // The command log must contain this exact command, and it is printed if it does not.
            assertTrue(module.commands.contains("M41,0"), module.commands.toString());

            // In the CMnet branch the gateway has MAC 95 and the module has MAC 7; the reply is
            // checked only by its prefix, where the MAC appears as two digits, 07.
            CoreNode gateway = site.createChild((short) 300, "cmnet").createChild((short) 305, "gw95");
            gateway.setAttribute(CoreNodeConstants.MAC_ADDRESS, "95");
            CoreNode cmnetModule = gateway.createChild((short) 301, "m7");
            cmnetModule.setAttribute(CoreNodeConstants.MAC_ADDRESS, "7");
            assertTrue(ModuleStatusService.getModuleStatus(cmnetModule, apt()).startsWith("<MODULE 07 STATUS"));
            assertTrue(module.commands.contains("070HD"), module.commands.toString());
        }
    }
}
