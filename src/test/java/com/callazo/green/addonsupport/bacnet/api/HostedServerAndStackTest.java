package com.callazo.green.addonsupport.bacnet.api;

import com.callazo.green.addonsupport.bacnet.BACnet;
import com.callazo.green.addonsupport.bacnet.BACnetDevice;
import com.callazo.green.addonsupport.bacnet.MACAddressFactory;
import com.callazo.green.addonsupport.bacnet.api.connection.Connection;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.data.BACnetReal;
import com.callazo.green.addonsupport.bacnet.object.AnalogPropertyDefinitions;
import com.callazo.green.addonsupport.bacnet.object.BACnetObjectTypes;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.LoopbackPair;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnetClientHelper;
import com.callazo.green.comm.objects.AnalogValueObject;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Jobs 13 and 10 of the add-on BACnet API against the project's own stack, on loopback block 120
 * (see LoopbackPair): an add-on hosts a device at 127.0.120.1 and the stack, serving the simulated
 * device, sits at 127.0.120.5. The stack reads the hosted device's name; an add-on that runs
 * outside the server hands its hosted connection to BACnetServerFactory as host (as the SDK's
 * SimpleBACnetApp does) and reads and writes the stack's analog value through BACnet.getBACnet().
 */
class HostedServerAndStackTest
{
    /**
     * Must match the address string passed to the connection builder in start, because bind uses
     * these bytes to reach the hosted server.
     */
    private static final byte[] HOSTED_IP = {127, 0, 120, 1};
    /**
     * Passed to startSimulated, and repeated byte by byte in the lookup MAC address of the second
     * test.
     */
    private static final byte[] STACK_IP = {127, 0, 120, 5};

    private BACnetServer hosted;
    private Connection connection;
    private BACnetProtocol stack;

    @BeforeEach
    void start() throws Exception
    {
        hosted = BACnetServerFactory.createServer(1120);
        connection = BACnetServerFactory.buildConnection().forIp().ipAddress("127.0.120.1")
                .subnetMask("255.255.255.252").port(LoopbackPair.PORT).networkNumber(0).create();
        hosted.connect(connection);
        stack = LoopbackPair.startSimulated("stack", STACK_IP, 2120);
    }

    @AfterEach
    void stop()
    {
        // Releases the hosted connection so the next test's start can connect again on the same
        // address and port.
        hosted.disconnect();
        stack.stop();
    }

    @Test
    void theStackReadsTheNameOfTheHostedDevice() throws Exception
    {
        // Device object type 8 combined with instance 1120, the same instance passed to
        // createServer, gives the hosted device's identifier.
        int device = com.callazo.green.comm.bacnet.protocol.BACnet.makeObjid(8, 1120);
        // Ties that identifier to the hosted address on the stack before a request is sent to it.
        LoopbackPair.bind(stack, device, HOSTED_IP);

        // The target device and the object read are the same identifier, because object-name is
        // read from the device object itself.
        ASNBuffer name = (ASNBuffer) new BACnetClientHelper(stack).readProperty(device, device,
                com.callazo.green.comm.bacnet.protocol.BACnet.PROPID_OBJECT_NAME, -1);
        // The name that arrived over BACnet must equal the one the hosted server holds locally.
        assertEquals(hosted.getDeviceObject().getProperties().getObjectName().getValue(), name.decodeCharacterString(-1));
    }

    @Test
    void anAddOnWritesAndReadsAValueOfTheStackThroughGetBACnet() throws Exception
    {
        // Gives the stack's device an analog value 1, the object that the writes and reads below
        // address.
        stack.getDevice().addLocalObject(new AnalogValueObject(1));
        // The provider's default connection is the hosted connection, so the getBACnet() call
        // below sends its requests through the hosted server. The listener registration and the
        // cleanup do nothing.
        BACnetServerFactory.setHostServerProvider(new HostServerProvider()
        {
            @Override
            public void addServerListener(BiConsumer<Connection, BACnetServer> listener)
            {
            }

            @Override
            public Connection getDefaultConnection()
            {
                return connection;
            }

            @Override
            public List<Connection> getConnections()
            {
                return List.of(connection);
            }

            @Override
            public HostServerUser determineHostServerUser()
            {
                return cleanup -> { };
            }
        });

        // Network 0 with the stack's address and LoopbackPair.PORT finds the stack's device; the
        // lookup fails the test after 5 seconds.
        BACnetDevice device = BACnet.getBACnet().getDefaultConnection().getAccess()
                .lookupDevice(0, MACAddressFactory.createIPv4Address((byte) 127, (byte) 0, (byte) 120, (byte) 5, LoopbackPair.PORT))
                .get(5, TimeUnit.SECONDS);
        BACnetObjectIdentifier av1 = new BACnetObjectIdentifier(BACnetObjectTypes.analogValue, 1);

        // The write result is only observed through whenComplete, so it is bridged into a future
        // that get can wait on. An error surfaces from get as an ExecutionException.
        CompletableFuture<Object> written = new CompletableFuture<>();
        device.writeProperty(av1, AnalogPropertyDefinitions.presentValue, new BACnetReal(42.5f)).whenComplete((value, error) -> {
            if (error != null) written.completeExceptionally(error);
            else written.complete(value);
        });
        // Waiting for the write to finish ensures the read below sees 42.5 and not the object's
        // earlier value.
        written.get(5, TimeUnit.SECONDS);
        assertEquals(new BACnetReal(42.5f), device.readProperty(av1, AnalogPropertyDefinitions.presentValue).get(5, TimeUnit.SECONDS));
    }
}
