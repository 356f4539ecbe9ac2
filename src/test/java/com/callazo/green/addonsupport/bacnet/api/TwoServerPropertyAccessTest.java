/*
 * Tests two servers hosted through the add-on API, with one reaching the other over the loopback
 * interface. In start, an assumption first skips every test unless both /30 broadcast addresses
 * stay on loopback. B is then started, then A, and A's client access looks up B's device into
 * deviceB. Each test adds to B only the object and service executor it needs, then sends requests
 * through deviceB and waits at most 5 seconds for each answer. In stop, whichever servers were
 * created are disconnected.
 */
package com.callazo.green.addonsupport.bacnet.api;

import com.callazo.green.addonsupport.bacnet.BACnetDevice;
import com.callazo.green.addonsupport.bacnet.BACnetException;
import com.callazo.green.addonsupport.bacnet.ErrorClasses;
import com.callazo.green.addonsupport.bacnet.ErrorCodes;
import com.callazo.green.addonsupport.bacnet.MACAddressFactory;
import com.callazo.green.addonsupport.bacnet.ReadPropertiesResult;
import com.callazo.green.addonsupport.bacnet.WriteResult;
import com.callazo.green.addonsupport.bacnet.api.connection.Connection;
import com.callazo.green.addonsupport.bacnet.api.object.AbstractBACnetObject;
import com.callazo.green.addonsupport.bacnet.api.object.BACnetObjectBuilder;
import com.callazo.green.addonsupport.bacnet.api.privatetransfer.execute.ConfirmedPrivateTransferExecutor;
import com.callazo.green.addonsupport.bacnet.api.service.execute.BACnetConfirmedServiceResponse;
import com.callazo.green.addonsupport.bacnet.api.service.execute.BACnetServiceRequest;
import com.callazo.green.addonsupport.bacnet.api.service.execute.ConfirmedPrivateTransferServiceExecutor;
import com.callazo.green.addonsupport.bacnet.api.service.execute.StandardBACnetServiceExecutors;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.data.BACnetReal;
import com.callazo.green.addonsupport.bacnet.data.BACnetString;
import com.callazo.green.addonsupport.bacnet.data.BACnetUnsigned;
import com.callazo.green.addonsupport.bacnet.object.AnalogPropertyDefinitions;
import com.callazo.green.addonsupport.bacnet.object.BACnetObjectTypes;
import com.callazo.green.addonsupport.bacnet.object.CommonPropertyDefinitions;
import com.callazo.green.addonsupport.bacnet.privatetransfer.initiate.ConfirmedPrivateTransferInitiator;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.addonsupport.bacnet.service.ServiceDecoder;
import com.callazo.green.addonsupport.bacnet.service.ServiceEncoder;
import com.callazo.green.addonsupport.bacnet.service.initiate.StandardBACnetServiceInitiators;

import java.net.InetAddress;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * Jobs 13 and 10 of the add-on BACnet API: two add-on hosted BACnet servers on loopback only; server
 * A finds server B's device by its address, reads B's device object-name, writes an analog value
 * object hosted by B, reads several of its properties at once (ReadPropertyMultiple) and runs a
 * vendor private transfer that B executes.
 * Both use the stack's loopback test port 65530 on two loopback addresses whose /30 broadcast
 * addresses differ (127.0.0.11 and 127.0.0.15), so their broadcast sockets do not collide. Network
 * number 0: both servers sit on the local network, nothing is routed.
 */
class TwoServerPropertyAccessTest
{
    /**
     * Shared by both servers and used again in the MAC address of the lookup; the two servers
     * differ only by IP address.
     */
    private static final int PORT = 65530;

    private BACnetServer serverA;
    private BACnetServer serverB;
    /**
     * B's device as seen from A's client access, set by start once the lookup answers. Every
     * request in the tests goes from A to B through it.
     */
    private BACnetDevice deviceB;

    /** An analog value whose present-value is writable and whose description refuses writes. */
    private static final class WritableValue extends AbstractBACnetObject
    {
        /**
         * Written through the setter registered in defineProperties and read directly by the
         * tests. Volatile keeps a write from one thread visible to another.
         */
        private volatile BACnetReal presentValue = new BACnetReal(0.0f);

        @Override
        public void defineProperties(@NotNull BACnetObjectBuilder builder)
        {
            // A write stores the received real as is, and a read returns the last stored value,
            // starting from 0.0.
            builder.requiredWritableProperty(AnalogPropertyDefinitions.presentValue, () -> presentValue, value -> presentValue = value);
            // Reads of description always return "fixed". Any write throws writeAccessDenied,
            // which the refused-write test expects to reach A as the cause of an
            // ExecutionException.
            builder.optionalWritableProperty(CommonPropertyDefinitions.description, () -> new BACnetString("fixed"), value -> {
                throw new BACnetException(ErrorClasses.property, ErrorCodes.writeAccessDenied, "fixed");
            });
        }
    }

    /**
     * A /30 mask, so each address shares a four-address block with its own broadcast address.
     */
    private static final String MASK = "255.255.255.252";

    /**
     * The broadcast address the IP data link derives from the connection's address and mask, the
     * way IPConnection and DataLinkIP2 do it; the test only runs when it is a loopback address.
     */
    private static boolean broadcastStaysOnLoopback(byte[] ip) throws Exception
    {
        // Builds a comm-stack address on network 0 from the given IP and the mask bytes. Its
        // subnet string is the derived broadcast address.
        com.callazo.green.comm.bacnet.protocol.BACnetAddress address = new com.callazo.green.comm.bacnet.protocol.BACnetAddress(
                0, ip, InetAddress.getByName(MASK).getAddress());
        return InetAddress.getByName(address.getSubnetString()).isLoopbackAddress();
    }

    /**
     * Returns a server already connected on the given IP with the shared mask and port, on network
     * 0. The caller must disconnect it.
     */
    private static BACnetServer startServer(int instance, String ip) throws Exception
    {
        BACnetServer server = BACnetServerFactory.createServer(instance);
        Connection connection = BACnetServerFactory.buildConnection().forIp()
                .ipAddress(ip).subnetMask(MASK).port(PORT).networkNumber(0).create();
        server.connect(connection);
        return server;
    }

    @AfterEach
    void stop()
    {
        // The null checks matter because start can stop early: when the assumption fails, no
        // server exists, and when A fails to start, only B does.
        if (serverA != null) serverA.disconnect();
        if (serverB != null) serverB.disconnect();
    }

    /** Waits for a write to finish; a refused write ends in an ExecutionException. */
    private static <P> P await(WriteResult<P> result) throws Exception
    {
        // A WriteResult is only observed through whenComplete, so it is bridged into a future. A
        // timeout after 5 seconds throws a TimeoutException, and an error throws an
        // ExecutionException.
        CompletableFuture<P> done = new CompletableFuture<>();
        result.whenComplete((value, error) -> {
            if (error != null) done.completeExceptionally(error);
            else done.complete(value);
        });
        return done.get(5, TimeUnit.SECONDS);
    }

    @BeforeEach
    void start() throws Exception
    {
        // These are the two addresses the servers use. A false result aborts the test as skipped
        // rather than failed, before any socket is opened.
        assumeTrue(broadcastStaysOnLoopback(new byte[]{127, 0, 0, 9}) && broadcastStaysOnLoopback(new byte[]{127, 0, 0, 13}),
                "the data link would broadcast outside loopback");
        serverB = startServer(1002, "127.0.0.13");
        serverA = startServer(1001, "127.0.0.9");
        // Network 0 and B's address with the shared port identify B. If no answer comes within 5
        // seconds, setup fails and so does every test.
        deviceB = serverA.getClientAccess()
                .lookupDevice(0, MACAddressFactory.createIPv4Address((byte) 127, (byte) 0, (byte) 0, (byte) 13, PORT))
                .get(5, TimeUnit.SECONDS);
    }

    @Test
    void readsTheDeviceNameOfTheOtherServer() throws Exception
    {
        // Type 8 is the device object, and 1002 is the instance B was created with.
        assertEquals(new BACnetObjectIdentifier((short) 8, 1002), deviceB.getDeviceIdentifier());

        BACnetString name = deviceB.readProperty(deviceB.getDeviceIdentifier(), CommonPropertyDefinitions.objectName)
                .get(5, TimeUnit.SECONDS);
        // The name read over BACnet must equal the name B holds locally.
        assertEquals(serverB.getDeviceObject().getProperties().getObjectName(), name);
    }

    @Test
    void writesAHostedValueAndReportsARefusedWrite() throws Exception
    {
        // Registers the object as analog value 7 named "setpoint". The test keeps the returned
        // reference so it can inspect presentValue directly.
        WritableValue value = BACnetServerFactory.createObject(new WritableValue(), BACnetObjectTypes.analogValue, 7, "setpoint");
        serverB.addObject(value);
        // Adds the executor that handles incoming WriteProperty requests on B.
        serverB.addService(StandardBACnetServiceExecutors.writeProperty());
        BACnetObjectIdentifier av7 = new BACnetObjectIdentifier(BACnetObjectTypes.analogValue, 7);

        await(deviceB.writeProperty(av7, AnalogPropertyDefinitions.presentValue, new BACnetReal(21.5f)));
        // Checks that the write reached the setter on B's object, not only that a later read
        // returns the value.
        assertEquals(new BACnetReal(21.5f), value.presentValue);
        assertEquals(new BACnetReal(21.5f), deviceB.readProperty(av7, AnalogPropertyDefinitions.presentValue).get(5, TimeUnit.SECONDS));

        // The description setter throws, so the write completes with an error, and await rethrows
        // that error wrapped in an ExecutionException.
        ExecutionException refused = assertThrows(ExecutionException.class,
                () -> await(deviceB.writeProperty(av7, CommonPropertyDefinitions.description, new BACnetString("x"))));
        assertEquals(ErrorCodes.writeAccessDenied, ((BACnetException) refused.getCause()).getErrorCode());
    }

    @Test
    void readsSeveralPropertiesAtOnceWithAnErrorForTheMissingOne() throws Exception
    {
        WritableValue value = BACnetServerFactory.createObject(new WritableValue(), BACnetObjectTypes.analogValue, 8, "flow");
        // Set before the object is added; the getter returns this value to a remote read.
        value.presentValue = new BACnetReal(3.25f);
        serverB.addObject(value);
        // Adds the executor that handles incoming ReadPropertyMultiple requests on B.
        serverB.addService(StandardBACnetServiceExecutors.readPropertyMultiple());
        BACnetObjectIdentifier av8 = new BACnetObjectIdentifier(BACnetObjectTypes.analogValue, 8);

        // Asks for three properties of analog value 8 in one request. WritableValue defines
        // presentValue and description but not profileName.
        ReadPropertiesResult result = deviceB.readProperties(av8, AnalogPropertyDefinitions.presentValue,
                CommonPropertyDefinitions.objectName, CommonPropertyDefinitions.profileName).get(5, TimeUnit.SECONDS);
        assertEquals(new BACnetReal(3.25f), result.getValue(av8, AnalogPropertyDefinitions.presentValue));
        assertEquals(new BACnetString("flow"), result.getValue(av8, CommonPropertyDefinitions.objectName));
        // the object has no profile-name: that property alone reports unknown-property
        BACnetException missing = assertThrows(BACnetException.class, () -> result.getValue(av8, CommonPropertyDefinitions.profileName));
        assertEquals(ErrorCodes.unknownProperty, missing.getErrorCode());
    }

    /** Private transfer number n sent with an unsigned; B answers with that unsigned plus one. */
    private static final class Increment implements ConfirmedPrivateTransferInitiator<BACnetUnsigned>, ConfirmedPrivateTransferExecutor
    {
        /**
         * The private transfer number. The executor registered on B and the initiator on A must
         * use the same number.
         */
        private final int number;
        /**
         * The unsigned value the initiator sends; the executor side never sends it.
         */
        private final int argument;

        Increment(int number, int argument)
        {
            this.number = number;
            this.argument = argument;
        }

        @Override
        public int getPrivateTransferNumber()
        {
            return number;
        }

        /**
         * Writes the argument as the request's only value. invoke can only throw BACnetException,
         * so an encoding failure is rethrown unchecked.
         */
        @Override
        public void invoke(@NotNull ServiceEncoder encoder) throws BACnetException
        {
            try
            {
                encoder.unsignedAsInt(argument);
            }
            catch (EncodeDecodeException e)
            {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public BACnetUnsigned parseResponse(@NotNull ServiceDecoder decoder) throws EncodeDecodeException
        {
            // The response holds one unsigned, which becomes the future's result.
            return decoder.unsigned();
        }

        /**
         * Decodes the request's unsigned and answers with that value plus one, so 41 becomes 42.
         * If the request cannot be decoded, B answers with a services / internal-error error
         * instead.
         */
        @Override
        public void execute(com.callazo.green.addonsupport.bacnet.api.BACnetServer server, BACnetServiceRequest request,
                            BACnetConfirmedServiceResponse response)
        {
            try
            {
                int value = request.getDecoder().unsignedAsInt();
                response.createResponse().unsigned(new BACnetUnsigned(value + 1)).send();
            }
            catch (BACnetException e)
            {
                response.sendError(ErrorClasses.services, ErrorCodes.internalError);
            }
        }
    }

    @Test
    void runsAPrivateTransferThatTheOtherServerExecutes() throws Exception
    {
        // The same Increment class acts as B's executor for transfer number 31. Its argument of 0
        // is never used there.
        ConfirmedPrivateTransferServiceExecutor transfers = StandardBACnetServiceExecutors.confirmedPrivateTransfer();
        transfers.addPrivateTransfer(new Increment(31, 0));
        serverB.addService(transfers);

        // A sends 41 under number 31, B's executor for 31 adds one, and the answer decodes as the
        // unsigned 42.
        BACnetUnsigned answer = deviceB.invoke(StandardBACnetServiceInitiators.privateTransfer(new Increment(31, 41)))
                .get(5, TimeUnit.SECONDS);
        assertEquals(new BACnetUnsigned(42), answer);
    }
}
