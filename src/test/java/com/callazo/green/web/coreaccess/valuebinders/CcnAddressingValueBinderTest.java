/*
 * Begins a licensed state that lists the ccn protocol, then creates a test system with CCN enabled
 * and a ccnip connection that has four settings. A site reaches that connection through a ccngroup
 * child. The test sets a baud rate through the binder and expects validation to fail.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.LicensedState;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreTestSystems;
import com.callazo.green.web.coreaccess.ConnectionSettingsHelper;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;
import com.callazo.green.web.coreaccess.ValidationDetails;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The CCN addressing settings of a network site's connection page, behind the licence check.
 */
class CcnAddressingValueBinderTest
{
    @BeforeAll
    static void system() throws Exception
    {
        // The licence state is begun before the system is created; its config string enables the
        // ccn protocol.
        LicensedState.begin("WC", "WS", "8.0", "product.config.protocols=ccn");
        CoreTestSystems.enter();
        CoreTestSystems.create("ccnaddr");
        CoreDatabaseServer.open("ccnaddr", false, true, CoreDatabaseServer.TOOLS_MODE);
        try (CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE))
        {
            // Turns on CCN use in the system settings.
            session.getExpectedNode("/trees/config/system/ccn_settings/use_ccn").setValueString("true");
            // Connection node of type 4, named ccnip; its settings are children of type 407
            // holding string values.
            CoreNode conn = session.getExpectedNode("/trees/config/connections").createChild((short) 4, "ccnip");
            conn.setAttribute(CoreNode.DEFINITION, "/defs/core/connectionclones/ccnip");
            // Four settings are stored: IP address, port, element and gateway address, each as a
            // name and value pair.
            for (String[] s : new String[][] { { "ip_address", "127.0.0.1" }, { "port", "47812" }, { "element", "239" }, { "gateway_address", "127.0.0.1" } })
                conn.createChild((short) 407, s[0]).setValueString(s[1]);
            CoreNode site = session.getExpectedNode("/trees/network").createChild((short) 105, "site");
            // The site links to its connection through ccngroup/~connection, whose TARGET is the
            // connection's path; the binder's helper starts from the site.
            site.createChild((short) 599, "ccngroup").createChild((short) 3, "~connection").setAttribute(CoreNode.TARGET, conn.getPath());
            session.commit();
        }
    }

    @AfterAll
    static void back()
    {
        CoreTestSystems.leave();
    }

    @Test
    void aRefusedBaudRateIsReported() throws Exception
    {
        try (CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE))
        {
            CoreNode site = session.getExpectedNode("/trees/network/site");
            CcnAddressingValueBinder binder = new CcnAddressingValueBinder(new ConnectionSettingsHelper(site));
            SingleValuedAssociation baudRate = new SingleValuedAssociation("baud", "baud_rate", binder);
            // The same value is passed to setValue and validate; the refusal is expected in
            // validate's result.
            binder.setValue(baudRate, "4800");
            ValidationDetails details = binder.validate(baudRate, "4800");
            // the rate is below the lowest one allowed: the page is told so, not that it was saved
            assertTrue(details.isFailure());
        }
    }
}
