package com.callazo.green.comm.bacnet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A controller's IP settings read and set with network-EAPI commands over its serial local port,
 * as the application loader's IP configuration panel does: the line a pair of pseudo terminals
 * with the controller (EapiModuleStandIn) at the far end.
 */
class IpConfigOverLocalPortTest
{
    @TempDir
    static File dir;

    private static PseudoTerminalPair line;
    private static final EapiModuleStandIn module = new EapiModuleStandIn("module");

    @BeforeAll
    static void wire() throws Exception
    {
        // The module answers at the far end of the pseudo terminal pair made in dir.
        line = new PseudoTerminalPair(dir, module);
        module.settings.put(0, "10.1.2.3");
        module.settings.put(1, "255.255.0.0");
        module.settings.put(2, "10.1.0.1");
        module.settings.put(3, "47808");
    }

    @AfterAll
    static void unwire()
    {
        // line is null when the PseudoTerminalPair could not be made.
        if (line != null)
            line.close();
    }

    @Test
    void settingsAreReadAndSetOverTheLocalPort() throws Exception
    {
        // 38400 is the line speed.
        IpConfig config = IpConfigOverLocalPort.getIpConfig(line.port, 38400);
        try
        {
            assertTrue(config.isConnectionGood());
            assertArrayEquals(new String[]{"10.1.2.3", "10.1.0.1", "255.255.0.0", "47808"}, config.getIpConfiguration());
            // Arguments are address, gateway, mask and port, while the module keys them as 0
            // address, 1 mask, 2 gateway, 3 port, as checked below.
            config.setIpConfiguration("10.1.2.9", "10.1.2.1", "255.255.255.0", 47809);
            assertEquals("10.1.2.9", module.settings.get(0));
            assertEquals("255.255.255.0", module.settings.get(1));
            assertEquals("10.1.2.1", module.settings.get(2));
            assertEquals("47809", module.settings.get(3));
        }
        finally
        {
            config.cleanUpAndShutdown();
        }
    }
}
