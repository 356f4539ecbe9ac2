package com.callazo.green.comm.bacnet;

import com.callazo.green.comm.connection.IPConnection;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A controller's IP settings read and set with network-EAPI commands in BACnet private transfers,
 * as the application loader's IP configuration panel does: over IP to the controller, and through
 * its service port, where the packets go to the service port's address and name the controller's
 * own IP address. The controller is a stack of this project on loopback (127.0.232.5, the stack's
 * test port) answering as EapiModuleStandIn; the tool's stack is on 127.0.232.1.
 */
class IpConfigOverIpTest
{
    private static final byte[] CONTROLLER = {127, 0, (byte) 232, 5};

    private static BACnetProtocol controller;
    /**
     * Shared by both tests, so commands and targets accumulate across them.
     */
    private static final EapiModuleStandIn module = new EapiModuleStandIn("10.1.2.3");

    @BeforeAll
    static void start() throws Exception
    {
        controller = LoopbackPair.start("controller", CONTROLLER, 232);
        controller.getDevice().addConsumerEx(2, module);
        // Keys 0 to 3 are address, mask, gateway and port. getIpConfiguration returns them as
        // address, gateway, mask, port.
        module.settings.put(0, "10.1.2.3");
        module.settings.put(1, "255.255.0.0");
        module.settings.put(2, "10.1.0.1");
        module.settings.put(3, "47808");
    }

    @AfterAll
    static void stop()
    {
        controller.stop();
    }

    private static IPConnection.IPConnectionParameters tool()
    {
        // The tool's /30 matches the controller's block.
        return new IPConnection.IPConnectionParameters("127.0.232.1", "255.255.255.252", LoopbackPair.PORT);
    }

    @Test
    void settingsAreReadAndSetOverIp() throws Exception
    {
        IpConfig config = IpConfigOverIp.getIpConfig(tool(), "127.0.232.5", LoopbackPair.PORT);
        try
        {
            assertTrue(config.isConnectionGood());
            assertArrayEquals(new String[]{"10.1.2.3", "10.1.0.1", "255.255.0.0", "47808"}, config.getIpConfiguration());
            config.setGatewayIpAddress("10.1.0.254");
            assertEquals("10.1.0.254", config.getGatewayIpAddress());
            // The command is "S2" followed by the value, and setting 2 is the gateway.
            assertTrue(module.commands.contains("S210.1.0.254"), module.commands.toString());
        }
        finally
        {
            config.cleanUpAndShutdown();
        }
    }

    @Test
    void settingsAreReadThroughTheServicePort() throws Exception
    {
        IpConfig config = IpConfigOverIpServicePort.getIpConfig(tool(), "127.0.232.5", "10.1.2.3", LoopbackPair.PORT);
        try
        {
            module.targets.clear();
            assertEquals("255.255.0.0", config.getIpSubnetMask());
            assertEquals(47808, config.getBacnetPortNumber());
            assertEquals(java.util.List.of("10.1.2.3", "10.1.2.3"), module.targets);
        }
        finally
        {
            config.cleanUpAndShutdown();
        }
    }
}
