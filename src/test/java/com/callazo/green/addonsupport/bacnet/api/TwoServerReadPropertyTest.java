package com.callazo.green.addonsupport.bacnet.api;

import com.callazo.green.addonsupport.bacnet.BACnetDevice;
import com.callazo.green.addonsupport.bacnet.MACAddressFactory;
import com.callazo.green.addonsupport.bacnet.api.connection.Connection;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.data.BACnetString;
import com.callazo.green.addonsupport.bacnet.object.CommonPropertyDefinitions;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Job 13 + 10 of the add-on BACnet API: two add-on hosted BACnet servers on loopback only; server A
 * finds server B's device by its address and reads B's device object-name with ReadProperty.
 * Both use the stack's loopback test port 65530 on two loopback addresses whose /30 broadcast
 * addresses differ (127.0.0.3 and 127.0.0.7), so their broadcast sockets do not collide.
 */
class TwoServerReadPropertyTest
{
    private static final int PORT = 65530;

    private BACnetServer serverA;
    private BACnetServer serverB;

    private static BACnetServer startServer(int instance, String ip) throws Exception
    {
        BACnetServer server = BACnetServerFactory.createServer(instance);
        Connection connection = BACnetServerFactory.buildConnection().forIp()
                .ipAddress(ip).subnetMask("255.255.255.252").port(PORT).networkNumber(1).create();
        server.connect(connection);
        return server;
    }

    @AfterEach
    void stop()
    {
        if (serverA != null) serverA.disconnect();
        if (serverB != null) serverB.disconnect();
    }

    @Test
    void readsTheDeviceNameOfTheOtherServer() throws Exception
    {
        serverB = startServer(1002, "127.0.0.5");
        serverA = startServer(1001, "127.0.0.1");

        BACnetDevice deviceB = serverA.getClientAccess()
                .lookupDevice(1, MACAddressFactory.createIPv4Address((byte) 127, (byte) 0, (byte) 0, (byte) 5, PORT))
                .get(5, TimeUnit.SECONDS);
        assertEquals(new BACnetObjectIdentifier((short) 8, 1002), deviceB.getDeviceIdentifier());

        BACnetString name = deviceB.readProperty(deviceB.getDeviceIdentifier(), CommonPropertyDefinitions.objectName)
                .get(5, TimeUnit.SECONDS);
        assertEquals(serverB.getDeviceObject().getProperties().getObjectName(), name);
    }
}
