/*
 * Runs a BACnet device that acts as server and client at once. main sets up tracing and the comm
 * configuration, then run builds a device object and picks one of five connection setups through
 * the connectionMode constant. It then registers services, private-transfer handlers and local
 * objects, and sends a confirmed private-transfer request to a remote device. The setup methods
 * share the server, connection, ipconnection and dlm fields, and addServicePort and the CPT30
 * executor read dlm and server, so one of the data-link-manager setups has to run first. Nested
 * classes supply the served objects, service executors, request initiators and a statistics
 * factory, and the test methods exercise client reads, writes, lookups, discovery and broadcasts
 * against them.
 */
package com.callazo.green.addonsupport.bacnet.api;

import com.callazo.green.addonsupport.bacnet.BACnetAccess;
import com.callazo.green.addonsupport.bacnet.BACnetDevice;
import com.callazo.green.addonsupport.bacnet.BACnetException;
import com.callazo.green.addonsupport.bacnet.BACnetNetwork;
import com.callazo.green.addonsupport.bacnet.ErrorClasses;
import com.callazo.green.addonsupport.bacnet.ErrorCodes;
import com.callazo.green.addonsupport.bacnet.MACAddress;
import com.callazo.green.addonsupport.bacnet.MACAddressFactory;
import com.callazo.green.addonsupport.bacnet.NoDeviceCommunicationException;
import com.callazo.green.addonsupport.bacnet.PropertiesSpec;
import com.callazo.green.addonsupport.bacnet.PropertiesSpecFactory;
import com.callazo.green.addonsupport.bacnet.PropertiesValues;
import com.callazo.green.addonsupport.bacnet.ReadPropertiesResult;
import com.callazo.green.addonsupport.bacnet.ReadResult;
import com.callazo.green.addonsupport.bacnet.WritePropertiesResult;
import com.callazo.green.addonsupport.bacnet.WriteResult;
import com.callazo.green.addonsupport.bacnet.api.connection.Connection;
import com.callazo.green.addonsupport.bacnet.api.connection.ConnectionException;
import com.callazo.green.addonsupport.bacnet.api.connection.DataLink;
import com.callazo.green.addonsupport.bacnet.api.connection.DataLinkStartException;
import com.callazo.green.addonsupport.bacnet.api.connection.DatalinkManager;
import com.callazo.green.addonsupport.bacnet.api.connection.IPConnectionBuilder;
import com.callazo.green.addonsupport.bacnet.api.connection.IPv6ConnectionBuilder;
import com.callazo.green.addonsupport.bacnet.api.device.AbstractDeviceObject;
import com.callazo.green.addonsupport.bacnet.api.device.DeviceObject;
import com.callazo.green.addonsupport.bacnet.api.device.DeviceObjectBuilder;
import com.callazo.green.addonsupport.bacnet.api.device.DeviceObjectProperties;
import com.callazo.green.addonsupport.bacnet.api.object.AbstractBACnetObject;
import com.callazo.green.addonsupport.bacnet.api.object.BACnetObject;
import com.callazo.green.addonsupport.bacnet.api.object.BACnetObjectBuilder;
import com.callazo.green.addonsupport.bacnet.api.object.BACnetObjectProperties;
import com.callazo.green.addonsupport.bacnet.api.object.DeviceObjectDefinition;
import com.callazo.green.addonsupport.bacnet.api.object.DuplicateObjectException;
import com.callazo.green.addonsupport.bacnet.api.object.ObjectChangeListener;
import com.callazo.green.addonsupport.bacnet.api.privatetransfer.DuplicatePrivateTransferException;
import com.callazo.green.addonsupport.bacnet.api.privatetransfer.MissingPrivateTransferException;
import com.callazo.green.addonsupport.bacnet.api.privatetransfer.execute.CPT30BbmdTunnelServiceExecutor;
import com.callazo.green.addonsupport.bacnet.api.privatetransfer.execute.ConfirmedPrivateTransferExecutor;
import com.callazo.green.addonsupport.bacnet.api.privatetransfer.execute.CustomCommHandler;
import com.callazo.green.addonsupport.bacnet.api.privatetransfer.execute.Gen5ReadExecutor;
import com.callazo.green.addonsupport.bacnet.api.property.ALCPropertyIdentifiers;
import com.callazo.green.addonsupport.bacnet.api.property.ArrayPropertyReadHandler;
import com.callazo.green.addonsupport.bacnet.api.property.ArrayPropertyWriteHandler;
import com.callazo.green.addonsupport.bacnet.api.property.CommandablePropertyWriteHandler;
import com.callazo.green.addonsupport.bacnet.api.service.AbortReasons;
import com.callazo.green.addonsupport.bacnet.api.service.DuplicateServiceException;
import com.callazo.green.addonsupport.bacnet.api.service.RejectReasons;
import com.callazo.green.addonsupport.bacnet.api.service.execute.BACnetConfirmedServiceExecutor;
import com.callazo.green.addonsupport.bacnet.api.service.execute.BACnetConfirmedServiceResponse;
import com.callazo.green.addonsupport.bacnet.api.service.execute.BACnetServiceRequest;
import com.callazo.green.addonsupport.bacnet.api.service.execute.ConfirmedPrivateTransferServiceExecutor;
import com.callazo.green.addonsupport.bacnet.api.service.execute.StandardBACnetServiceExecutors;
import com.callazo.green.addonsupport.bacnet.api.service.execute.npdu.NpduExecutorRequest;
import com.callazo.green.addonsupport.bacnet.api.service.execute.npdu.NpduServiceExecutor;
import com.callazo.green.addonsupport.bacnet.api.statistics.ICounterStatistic;
import com.callazo.green.addonsupport.bacnet.api.statistics.IGaugeStatistic;
import com.callazo.green.addonsupport.bacnet.api.statistics.IMeterStatistic;
import com.callazo.green.addonsupport.bacnet.api.statistics.IStatistic;
import com.callazo.green.addonsupport.bacnet.api.statistics.IStatisticsFactory;
import com.callazo.green.addonsupport.bacnet.api.statistics.ITimerStatistic;
import com.callazo.green.addonsupport.bacnet.cov.COVHandler;
import com.callazo.green.addonsupport.bacnet.cov.COVNotification;
import com.callazo.green.addonsupport.bacnet.data.BACnetAddress;
import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.data.BACnetArray;
import com.callazo.green.addonsupport.bacnet.data.BACnetBinaryPV;
import com.callazo.green.addonsupport.bacnet.data.BACnetBitString;
import com.callazo.green.addonsupport.bacnet.data.BACnetDateRange;
import com.callazo.green.addonsupport.bacnet.data.BACnetEnumerated;
import com.callazo.green.addonsupport.bacnet.data.BACnetIPMode;
import com.callazo.green.addonsupport.bacnet.data.BACnetList;
import com.callazo.green.addonsupport.bacnet.data.BACnetNull;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.data.BACnetPropertyIdentifier;
import com.callazo.green.addonsupport.bacnet.data.BACnetReal;
import com.callazo.green.addonsupport.bacnet.data.BACnetRecipient;
import com.callazo.green.addonsupport.bacnet.data.BACnetRouterEntry;
import com.callazo.green.addonsupport.bacnet.data.BACnetString;
import com.callazo.green.addonsupport.bacnet.data.BACnetTime;
import com.callazo.green.addonsupport.bacnet.data.BACnetUnsigned;
import com.callazo.green.addonsupport.bacnet.data.BACnetVmacEntry;
import com.callazo.green.addonsupport.bacnet.discovery.DeviceDiscoverer;
import com.callazo.green.addonsupport.bacnet.discovery.DeviceDiscoveryHandler;
import com.callazo.green.addonsupport.bacnet.discovery.NetworkDiscoverer;
import com.callazo.green.addonsupport.bacnet.discovery.NetworkDiscoveryHandler;
import com.callazo.green.addonsupport.bacnet.discovery.ObjectDeviceDiscoverer;
import com.callazo.green.addonsupport.bacnet.discovery.ObjectDeviceDiscoveryHandler;
import com.callazo.green.addonsupport.bacnet.impl.alc.data.PgroupPath;
import com.callazo.green.addonsupport.bacnet.impl.alc.data.PgroupPathGroup;
import com.callazo.green.addonsupport.bacnet.impl.alc.data.PropRef;
import com.callazo.green.addonsupport.bacnet.impl.alc.service.CPT20Initiator;
import com.callazo.green.addonsupport.bacnet.impl.alc.service.Cpt20Response;
import com.callazo.green.addonsupport.bacnet.impl.service.initiate.IAmInitiator;
import com.callazo.green.addonsupport.bacnet.impl.service.initiate.WhoIsInitiator;
import com.callazo.green.addonsupport.bacnet.object.AnalogPropertyDefinitions;
import com.callazo.green.addonsupport.bacnet.object.BACnetObjectTypes;
import com.callazo.green.addonsupport.bacnet.object.BinaryPropertyDefinitions;
import com.callazo.green.addonsupport.bacnet.object.CommonPropertyDefinitions;
import com.callazo.green.addonsupport.bacnet.object.FilePropertyDefinitions;
import com.callazo.green.addonsupport.bacnet.object.SchedulePropertyDefinitions;
import com.callazo.green.addonsupport.bacnet.privatetransfer.initiate.ConfirmedPrivateTransferInitiator;
import com.callazo.green.addonsupport.bacnet.privatetransfer.initiate.UnconfirmedPrivateTransferInitiator;
import com.callazo.green.addonsupport.bacnet.property.ArrayPropertyDefinition;
import com.callazo.green.addonsupport.bacnet.property.BACnetPropertyIdentifiers;
import com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.addonsupport.bacnet.property.PropertyDefinition;
import com.callazo.green.addonsupport.bacnet.property.PropertyIdentifier;
import com.callazo.green.addonsupport.bacnet.service.ServiceDecoder;
import com.callazo.green.addonsupport.bacnet.service.ServiceEncoder;
import com.callazo.green.addonsupport.bacnet.service.ServiceMessageBuilder;
import com.callazo.green.addonsupport.bacnet.service.initiate.BACnetConfirmedServiceInitiator;
import com.callazo.green.addonsupport.bacnet.service.initiate.BACnetUnconfirmedServiceInitiator;
import com.callazo.green.addonsupport.bacnet.service.initiate.StandardBACnetServiceInitiators;
import com.callazo.green.addonsupport.bacnet.service.initiate.npdu.NpduServiceInitiator;
import com.callazo.green.commbase.api.CJCommUtility;
import com.callazo.green.commbase.api.CommConfig;
import com.callazo.green.commbase.api.CommEnvironment;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJDirectory;
import com.callazo.green.common.CJTimer;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.PropertyFileUtils;
import com.callazo.green.common.StandardCJDirectory;
import com.callazo.green.common.trace.TracerFrame;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This is a simple test application of using bacnet server and client capabilities.
 */
@SuppressWarnings("ALL")
public class SimpleBACnetApp implements NetworkDiscoveryHandler, DeviceDiscoveryHandler, NetworkMessageListener {
    /**
     * Local address, mask, port and network number shared by every IPv4 setup. The router setup
     * adds a second link at PORT + 1 and NETWORK_NUMBER + 1, and testRemoveAddDatalink hardcodes
     * 888, the value of NETWORK_NUMBER here.
     */
    private static final String IP_ADDRESS = "203.0.113.83";
    private static final String SUBNET_MASK = "255.255.255.0";
    private static final int PORT = 47808;
    private static final int NETWORK_NUMBER = 888;
    /**
     * Only simpleTwoConnectionRouter writes this into the device object's maxAPDULengthAccepted.
     * The other setups keep MyDeviceObject's own starting value of 1024.
     */
    private static final int MAX_APDU = 480;
    private static SimpleBACnetApp myApp;
    /**
     * Assigned by run from whichever setup ran, and by OneConnectionServicePort before it calls
     * addServicePort. addServicePort, initiate85 and clearBindings read this field, so calling
     * them while it is still null throws a NullPointerException.
     */
    private BACnetServer server = null;
    /**
     * Filled by addTestObjects so tests can reach the local binary-value objects directly as well
     * as over the network.
     */
    private BinaryValueTestObject bv2 = null;
    private BinaryValueTestObject bv3 = null;
    /**
     * Instance number of the local device object. run passes it to MyDeviceObject.newInstance, and
     * initiate85 packs it into the connect reply. Several tests look the device up by the literal
     * 123 instead of this field, so changing only this value breaks those lookups.
     */
    private int DEVICE_INSTANCE = 123;

    /**
     * Discovery and network-message callbacks only print what arrived. testDiscovery passes this
     * object as the device discovery handler, which is how discoveredDevice gets called.
     */
    @Override
    public void discoveredNetwork(int networkNumber) {
        System.out.println("Found Network: " + networkNumber);
    }

    @Override
    public void discoveredDevice(@NotNull BACnetDevice device) {
        System.out.println("Found Device: " + device);
    }


    @Override
    public void onIAmRouterToNetwork(BACnetRouterEntry routerEntry) {
        System.out.println("Found router to networks: " + routerEntry.toString());
    }

    @Override
    public void onNetworkNumberIs(BACnetAddress sourceAddress) {
        System.out.println("Found NNI: " + sourceAddress.toString());
    }

    /**
     * Names the five setups that run can choose between. The choice is fixed at compile time
     * through connectionMode below.
     */
    enum CONNECTION_TYPE {
        SINGLE, IPV4ROUTER, IPV6ROUTER, SINGLEAPI, SINGLEAPI_SERVICEPORT
    }

    private static final CONNECTION_TYPE connectionMode = CONNECTION_TYPE.SINGLEAPI;

    /**
     * connection is what the server is connected through; in the manager-based setups it is the
     * DatalinkManager's combined connection. ipconnection is the raw IPv4 or IPv6 link added to
     * the manager, and testRemoveAddDatalink reuses it to re-add network 888.
     */
    private Connection connection;
    private Connection ipconnection;
    /**
     * Created by every setup except SINGLE. In SINGLE mode it is still null when
     * addPrivateTransferServices hands it to the CPT30 tunnel executor.
     */
    private DatalinkManager dlm;

    public static void main(String[] args) {
        // Runs before the app object exists, so CommEnvironment already holds its configuration
        // when the server and connections are built.
        startTracer();
        myApp = new SimpleBACnetApp();

        myApp.run();
    }

    /**
     * Registers the standard service executors plus MyFileService. Each addService may throw
     * DuplicateServiceException, and run treats any such exception as fatal: it shuts the server
     * down and returns.
     */
    private void addStandardServices(BACnetServer server) throws DuplicateServiceException {
        server.addService(StandardBACnetServiceExecutors.readProperty());
        server.addService(StandardBACnetServiceExecutors.writeProperty());
        server.addService(StandardBACnetServiceExecutors.readPropertyMultiple());
        server.addService(StandardBACnetServiceExecutors.whoIs());
        server.addService(StandardBACnetServiceExecutors.whoHas());
        server.addService(StandardBACnetServiceExecutors.addListElementExecute());
        server.addService(StandardBACnetServiceExecutors.removeListElementExecute());
        server.addService(StandardBACnetServiceExecutors.iHave());
        server.addService(new MyFileService());
    }

    private void addPrivateTransferServices(BACnetServer server) throws DuplicateServiceException, DuplicatePrivateTransferException {
        // One confirmed private-transfer dispatcher that only accepts vendor id 24. Handlers are
        // attached to it three ways: PT31 before addService, Gen5 through the server's lookup of
        // the executor by class, and CPT30 on the local reference again. Where the handler reaches
        // CPTServiceExecutor.addPrivateTransfer, a repeated transfer number replaces the earlier
        // handler.
        ConfirmedPrivateTransferServiceExecutor service = new CPTServiceExecutor(24);
        service.addPrivateTransfer(new PT31Executor());
        server.addService(service);

        server.getExpectedService(ConfirmedPrivateTransferServiceExecutor.class).addPrivateTransfer(new Gen5ReadExecutor(new MyCustomCommHandler()));
        // dlm is only assigned by the data-link-manager setups, so it must already hold the
        // manager here; in SINGLE mode the tunnel executor receives null.
        service.addPrivateTransfer(new CPT30BbmdTunnelServiceExecutor(dlm));
    }

    private void addTestObjects(BACnetServer server) throws DuplicateObjectException {
        // Registers binary values 2 and 3 and files 1 and 2. addBVObject later adds another binary
        // value with instance 3, so if the server enforces unique identifiers that call fails with
        // DuplicateObjectException.
        bv2 = BinaryValueTestObject.newInstance(2, "BV2");
        bv3 = BinaryValueTestObject.newInstance(3, "BV3");
        // File1 answers fileSize reads only after a wait of up to three seconds. File2 is the
        // readable 500-byte file that MyFileService serves.
        FileObjectWithWaitInFileSize file1 = FileObjectWithWaitInFileSize.newInstance(1, "File1");
        server.addObject(bv2);
        server.addObject(bv3);
        server.addObject(file1);
        server.addObject(MyFileObject.newInstance(2, "File2"));
    }

    private void addNotClass(BACnetServer server) throws DuplicateObjectException {
        // Notification class 1, whose priority array starts as 1, 2, 2.
        NotClass not1 = NotClass.newInstance(1, "notification1");
        server.addObject(not1);
    }

    private void addAVObject(BACnetServer server) throws DuplicateObjectException {
        // Analog value 2 named zone_temp, the object name the object-device discoverer tests
        // search for.
        AVObject av2 = AVObject.newInstance(2, "zone_temp");
        server.addObject(av2);
    }

    private void addBVObject(BACnetServer server) throws DuplicateObjectException {
        // Commandable binary value 3 backed by a 16-slot priority array; used by the relinquish
        // test.
        BVObject bv3 = BVObject.newInstance(3, "bv_commandable");
        server.addObject(bv3);
    }

    public BACnetServer simpleOneService(DeviceObject deviceObject) {
        // Simplest setup: one IPv4 connection bound straight to the server with no
        // DatalinkManager, so dlm stays null. A failed connect is only printed, and the server is
        // returned unconnected with "Server up" still printed.
        BACnetServer server = BACnetServerFactory.createServer(deviceObject);

        IPConnectionBuilder ipbuilder = BACnetServerFactory.buildConnection().forIp();
        connection = ipbuilder.ipAddress(IP_ADDRESS).subnetMask(SUBNET_MASK).port(PORT).networkNumber(NETWORK_NUMBER).create();
        try {
            server.connect(connection);
        } catch (Exception e) {
            System.out.println("Server did not connect.  On initial connection ..." + e.getMessage());
        }
        System.out.println("Server up");

        return server;
    }

    public DataLink addServicePort() {
        // Adds a second, non-routable IP data link flagged as a service port under the temporary
        // network number 1111. It registers an NPDU executor that renumbers the link and enables
        // routing on it when a connect request arrives, then starts the link. It needs dlm and the
        // server field, which OneConnectionServicePort sets just before calling it.
        boolean shouldActivate = false;

        int networkNumber = 1111;

        // Address, mask and gateway are given as raw hex strings instead of dotted text. Port
        // 0xBAC0 is 47808, the same value as PORT.
        Connection connection = BACnetServerFactory
                .buildConnection()
                .forIp()
                .rawIpAddress("a9fe0101")
                .rawSubnetMask("fffffff8")
                .rawDefaultGateway("00000000")
                .port(0xBAC0)
                .networkNumber(networkNumber)
                .ipMode(BACnetIPMode.Values.normal.getNumber())
                .acceptFDRegistration(false)
                .routable(false)
                .servicePort(true)
                .create();
        // Registering the link does not activate it; it carries no traffic until dlm.start further
        // down.
        dlm.addDatalink(networkNumber, connection);
        DataLink servicePortDL = dlm.getDatalink(networkNumber);

        try {
            server.addNpduService(new NpduServiceExecutor() {
                @Override
                public void execute(@NotNull BACnetServer server, @NotNull NpduExecutorRequest request) {

                    // Read when each request arrives, not when the executor is built, because an
                    // earlier request may already have renumbered the link.
                    int currentNetworkNumber = servicePortDL.getNetwork();
                    ByteBuffer payloadBuffer = ByteBuffer.wrap(request.getPayload());
                    // Takes the unsigned big-endian 16-bit value at payload bytes 2 and 3 as the
                    // requested network. For example, payload bytes 00 00 03 78 give 0x0378 = 888.
                    // A payload shorter than four bytes makes getShort throw
                    // IndexOutOfBoundsException.
                    int suggestedNetwork = Short.toUnsignedInt(payloadBuffer.getShort(2));  // offset 2
                    // The value 0xffff is never used as a network number here; it is replaced by
                    // 0xfffd before the link is renumbered.
                    if (suggestedNetwork == 0xffff) {
                        suggestedNetwork = 0xfffd;
                    }
                    System.out.println("Connect Request Received.  Selected network to: " + suggestedNetwork);
                    server.getRoutableLocalNetworkNumbers();
                    // The link is renumbered and made routable before the reply goes out.
                    // initiate85 binds the requesting device on the new network number, so that
                    // number has to be in place first.
                    dlm.changeDataLinkNetworkNumber(currentNetworkNumber, suggestedNetwork);
                    servicePortDL.setRoutable(true);
                    initiate85(request, suggestedNetwork);
                }

                // The cast through byte sign-extends 0x84, so the int this method returns is -124.
                @Override
                public int getMessageType() {
                    return (byte) 0x84;
                }
            });
        } catch (DuplicateServiceException e) {
            System.out.println("Duplicate 'NpduServiceExecutor' already added!");
        }

        // This activates a data link (that is already added, see above).
        try {
            dlm.start(networkNumber);
        } catch (DataLinkStartException e) {
            System.out.println("Service Port did not start.");
        }

        return dlm.getDatalink(networkNumber);
    }

    /**
     * Sends the connect reply NPDU back to the requester. The requester is bound as a client
     * device on the new network at its source MAC, and the reply initiator is invoked on it. The
     * method then waits without a timeout for the send to finish, and all failures are only
     * printed.
     */
    private void initiate85(NpduExecutorRequest request, int newNetworkNumber) {
        MACAddress sourceAddress = request.getSourceAddress();

        NpduServiceInitiator npduServiceInitiator = new NpduServiceInitiator() {
            @Override
            public int getMessageType() {
                // As in the request handler, the byte cast sign-extends 0x85, so the returned int
                // is -123.
                return (byte) 0x85;
            }

            @Override
            public byte[] invoke() {
                // 2 + 1 + 1 + 2 header bytes, 1 length byte, 6 address bytes, 4 object id bytes, 2 network bytes.
                ByteBuffer buffer = ByteBuffer.allocate(19);

                // Four fixed header bytes. Two zero bytes written after the object id is computed
                // make up the rest of the six header bytes. The object id itself goes after the
                // address, not here.
                buffer.putShort((short)0x0018);
                buffer.put((byte)0x01);
                buffer.put((byte)0x01);

                short deviceType = BACnetObjectTypes.device.getNumber(); // must be device
                // The object type goes in the upper 10 bits, the instance in the lower 22 bits.
                int objId = deviceType << 22;

                // OR-ing in the instance assumes it fits in the low 22 bits. With DEVICE_INSTANCE
                // 123, the low bits read 0x7B and the type sits in bits 22 to 31.
                objId |= DEVICE_INSTANCE;
                buffer.putShort((short)0x0000);

                // Fixed six-byte address, written behind a single length byte taken from the
                // array's length.
                byte[] destinationAddress = new byte[] {(byte)0xA9, (byte)0xFE, 0x01, 0x06, (byte)0xBA, (byte)0xC0};
                buffer.put((byte)destinationAddress.length);
                buffer.put(destinationAddress);

                // putInt writes big-endian, so the type bits go out first. The last putShort keeps
                // only 16 bits of the network number; for example 0xfffd is written as bytes FF
                // FD.
                buffer.putInt(objId);
                buffer.putShort((short)newNetworkNumber);

                // All 19 allocated bytes have been written at this point, so the backing array is
                // returned as is, with no trimming.
                return buffer.array();
            }
        };
        // Masks to the unsigned 16-bit value: 65533 stays 65533, while 70000 becomes 4464.
        int networkNumber = Short.toUnsignedInt((short)newNetworkNumber);
        try {
            // A ConnectionException from binding or invoking is reported with its stack trace. A
            // failure that only surfaces from result.get() prints just its message.
            BACnetDevice bacnetDevice = server.getClientAccess().createDevice(request.getSourceDeviceId(), networkNumber, sourceAddress);
            ReadResult<Void> result = bacnetDevice.invoke(npduServiceInitiator);
            try {
                result.get();
            } catch (Exception e) {
                System.out.println("Service Port failed to initiate the connect response. " + e.getMessage());
            }
        } catch (ConnectionException e) {
            System.out.println("Service Port Connect failed. ");
            e.printStackTrace();
        }
    }

    public BACnetServer OneConnectionServicePort(DeviceObject deviceObject) {
        // Same as OneConnectionIPv4UsingDataLinkManager, but it also stores the server in the
        // field and adds the service port. The casts require a MyDeviceObject; any other
        // DeviceObject throws ClassCastException before the try block is reached.
        BACnetServer server = BACnetServerFactory.createServer(deviceObject);

        // Statistics the server creates through this factory get names that start with mine.
        server.registerStatisticsFactory(new MyStatisticsFactory("mine"));

        IPConnectionBuilder ipbuilder = BACnetServerFactory.buildConnection().forIp();
        ((MyDeviceObject)deviceObject).setApduRetries(new BACnetUnsigned(6));
        ((MyDeviceObject)deviceObject).setApduTimeout(new BACnetUnsigned(6000));

        ipconnection = ipbuilder.ipAddress(IP_ADDRESS).subnetMask(SUBNET_MASK).port(PORT).networkNumber(NETWORK_NUMBER).create();

        try {
            // Expose this service
            server.enablePortInfo(true);

            // The manager owns the IP link. The server is connected through dlm.getConnection(),
            // not through ipconnection directly.
            dlm = BACnetServerFactory.createDatalinkManager();
            dlm.addDatalink(NETWORK_NUMBER, ipconnection);

            // Enable routing
            dlm.enableRouting();
            // The provider is registered before connect and notified right after it. A listener
            // added in between therefore receives this connection paired with this server.
            SimpleHostServerProvider provider = new SimpleHostServerProvider(server, dlm.getConnection());
            BACnetServerFactory.setHostServerProvider(provider);
            connection = dlm.getConnection();

            server.connect(connection);
            provider.notifyConnected();
            // Must be assigned before addServicePort, which registers its NPDU executor on this
            // field rather than on the local variable.
            this.server = server;

            // reportDataLinkStatus is called once for the key set and again for each key. An empty
            // Optional means that link has no recorded error.
            for (Integer network : dlm.reportDataLinkStatus().keySet()) {
                Optional<Exception> status = dlm.reportDataLinkStatus().get(network);
                System.out.println("Network: " + network + " Status: " + (status.isPresent() ? status.get().getMessage() : "NO ERROR"));
            }

            addServicePort();

        } catch (Exception e) {
            System.out.println("Server did not connect.  On initial connection ..." + e.getMessage());
        }
        System.out.println("Server up");

        return server;
    }

    public BACnetServer simpleOneIpv6Port(DeviceObject deviceObject) {
        // IPv6 setup with a fixed device instance of 1299, port 47809 and network 912. After
        // connecting, the IPv6 manager resolves one peer to a virtual MAC instance and prints the
        // VMAC table. Unlike the other setups, any failure here ends the process with
        // System.exit(0).
        BACnetServer server = BACnetServerFactory.createServer(deviceObject);
        server.registerStatisticsFactory(new MyStatisticsFactory("mine"));
        IPv6ConnectionBuilder ipbuilder = BACnetServerFactory.buildConnection().forIpv6();
        ipconnection = ipbuilder.deviceInstance(1299).ipAddress("FE80::E9CF:C571:F223:0B33").port(47809).multicastPort(47809).networkNumber(912).create();

        try {
            dlm = BACnetServerFactory.createDatalinkManager();
            dlm.addDatalink(912, ipconnection);
            connection = dlm.getConnection();
            server.connect(dlm.getConnection());
            DataLink dl = dlm.getDatalink(912);
            Ipv6Manager ipv6Manager =  IPv6Factory.getIpv6Manager(dl);
            // The peer's address text plus port is parsed as a BACNET_IPV6 MAC, and the int
            // returned by virtualAddressResolution is printed as its VMAC.
            int instance = ipv6Manager.virtualAddressResolution(CJCommUtility.parseMacAddressString("fe80::4e3f:d3ff:fe52:4a25", MediaType.BACNET_IPV6, 47809));
            System.out.println("VMAC: " + instance);
            List<BACnetVmacEntry> entries = ipv6Manager.getVMacTableEntries();
            System.out.println("VMAC Table: "+ entries);
        } catch (Exception e) {
            System.out.println("Server did not connect.  Exiting ..." + e.getMessage());
            System.exit(0);
        }
        System.out.println("Server up");

        return server;
    }

    public BACnetServer OneConnectionIPv4UsingDataLinkManager(DeviceObject deviceObject) {
        // Default setup chosen by connectionMode: one IPv4 link under a routing DatalinkManager,
        // with port info exposed. APDU retries 6 and timeout 6000 are written into the device
        // object before connecting. The server field is not set here; run assigns the returned
        // value.
        BACnetServer server = BACnetServerFactory.createServer(deviceObject);
        server.registerStatisticsFactory(new MyStatisticsFactory("mine"));
        IPConnectionBuilder ipbuilder = BACnetServerFactory.buildConnection().forIp();
        ((MyDeviceObject)deviceObject).setApduRetries(new BACnetUnsigned(6));
        ((MyDeviceObject)deviceObject).setApduTimeout(new BACnetUnsigned(6000));

        ipconnection = ipbuilder.ipAddress(IP_ADDRESS).subnetMask(SUBNET_MASK).port(PORT).networkNumber(NETWORK_NUMBER).create();
        try {
            // Expose this service
            server.enablePortInfo(true);

            dlm = BACnetServerFactory.createDatalinkManager();
            dlm.addDatalink(NETWORK_NUMBER, ipconnection);

            // Enable routing
            dlm.enableRouting();
            SimpleHostServerProvider provider = new SimpleHostServerProvider(server, dlm.getConnection());
            BACnetServerFactory.setHostServerProvider(provider);
            connection = dlm.getConnection();

            server.connect(connection);
            provider.notifyConnected();
            for (Integer network : dlm.reportDataLinkStatus().keySet()) {
                Optional<Exception> status = dlm.reportDataLinkStatus().get(network);
                System.out.println("Network: " + network + " Status: " + (status.isPresent() ? status.get().getMessage() : "NO ERROR"));
            }
        } catch (Exception e) {
            System.out.println("Server did not connect.  Exiting ..." + e.getMessage());
            if (e.getCause() != null)
                System.out.println("Cause: " + e.getCause().getMessage());
        }
        System.out.println("Server up");

        return server;
    }

    public BACnetServer simpleTwoConnectionRouter(DeviceObject deviceObject) {
        // Two IPv4 links on one address, network 888 at PORT and 889 at PORT + 1, joined by a
        // routing DatalinkManager with 888 as the home link. Here the host-server provider is
        // built on ipconnection rather than the manager's connection, and it is created before the
        // manager exists.
        BACnetServer server = BACnetServerFactory.createServer(deviceObject);
        server.registerStatisticsFactory(new MyStatisticsFactory("mine"));
        IPConnectionBuilder ipbuilder = BACnetServerFactory.buildConnection().forIp();
        ((MyDeviceObject)deviceObject).setApduRetries(new BACnetUnsigned(3));
        ((MyDeviceObject)deviceObject).setApduTimeout(new BACnetUnsigned(2000));
        ((MyDeviceObject)deviceObject).setApdu(new BACnetUnsigned(MAX_APDU));

        ipconnection = ipbuilder.ipAddress(IP_ADDRESS).subnetMask(SUBNET_MASK).port(PORT).networkNumber(NETWORK_NUMBER).create();
        try {
            // Expose this service
            server.enablePortInfo(true);

            SimpleHostServerProvider provider = new SimpleHostServerProvider(server, ipconnection);
            BACnetServerFactory.setHostServerProvider(provider);

            dlm = BACnetServerFactory.createDatalinkManager();
            dlm.enableRouting();

            dlm.addDatalink(NETWORK_NUMBER, ipconnection);

            IPConnectionBuilder ipbuilder2 = BACnetServerFactory.buildConnection().forIp();
            Connection connection2 = ipbuilder2.ipAddress(IP_ADDRESS).subnetMask(SUBNET_MASK).port(PORT+1).networkNumber(NETWORK_NUMBER+1).create();
            dlm.addDatalink(NETWORK_NUMBER + 1, connection2);

            // Called after both addDatalink calls, so network 888 is already registered with the
            // manager when it is named the home link.
            dlm.setHomeDataLink(NETWORK_NUMBER);

            connection = dlm.getConnection();

            server.connect(connection);
            provider.notifyConnected();
            for (Integer network : dlm.reportDataLinkStatus().keySet()) {
                Optional<Exception> status = dlm.reportDataLinkStatus().get(network);
                System.out.println("Network: " + network + " Status: " + (status.isPresent() ? status.get().getMessage() : "NO ERROR"));
            }
        } catch (Exception e) {
            System.out.println("Server did not connect.  Exiting ..." + e.getMessage());
            if (e.getCause() != null)
                System.out.println("Cause: " + e.getCause().getMessage());
        }
        System.out.println("Server up");

        return server;
    }

    public void run() {

        // Vendor 16 is given to the factory, but MyDeviceObject itself serves and announces 55 as
        // its vendor identifier.
        MyDeviceObject deviceObject = MyDeviceObject.newInstance(DEVICE_INSTANCE, 16);

        // Every value of the enum has a case, so server is assigned on all paths; the default
        // branch is not taken with the current enum.
        switch(connectionMode) {
            case SINGLE:
                server = simpleOneService(deviceObject);
                break;
            case IPV4ROUTER:
                server = simpleTwoConnectionRouter(deviceObject);
                break;
            case IPV6ROUTER:
                server = simpleOneIpv6Port(deviceObject);
                break;
            case SINGLEAPI:
                server = OneConnectionIPv4UsingDataLinkManager(deviceObject);
                break;
            case SINGLEAPI_SERVICEPORT:
                server = OneConnectionServicePort(deviceObject);
                break;
            default:
                break;
        }


        // A failure in any registration step shuts the server down and returns, so no test runs on
        // a partly set up server.
        try {
            addStandardServices(server);
            addPrivateTransferServices(server);
            addTestObjects(server);
        } catch (Exception e) {
            e.printStackTrace();
            server.shutdown();
            return;
        }

        System.out.println("Running enabled tests ...");

        try {
            try {


                String toDeviceAddress = "203.0.113.41:47809";
                int toDeviceInstance = 481641;
                MACAddress macAddress = MACAddressFactory.createIPv4Address(toDeviceAddress);
                // Registers a client binding for remote instance 481641 on network 889 at a fixed
                // IPv4 MAC. Only the packed int of the identifier is passed, and the returned
                // BACnetDevice is not kept.
                BACnetObjectIdentifier bobjid = new BACnetObjectIdentifier((short) 8, toDeviceInstance);
                server.getClientAccess().createDevice(bobjid.getObjectId(), 889, macAddress);

                System.out.println("Before Test Start:");

                // testInitiateCPT20 is the only test method run calls.
                testInitiateCPT20(server);

            } catch (Exception e) {
                e.printStackTrace();
            }

        } finally {
        }
    }

    /**
     * Broadcasts a network-layer request built by WhoIsRouterNpduInitiator. The int is narrowed to
     * short first, so numbers from 32768 to 65535 arrive negative and produce an empty payload.
     */
    private void sendWhoIsRouter(BACnetServer server, int networkNumber) throws ConnectionException {
        System.out.println("Sending who-is-router for network " +  networkNumber);
        WhoIsRouterNpduInitiator initiator = new WhoIsRouterNpduInitiator((short)networkNumber);
        server.invokeGlobalBroadcast(initiator);
    }

    /**
     * NPDU initiator for message type 0 whose payload is either empty or a 2-byte network number.
     */
    private static class WhoIsRouterNpduInitiator implements NpduServiceInitiator {
        private final short networkNumber;

        public WhoIsRouterNpduInitiator(short networkNumber) {
            this.networkNumber = networkNumber;
        }

        public short getNetworkNumber() {
            return networkNumber;
        }

        @Override
        public int getMessageType() {
            return 0;
        }

        @Override
        public byte[] invoke() {
            // A negative number yields no payload. Otherwise the payload is two big-endian bytes;
            // for example 888 becomes 03 78.
            if (networkNumber < 0)
                return new byte[0];
            ByteBuffer buffer = ByteBuffer.allocate(2);
            buffer.putShort(networkNumber);
            return buffer.array();
        }
    }

    private void sendIAmFrom(MyDeviceObject device, BACnetServer server, int networkNumber) throws ConnectionException {
        // Broadcasts an I-Am on one network only. The values come from the device object's
        // getters, so a change to its max APDU or instance changes what is announced.
        System.out.println("Sending IAM from network " +  networkNumber);
        IAmInitiator initiator = new IAmInitiator(device.getDeviceInstance(), device.getApdu().asInt(), 3, device.getVendorId().asInt());
        BACnetNetwork network = server.getClientAccess().getNetwork(networkNumber);
        network.invokeBroadcast(initiator);
    }


    private void sendIAmGlobal(MyDeviceObject device, BACnetServer server) throws ConnectionException {
        // Same announcement as sendIAmFrom, sent as a global broadcast instead of on a single
        // network.
        System.out.println("Sending IAM from global ");
        IAmInitiator initiator = new IAmInitiator(device.getDeviceInstance(), device.getApdu().asInt(), 3, device.getVendorId().asInt());
        server.invokeGlobalBroadcast(initiator);
    }

    private void sendWhoIsFrom(MyDeviceObject device, BACnetServer server, int networkNumber) throws ConnectionException {
        // Broadcasts a who-is on one network, with both limits of the initiator given as -1.
        System.out.println("Sending WhoIs from network " +  networkNumber);
        WhoIsInitiator initiator = new WhoIsInitiator(-1, -1);
        BACnetNetwork network = server.getClientAccess().getNetwork(networkNumber);
        network.invokeBroadcast(initiator);
    }



    /**
     * Looks up device 481645, waiting at most 2 seconds; a TimeoutException propagates to run. It
     * then sends two CPT20 private-transfer reads. The first asks for present_value of one path,
     * and the second passes a path without a property list. Both replies are handled in
     * whenComplete callbacks, so the method returns before either arrives.
     */
    private void testInitiateCPT20(BACnetServer server) throws Exception {

        int deviceInstance = 481645;

        ALCAccess access = server.getClientAccess();
        ReadResult<BACnetDevice> readResultBACnetDevice = access.lookupDevice(deviceInstance);
        BACnetDevice device = readResultBACnetDevice.get(2, TimeUnit.SECONDS);


        PgroupPath groupPath = new PgroupPath("mbs/msv1");

        List<PropRef> propRefList = List.of(new PropRef("present_value"));
        PgroupPathGroup groupPathGroup = new PgroupPathGroup(groupPath, propRefList);
        List<PgroupPathGroup> pgroupPathGroupList = List.of(groupPathGroup);

        CPT20Initiator cpt20 = new CPT20Initiator(1, pgroupPathGroupList);
        BACnetConfirmedServiceInitiator<Cpt20Response> mypti = StandardBACnetServiceInitiators.privateTransfer(cpt20);
        ReadResult<Cpt20Response> result = device.invoke(mypti);

        // The callback receives either a throwable or a response. A response can itself carry an
        // error, which is checked before any values are printed.
        result.whenComplete(new BiConsumer<Cpt20Response, Throwable>() {
            @Override
            public void accept(Cpt20Response cpt20Response, Throwable throwable) {
                if (throwable != null) {
                    System.out.println("Exception: " + throwable.getMessage());
                } else if (cpt20Response.getError() != null) {
                    System.out.println("Error: " + cpt20Response.getError());
                } else {
                    System.out.println("Present_Value = " + cpt20Response.getPresentValue());
                    System.out.println("Parstamp = " + cpt20Response.getParstamp());
                }
            }
        });



        // Reassigning these variables creates new objects, so the first request's path and list
        // are left unchanged.
        groupPath = new PgroupPath("mbs/bv_schedule_output");
        groupPathGroup = new PgroupPathGroup(groupPath);
        pgroupPathGroupList = List.of(groupPathGroup);
        CPT20Initiator cpt20_recurse = new CPT20Initiator(1, pgroupPathGroupList);
        BACnetConfirmedServiceInitiator<Cpt20Response> mypti_2 = StandardBACnetServiceInitiators.privateTransfer(cpt20_recurse);
        ReadResult<Cpt20Response> result2 = device.invoke(mypti_2);

        result2.whenComplete(new BiConsumer<Cpt20Response, Throwable>() {
            @Override
            public void accept(Cpt20Response cpt20Response, Throwable throwable) {
                if (throwable != null) {
                    System.out.println("Exception: " + throwable.getMessage() + " due to " + throwable.getCause().getMessage());
                }  else {
                    System.out.println("Present_Value = " + cpt20Response.getPresentValue());
                    System.out.println("Result = " + cpt20Response.getGroupValues());
                    System.out.println("Parstamp = " + cpt20Response.getParstamp());
                }
            }
        });

    }

    private void testAddingNPOObjects(BACnetServer server) throws DuplicateObjectException {
        // Four network-port objects, instances 1 to 4, reporting networks 888, 889, 900 and 902
        // with descriptions NPO_ followed by the number.
        SampleNPObject npo888 = SampleNPObject.newInstance(1, "testnpo888", 888);
        SampleNPObject npo889 = SampleNPObject.newInstance(2, "testnpo889", 889);
        SampleNPObject npo900 = SampleNPObject.newInstance(3, "testnpo900", 900);
        SampleNPObject npo902 = SampleNPObject.newInstance(4, "testnpo902", 902);
        server.addObject(npo888);
        server.addObject(npo889);
        server.addObject(npo900);
        server.addObject(npo902);
    }


    private void testDisconnectConnect(BACnetServer server, Connection connection) throws ConnectionException {
        // Do a test of disconnect and connect
        System.out.println("Test Disconnect.");
        // Disconnects, pauses five seconds, then reconnects with the given connection. An
        // interrupt during the pause only prints, and the reconnect still happens.
        server.disconnect();

        try {
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        System.out.println("Test Connect.");
        server.connect(connection);
    }

    private void testRemoveAddDatalink(BACnetServer server, DatalinkManager dlm) throws DataLinkStartException {
        // This routine will stop the datalink (for 1 second) and then start it.

        if (dlm != null) {
            // Does nothing when there is no manager, as in SINGLE mode. Otherwise network 888 is
            // stopped and removed, and after a one-second pause it is re-added from the stored
            // ipconnection, started and reported active.
            System.out.println("Stop DL 888");
            dlm.stop(888);
            dlm.removeDatalink(888);

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            System.out.println("Start DL 888");
            dlm.addDatalink(888, ipconnection);
            dlm.start(888);
            dlm.onDataLinkActive(888);
        }
    }


    /**
     * Adds notification class 1; a DuplicateObjectException is printed and ends the method before
     * the confirmation line.
     */
    private void testNotificationClass(BACnetServer server) {
        try {
            addNotClass(server);
        } catch (DuplicateObjectException e) {
            e.printStackTrace();
            return;
        }
        System.out.println("Running with 1 notification class object.");
    }

    @NotNull
    public static final PropertyDefinition<BACnetNull> presentValue_null = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.nullPrimitive, BACnetPropertyIdentifiers.presentValue);

    private void testRelinquishOnCommandableProperty(BACnetServer server, MyDeviceObject device) {
        // Adds BVObject as binary value 3, then works against the local device 123. It writes
        // active at priority 4, writes inactive with no priority, reads, relinquishes priority 4
        // with a null write and reads again. BVObject stores a write in priorityArray[priority -
        // 1] and getPV returns the lowest filled slot, so the two reads show which slot wins
        // before and after the relinquish.
        try {
            addBVObject(server);
        } catch (DuplicateObjectException e) {
            e.printStackTrace();
            return;
        }
        try {
            ReadResult<BACnetDevice> rrdevice = server.getClientAccess().lookupDevice(123);
            BACnetDevice bdevice = rrdevice.get();
            BACnetObjectIdentifier bv3 = new BACnetObjectIdentifier(BACnetObjectTypes.binaryValue, 3);
            BACnetBinaryPV value = new BACnetBinaryPV(1);
            bdevice.writeCommandableProperty(bv3, BinaryPropertyDefinitions.presentValue, value, 4);
            System.out.println("Wrote value to priority 4");

            BACnetBinaryPV value2 = new BACnetBinaryPV(0);
            bdevice.writeProperty(bv3, BinaryPropertyDefinitions.presentValue, value2);
            System.out.println("Wrote value with no priority");

            ReadResult<BACnetBinaryPV> bb = bdevice.readProperty(bv3, BinaryPropertyDefinitions.presentValue);
            BACnetBinaryPV gotValue = bb.get(1000, TimeUnit.MILLISECONDS);
            System.out.println("Got Value: " + gotValue);

            WriteResult<BACnetNull> result2 = bdevice.writeCommandableProperty(bv3, presentValue_null, BACnetNull.instance,  4);

            result2.whenComplete(new BiConsumer<BACnetNull, Throwable>() {
                @Override
                public void accept(BACnetNull baCnetNull, Throwable throwable) {
                    if (throwable != null)
                        throwable.printStackTrace();
                    else
                        System.out.println("Relinquished value at priority 4");
                }
            });

            // Spins without sleeping until the relinquish write completes, so the second read
            // comes after it. The whenComplete callback can print before or after the loop exits.
            while(!result2.isDone()) {
            }

            ReadResult<BACnetBinaryPV> bb2 = bdevice.readProperty(bv3, BinaryPropertyDefinitions.presentValue);
            try{
                BACnetBinaryPV gotValue2 = bb2.get(1000, TimeUnit.MILLISECONDS);
                System.out.println("Got Value: " + gotValue2);
            }
            catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void testChangeDeviceObjectIdAndName(BACnetServer server, MyDeviceObject device) {
        // Changes the local device's identifier to 5 through its properties, then looks the device
        // up again under 5. It reads the object list and resolves object names both before and
        // after renaming the device to DEV_test.
        try {
        ReadResult<BACnetDevice> rrdevice = server.getClientAccess().lookupDevice(123);
        BACnetDevice bdevice = rrdevice.get();

            device.getProperties().setObjectIdentifier(new BACnetObjectIdentifier(BACnetObjectTypes.device, 5));

            // Device Object's identity has changed, so have to get fresh device object from client access.
            rrdevice = server.getClientAccess().lookupDevice(5);
            BACnetDevice bdevice2 = rrdevice.get();

            BACnetArray<BACnetObjectIdentifier> objlist = bdevice2.readProperty(bdevice2.getDeviceIdentifier(), DeviceObjectDefinition.objectList).get();
            System.out.println(objlist);

            BACnetObjectIdentifier objid = bdevice2.lookupObject("dev123").get();
            System.out.println(objid);

            // The rename goes directly through properties, so the following lookupObject by the
            // new name checks that a local rename is visible to clients.
            device.getProperties().setObjectName(new BACnetString("DEV_test"));

            BACnetObjectIdentifier objid2 = bdevice2.lookupObject("DEV_test").get();
            System.out.println(objid2);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }



    /**
     * Trace listener that prints the traced class name and message, plus the stack trace when a
     * throwable is given.
     */
    private static class CListener implements CJTrace.Listener {
        public CListener() {
        }

        public void handleTrace(CJTrace traceFor, Date time, boolean isError, String msg, Throwable t) {
            System.out.println(traceFor.getClassName() + " " + msg);
            if (t != null)
                t.printStackTrace();
        }
    }

    private static CListener clistener = new CListener();

    private static void startTracer() {
        // Initialises tracing, installs a comm configuration that reads devicesim.properties from
        // the properties directory, then starts the tracer frame, in that order.
        CJTrace.init();
        CommEnvironment.setCommConfig(new CommConfigx("devicesim.properties", new StandardCJDirectory()));
        TracerFrame.startTracer();
    }

    /**
     * CommConfig that answers integer settings from a properties file loaded lazily on first use,
     * falling back to the caller's default.
     */
    private static class CommConfigx implements CommConfig {
        private final String baseName;
        private final CJDirectory directories;
        private Properties properties = null;

        public CommConfigx(String baseName, CJDirectory directories) {
            this.baseName = baseName;
            this.directories = directories;
        }

        private Properties loadPropertiesFile() throws IOException {
            // The file path is the properties directory plus baseName. PropertyFileUtils does the
            // parsing.
            File propFile = new File(directories.getPropertiesDir(), baseName);
            return PropertyFileUtils.loadPropertyFile(propFile);
        }

        public int getIntProperty(String property, int defaultValue) {
            try {
                // properties stays null after a failed load, so every later call tries the file
                // again and returns the default if it fails.
                if (properties == null)
                    properties = loadPropertiesFile();
            } catch (IOException e) {
                e.printStackTrace();
                return defaultValue;
            }

            // api_read_timeout is answered with 10000 whatever the file says, but only after a
            // successful load; when the load fails, the default is returned instead.
            if (property.equals("api_read_timeout")) {
                return 10000;
            }
            // A missing key gives the default. A present value that is not an integer makes
            // parseInt throw NumberFormatException.
            String temp = properties.getProperty(property);
            if (temp == null)
                return defaultValue;
            return Integer.parseInt(temp);
        }
    }

    /**
     * Host-server provider over one server and one connection. The manager-based setups register
     * it with BACnetServerFactory. It keeps a single listener and relays connect and disconnect to
     * it.
     */
    private static class SimpleHostServerProvider implements HostServerProvider {
        BACnetServer server;
        Connection connection;
        BiConsumer<Connection, BACnetServer> myListener = null;
        public SimpleHostServerProvider(BACnetServer server, Connection connection) {
           this.server = server;
           this.connection = connection;
        }

        @Override
        public void addServerListener(BiConsumer<Connection, BACnetServer> listener) {
            // Only a single listener is kept.
            myListener = listener;
        }

        @Override
        public Connection getDefaultConnection() {
            // Throws IllegalStateException when the provider was built with a null connection.
            // getConnections returns an empty list in that case instead.
            if (connection != null)
                return connection;
            throw new IllegalStateException("Connection is not valid.");
        }

        @Override
        public List<Connection> getConnections() {
            List<Connection> connections = new ArrayList<>();
            if (connection != null)
                connections.add(connection);

            return connections;
        }

        @Override
        public HostServerUser determineHostServerUser() {
            // The returned user ignores every closeable it is given.
            return new HostServerUser() {
                @Override
                public void register(AutoCloseable autoCloseable) {
                }
            };
        }

        /**
         * Passes the server on connect and null on disconnect, so a listener can tell the two
         * apart by the second argument. With no listener, both methods do nothing.
         */
        public void notifyConnected() {
            if (myListener != null)
                myListener.accept(connection, server);
        }

        public void notifyDisconnected() {
            if (myListener != null)
                myListener.accept(connection, null);
        }

    }

    /**
     * Hand-built unconfirmed request with service number 8 that encodes an optional instance
     * range.
     */
    private static class MySendWhoIs implements BACnetUnconfirmedServiceInitiator {
        int devidLow = -1;
        int devidHigh = -1;
        public MySendWhoIs() {}

        public void setRange(int low, int high) {
            devidLow = low;
            devidHigh = high;
        }

        @Override
        public int getServiceNumber() {
            return 8;
        }

        @Override
        public void invoke(@NotNull ServiceEncoder request) throws BACnetException {
            // -1 means unset. With low unset, nothing is encoded and the request carries no range.
            // With only high unset, the upper limit becomes 0x3FFFFF, the largest 22-bit value;
            // for example setRange(400000, -1) encodes 400000 and 4194303.
            if (devidLow != -1)
            {
                request.forContext(0).unsigned(new BACnetUnsigned(devidLow));
                if (devidHigh == -1) {
                    request.forContext(1).unsigned(new BACnetUnsigned(0x3FFFFF));
                } else {
                    request.forContext(1).unsigned(new BACnetUnsigned(devidHigh));
                }
            }
        }
    }

    /**
     * Private transfer 31 reads one unsigned from the request and answers with that value plus
     * one; for example 41 gives 42. When CPTServiceExecutor dispatches it, the response is a
     * Ptresponse, so createResponse already carries the vendor id and transfer number.
     */
    private static class PT31Executor implements ConfirmedPrivateTransferExecutor {
        @Override
        public int getPrivateTransferNumber() {
            return 31;
        }

        @Override
        public void execute(BACnetServer server, BACnetServiceRequest request, BACnetConfirmedServiceResponse response) {
            System.out.println("In execute ...");
            ServiceDecoder decoder = request.getDecoder();
            try {
                int value = decoder.unsignedAsInt();
                ServiceMessageBuilder result = response.createResponse();
                result.unsigned(new BACnetUnsigned(value+1));
                result.send();
            } catch (EncodeDecodeException e) {
                response.sendError(ErrorClasses.services, ErrorCodes.internalError);
            } catch (Exception ex) {
                System.out.println("Send did not work. " + ex.getMessage());
                response.sendAbort(AbortReasons.other);
            }
        }
    }

    /**
     * Unconfirmed initiator with service number 3 that encodes no parameters; invoke only prints.
     */
    private static class UnconfirmedeventNotificationInitiate implements BACnetUnconfirmedServiceInitiator {
        @Override
        public int getServiceNumber() {
            return 3;
        }

        @Override
        public void invoke(@NotNull ServiceEncoder request) throws BACnetException {
            System.out.println("Here. as unconfirmed");
        }
    }

    /**
     * Confirmed initiator with service number 2 that encodes no parameters. Its reply is not
     * decoded, and parseResponse returns null.
     */
    private static class eventNotificationInitiate implements BACnetConfirmedServiceInitiator<Void> {
        @Override
        public @Nullable Void parseResponse(@NotNull ServiceDecoder response) throws EncodeDecodeException {
            return null;
        }

        @Override
        public int getServiceNumber() {
            return 2;
        }

        @Override
        public void invoke(@NotNull ServiceEncoder request) throws BACnetException {
            System.out.println("Here. as confirmed");
        }
    }

    /**
     * Builds the confirmed private-transfer envelope by hand: vendor id 24 in context 0, the
     * transfer number in context 1, and the inner initiator's payload inside context 2.
     * parseResponse checks that both echoed values match before the inner initiator decodes. A
     * reply for another vendor or transfer number therefore fails with EncodeDecodeException.
     */
    private static class MyPrivateTransferServiceInitiator implements BACnetConfirmedServiceInitiator<BACnetString> {
        private static final int privateTransferVendorId = 24;
        ConfirmedPrivateTransferInitiator<BACnetString> pt;

        public MyPrivateTransferServiceInitiator(ConfirmedPrivateTransferInitiator<BACnetString> pt) {
            this.pt = pt;
        }

        @Override
        public BACnetString parseResponse(@NotNull ServiceDecoder response) throws EncodeDecodeException {
            int receivedVendorId = response.forContext(0).unsignedAsInt();
            if (privateTransferVendorId != receivedVendorId)
                throw new EncodeDecodeException("Received VendorId invalid for this private transfer message.");
            int receivedServiceNumber = response.forContext(1).unsignedAsInt();
            if (pt.getPrivateTransferNumber() != receivedServiceNumber)
                throw new EncodeDecodeException("Received private transfer number is invalid for this private transfer message. ");
            // Context 2 is opened before and closed after the inner parse, so the inner initiator
            // decodes only the enclosed payload.
            response.forContext(2).open();
            BACnetString result = pt.parseResponse(response);
            response.forContext(2).close();
            return result;
        }

        @Override
        public int getServiceNumber() {
            return 18;
        }

        @Override
        public void invoke(@NotNull ServiceEncoder request) throws BACnetException {
            int vendorId = privateTransferVendorId;
            request.forContext(0).unsignedAsInt(vendorId);
            request.forContext(1).unsignedAsInt(pt.getPrivateTransferNumber());
            request.forContext(2).open();
            pt.invoke(request);
            // Ends the block opened for context 2 once the inner payload has been written.
            request.close();
        }
    }



    private void testPrivateTransferInitiator(BACnetServer server, BACnetDevice sendTo) {
        // Sends unconfirmed private transfer 77 to one device without waiting for the result.
        BACnetUnconfirmedServiceInitiator privateTransferHandler = StandardBACnetServiceInitiators.privateTransfer(new Upt77Initiator());
        sendTo.invoke(privateTransferHandler);
    }


    private void testReadPropertyUsingMac(BACnetServer server) {
        // Binds device 481661 on network 888 at a fixed MAC and reads the name of binary value
        // 4001000. The read blocks without a timeout.
        try {
            String toDeviceAddress = "203.0.113.61:47808";
            int toDeviceInstance = 481661;
            MACAddress macAddress = MACAddressFactory.createIPv4Address(toDeviceAddress);
            BACnetObjectIdentifier bobjid = new BACnetObjectIdentifier((short) 8, toDeviceInstance);
            BACnetDevice sendToDevice = server.getClientAccess().createDevice(bobjid.getObjectId(), 888, macAddress);
            ReadResult<BACnetString> result = sendToDevice.readProperty(new BACnetObjectIdentifier(BACnetObjectTypes.binaryValue.getNumber(), 4001000), BinaryPropertyDefinitions.objectName);
            System.out.println("ReadResult: " + result.get());
        } catch (InterruptedException | BACnetException | ConnectionException e) {
            e.printStackTrace();
        }
    }


    private void testLongReadFileSize(BACnetServer server) {
        // This code does a read file size.
        try {
            // Adds a second slow file object with instance 92. It then binds device 12399 on
            // network 0 at the same address and port as IP_ADDRESS and PORT, and reads the size of
            // object type 10, instance 92. That read blocks for the up-to-three-second wait in
            // getFileSize.
            server.addObject(FileObjectWithWaitInFileSize.newInstance(92, "test big file"));

            String toDeviceAddress = "203.0.113.83:47808";
            int toDeviceInstance = 12399;
            MACAddress macAddress = MACAddressFactory.createIPv4Address(toDeviceAddress);
            BACnetObjectIdentifier bobjid = new BACnetObjectIdentifier((short) 8, toDeviceInstance);
            BACnetDevice sendToDevice = server.getClientAccess().createDevice(bobjid.getObjectId(), 0, macAddress);
            ReadResult<BACnetUnsigned> result = sendToDevice.readProperty(new BACnetObjectIdentifier((short) 10, 92), FilePropertyDefinitions.fileSize);
            System.out.println("ReadResult: " + result.get());
        } catch (InterruptedException | BACnetException | ConnectionException | DuplicateObjectException e) {
            e.printStackTrace();
        }
    }

    private void testPrivateTransferInitiatorBroadcasts(BACnetServer server, BACnetDevice sendTo) {

        BACnetUnconfirmedServiceInitiator privateTransferHandler = StandardBACnetServiceInitiators.privateTransfer(new Upt77Initiator());

        // Remote Broadcast.
        ReadResult<Void> resultRemote = sendTo.getNetwork().invokeBroadcast(privateTransferHandler);
        try {
            resultRemote.get();
            System.out.println("Remote broadcast successful");
        } catch (Exception e) {
            System.out.println("Remote broadcast failed");
            e.printStackTrace();
        }

        // Global Broadcast.
        ReadResult<Void> resultGlobal = server.invokeGlobalBroadcast(privateTransferHandler);
        try {
            resultGlobal.get();
            System.out.println("Global broadcast successful");
        } catch (Exception e) {
            System.out.println("Global broadcast failed");
            e.printStackTrace();
        }

        // Local Broadcast.
        ReadResult<Void> resultLocal = server.invokeBroadcast(privateTransferHandler, sendTo.getNetwork().getNetworkNumber());
        try {
            resultLocal.get();
            System.out.println("Local broadcast successful");
        } catch (Exception e) {
            System.out.println("Local broadcast failed");
            e.printStackTrace();
        }
    }



    /**
     * Unconfirmed transfer number 77 whose payload is the single unsigned value 100.
     */
    private static class Upt77Initiator implements UnconfirmedPrivateTransferInitiator {
        @Override
        public int getPrivateTransferNumber() {
            return 77;
        }

        @Override
        public void invoke(@NotNull ServiceEncoder request) throws BACnetException {
            System.out.println("Invoking upt77");
            request.unsigned(new BACnetUnsigned(100));
        }
    }


    /**
     * Sends startValue, and on a reply stores the returned value back into startValue. Reusing one
     * instance therefore sends the previous answer each time. If the peer answers with the value
     * plus one, three invocations starting from 12 send 12, 13 and 14.
     */
    private static class PT30Initiator implements ConfirmedPrivateTransferInitiator<BACnetString> {
        int startValue = 30;

        public PT30Initiator(int startValue) {
            this.startValue = startValue;
        }

        @Override
        public int getPrivateTransferNumber() {
            return 30;
        }

        @Override
        public BACnetString parseResponse(@NotNull ServiceDecoder response) throws EncodeDecodeException {
            int resultingvalue = response.unsignedAsInt();
            startValue = resultingvalue;
            return new BACnetString("Value returned: " + resultingvalue);
        }

        @Override
        public void invoke(@NotNull ServiceEncoder request) throws BACnetException {
            System.out.println("In invoke ... sending "+startValue);
            request.unsigned(new BACnetUnsigned(startValue));
        }
    }

    /**
     * Sends the target device's object id followed by the unsigned values 0 and 24. The reply is
     * decoded as an object id and two unsigned values and joined into one string.
     */
    private static class PT6Initiator implements ConfirmedPrivateTransferInitiator<BACnetString> {
        BACnetObjectIdentifier toDevice;

        public PT6Initiator(BACnetObjectIdentifier toDevice) {
            this.toDevice = toDevice;
        }

        @Override
        public int getPrivateTransferNumber() {
            return 6;
        }

        @Override
        public BACnetString parseResponse(@NotNull ServiceDecoder response) throws EncodeDecodeException {
            BACnetObjectIdentifier objectid = response.objectId();
            BACnetUnsigned gfb = response.unsigned();
            BACnetUnsigned value = response.unsigned();
            return new BACnetString("Value returned: " + objectid.getObjectIdAsString() + " " + gfb.asInt() + " = " + value.asInt());
        }

        @Override
        public void invoke(@NotNull ServiceEncoder request) throws BACnetException {
            System.out.println("In invoke ... CPT6 to "+toDevice.getObjectIdAsString());
            request.objectId(toDevice);
            request.unsigned(new BACnetUnsigned(0));
            request.unsigned(new BACnetUnsigned(24));
        }
    }



    /**
     * String-array definitions. stateText uses the standard identifier and specialArray uses
     * airFlowObjId. Both are served by BinaryValueTestObject, which handles their writes
     * differently.
     */
    public static final ArrayPropertyDefinition<BACnetString> stateText = BACnetPropertyTypes.createArrayDefinition(BACnetPropertyTypes.string, BACnetPropertyIdentifiers.stateText);

    public static final ArrayPropertyDefinition<BACnetString> specialArray = BACnetPropertyTypes.createArrayDefinition(BACnetPropertyTypes.string, ALCPropertyIdentifiers.airFlowObjId);

    /**
     * Binary value object for the property tests. It serves a writable present value, profile and
     * local time, a description whose writes always fail, and two string arrays. specialArray uses
     * plain get and set lambdas, while stateText has explicit handlers for whole-array, element
     * and size access with 1-based indexing.
     */
    private static class BinaryValueTestObject extends AbstractBACnetObject {
        private final BACnetString foo = new BACnetString("Foo Value");
        private BACnetString profile = new BACnetString("profile1");

        public static List<BACnetString> stateTextDefault = List.of(new BACnetString("One"), new BACnetString("two"), new BACnetString("three"), new BACnetString("four"), new BACnetString("five"));
        public static List<BACnetString> specialArrayValueDefault = List.of(new BACnetString("xOne"), new BACnetString("xtwo"), new BACnetString("xthree"), new BACnetString("xfour"), new BACnetString("xfive"));

        /**
         * Mutable copies of the defaults. The List.of defaults would throw
         * UnsupportedOperationException on add or set, and the tests write them back to restore
         * the arrays.
         */
        private List<BACnetString> stateTextValue = new ArrayList<>(stateTextDefault);
        private List<BACnetString> specialArrayValue = new ArrayList<>(specialArrayValueDefault);

        /**
         * The name limit passed on is 5 × instance, and names must be strictly shorter: BV2
         * accepts up to 9 characters and BV3 up to 14.
         */
        public static BinaryValueTestObject newInstance(int instance, String name) {
            BinaryValueTestObject testObject = BACnetServerFactory.createObject(new BinaryValueTestObject(), BACnetObjectTypes.binaryValue, instance, name);
            // 5*instance is just to test sizes.
            registerObjectIdAndNameListener(testObject.getProperties(), 5*instance);
            return testObject;
        }

        @Override
        public void defineProperties(@NotNull BACnetObjectBuilder builder) {
            builder.setBACnetExposeObjectIdentifier(true);
            builder.setBACnetExposeObjectName(true);

            // Every write to description reaches setFoo, which throws a
            // services/bvlcFunctionUnknown BACnetException, so clients receive that error.
            builder.optionalWritableProperty(CommonPropertyDefinitions.description, this::getFoo, this::setFoo);
            builder.requiredWritableProperty(BinaryPropertyDefinitions.presentValue, this::getValue, this::setValue);
            builder.optionalWritableProperty(CommonPropertyDefinitions.profileName, this::getProfile, this::setProfile);
            builder.optionalWritableProperty(DeviceObjectDefinition.localTime, this::getTime, this::setTime);

            // Reads wrap the current list in a new BACnetArray. A whole-array write keeps
            // value.subList(0, value.size()) as the new backing list.
            builder.optionalWritableProperty(specialArray, () -> new BACnetArray<>(specialArrayValue), value -> specialArrayValue = value.subList(0, value.size()) ) ;
            builder.optionalWritableProperty(stateText, new ArrayPropertyReadHandler<BACnetString>() {
                @Override
                public @NotNull BACnetArray<BACnetString> read() throws BACnetException {
                    return new BACnetArray<>(stateTextValue);
                }

                @Override
                public BACnetString read(int index) throws BACnetException {
                    // Indexes are 1-based, so index 1 returns list position 0. An index outside
                    // 1..size makes get throw IndexOutOfBoundsException.
                    return stateTextValue.get(index-1);
                }

                @Override
                public BACnetUnsigned readSize() throws BACnetException {
                    return new BACnetUnsigned(stateTextValue.size());
                }
            }, new ArrayPropertyWriteHandler<BACnetString>() {
                @Override
                public void write(BACnetString value, int index) throws BACnetException {
                    // Indexes below 1 are rejected with property/invalidArrayIndex.
                    if (index < 1)
                        throw new BACnetException(ErrorClasses.property, ErrorCodes.invalidArrayIndex, "Cannot write " + value + " to index: " + index);
                    // Writing past the end grows the array. From size 5, writing index 9 pads
                    // positions 6 to 8 with empty strings (the loop runs for i = 5, 6, 7), then
                    // inserts at list position 8, giving size 9.
                    if (index > stateTextValue.size()) {
                        // BACnet array in this case.
                        for (int i = stateTextValue.size(); i < index-1; i++) stateTextValue.add(new BACnetString(""));
                        stateTextValue.add(index-1, value);
                    } else {
                        stateTextValue.set(index-1, value);
                    }
                }

                @Override
                public void writeSize(BACnetUnsigned unsized) throws BACnetException {
                    int isize = unsized.asInt();
                    // Size 0 clears the list. A larger size pads with empty strings; for example
                    // going from 9 to 13 adds four. A smaller size keeps the first isize entries.
                    if (isize == 0) {
                        stateTextValue.clear();
                    } else if (isize >= stateTextValue.size()) {
                        // BACnet array in this case.
                        for (int i = stateTextValue.size(); i < isize; i++) stateTextValue.add(new BACnetString(""));
                    } else {
                        // ArrayList.subList returns a view of the old list, so later element and
                        // size writes act on that view.
                        stateTextValue = stateTextValue.subList(0, isize);
                    }
                }

                @Override
                public void write(@NotNull BACnetArray<BACnetString> value) throws BACnetException {
                    // Replaces the whole array with the written one, with the same subList call as
                    // specialArray.
                    stateTextValue = value.subList(0, value.size());
                }
            } );
        }

        /**
         * Listener that the object's properties call on identifier and name changes.
         * changeIdentifier applies the new id itself through setObjectIdentifier. changeName only
         * prints. validateName accepts a name only if it is shorter than maxLength characters.
         */
        private static void registerObjectIdAndNameListener(BACnetObjectProperties properties, int maxLength) {
            properties.registerObjectListener(new ObjectChangeListener() {
                @Override
                public void changeIdentifier(BACnetObjectIdentifier fromId, BACnetObjectIdentifier newId) {
                    System.out.println("Application changing id to " + newId + " from: " + fromId);
                    properties.setObjectIdentifier(newId);
                }

                @Override
                public void changeName(BACnetString fromName, BACnetString newName) {
                    System.out.println("Application changing id to " + newName + " from: " + fromName);
                }

                @Override
                public boolean validateName(BACnetString objectName) {
                    return objectName.getValue().length() < maxLength;
                }
            });
        }

        /**
         * Present value starts at 0 and is replaced wholesale by each write.
         */
        private BACnetBinaryPV bvalue = new BACnetBinaryPV(0);

        public BACnetBinaryPV getValue() {
            return bvalue;
        }

        public void setValue(BACnetBinaryPV newValue) {
            bvalue = newValue;
        }


        public BACnetString getFoo() {
            return foo;
        }

        public void setFoo(BACnetAny value) throws BACnetException {
            throw new BACnetException(ErrorClasses.services, ErrorCodes.bvlcFunctionUnknown, "New BVLC Test Message.");
        }

        public BACnetString getProfile() {
            return profile;
        }

        public void setProfile(BACnetString value) throws BACnetException {
            profile = value;

        }

        /**
         * Writes of local time are only printed. Each read returns a newly constructed BACnetTime.
         */
        public void setTime(BACnetTime time) throws BACnetException {
            System.out.println(time);
        }

        public BACnetTime getTime() {

            return new BACnetTime();
        }



    }



    /**
     * File object whose only served property is fileSize. readFile returns no bytes and writeFile
     * reports zero written, so MyFileService returns empty data for it.
     */
    private static class FileObjectWithWaitInFileSize extends AbstractBACnetObject implements FileHandler{
        public static FileObjectWithWaitInFileSize newInstance(int instance, String name) {
            return BACnetServerFactory.createObject(new FileObjectWithWaitInFileSize(), BACnetObjectTypes.file, instance, name);
        }

        @Override
        public void defineProperties(@NotNull BACnetObjectBuilder builder) {
            builder.requiredProperty(FilePropertyDefinitions.fileSize, this::getFileSize);
        }

        BACnetUnsigned getFileSize() {
            // Waits up to three seconds on the object's own monitor, which it must hold to call
            // wait, and returns sooner if notified. It then reports a size of 5000; an interrupt
            // is printed and 5000 is still returned.
            synchronized (this) {
                try {
                    this.wait(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return new BACnetUnsigned(5000);
        }

        @Override
        public byte[] readFile(int start, int count) throws BACnetException {
            return new byte[0];
        }

        @Override
        public int writeFile(int start, byte[] data) throws BACnetException {
            return 0;
        }
    }

    /**
     * Notification class serving only its priority property, which starts as the three unsigned
     * values 1, 2 and 2.
     */
    private static class NotClass extends AbstractBACnetObject {
        List raw_priority = List.of(new BACnetUnsigned(1), new BACnetUnsigned(2), new BACnetUnsigned(2));
        public static NotClass newInstance(int instance, String name) {
            return BACnetServerFactory.createObject(new NotClass(), BACnetObjectTypes.notificationClass, instance, name);
        }

        @Override
        public void defineProperties(@NotNull BACnetObjectBuilder builder) {
            builder.optionalWritableProperty(CommonPropertyDefinitions.priority, this::getPriority, this::setPriority);
        }


        public void setPriority(BACnetArray<BACnetUnsigned> value) {
            // Keeps only the first two elements of the written array, so the next read returns two
            // entries. A write with fewer than two elements makes subList throw.
            raw_priority = value.subList(0,2);
        }
        public BACnetArray<BACnetUnsigned> getPriority() {
            BACnetArray<BACnetUnsigned> praw_priority = new BACnetArray(raw_priority);
            return praw_priority;}

    }


    /**
     * Binary value whose present value is commandable and backed by a 16-slot priority array.
     * Description writes are rejected with writeAccessDenied.
     */
    private static class BVObject extends AbstractBACnetObject {
        private final BACnetString foo = new BACnetString("BV Value");
        private BACnetString profile = new BACnetString("bv profile1");

        private BACnetBinaryPV relinquishDefault = new BACnetBinaryPV(0);

        /**
         * One slot per priority 1 to 16; every slot starts as BACnetNull, meaning empty.
         */
        private BACnetAny[] priorityArray = { BACnetNull.instance,BACnetNull.instance,BACnetNull.instance,BACnetNull.instance,BACnetNull.instance, BACnetNull.instance,BACnetNull.instance,BACnetNull.instance,BACnetNull.instance,BACnetNull.instance, BACnetNull.instance,BACnetNull.instance,BACnetNull.instance,BACnetNull.instance,BACnetNull.instance, BACnetNull.instance};

        public static BVObject newInstance(int instance, String name) {
            return BACnetServerFactory.createObject(new BVObject(), BACnetObjectTypes.binaryValue, instance, name);
        }

        @Override
        public void defineProperties(@NotNull BACnetObjectBuilder builder) {
            builder.optionalWritableProperty(CommonPropertyDefinitions.description, this::getFoo, this::setFoo);
            builder.optionalWritableProperty(CommonPropertyDefinitions.profileName, this::getProfile, this::setProfile);

            // The present value is registered as commandable, so writes arrive in commandable1
            // with a priority and reads go through getPV.
            builder.optionalCommandableProperty(BinaryPropertyDefinitions.presentValue, this::getPV, commandable1);
        }

        BACnetArray<BACnetAny> getPriorityArray() {
            return new BACnetArray(priorityArray);
        }

        CommandablePropertyWriteHandler<BACnetBinaryPV> commandable1 = new CommandablePropertyWriteHandler<BACnetBinaryPV>() {
            @Override
            public void write(@NotNull BACnetBinaryPV value, int priority) throws BACnetException {
                System.out.println("PV set to " + value);
                // Priority p goes to slot p - 1, so priority 16 is slot 15. A priority outside
                // 1..16 throws ArrayIndexOutOfBoundsException.
                priorityArray[priority-1] = value;
            }

            @Override
            public void relinquish(int priority) throws BACnetException {
                System.out.println("Value was relinquished");
                // Relinquishing empties the slot again, so getPV falls through to the next filled
                // priority.
                priorityArray[priority-1] = BACnetNull.instance;
            }
        };

        /**
         * Scans from slot 0, so the lowest priority number that holds a value wins; with values at
         * priorities 4 and 8, priority 4's value is returned. Only BACnetBinaryPV entries count,
         * and when every slot is empty relinquishDefault (0) is returned.
         */
        public BACnetBinaryPV getPV() {
            for (int i = 0; i < 16; i++) {
                var v = priorityArray[i];
                if (v instanceof BACnetBinaryPV)
                    return (BACnetBinaryPV)v;
            }

            return relinquishDefault;
        }

        public BACnetString getFoo() {
            return foo;
        }

        public void setFoo(BACnetAny value) throws BACnetException {
            throw new BACnetException(ErrorClasses.property, ErrorCodes.writeAccessDenied, "My message.");
        }


        public BACnetString getProfile() {
            return profile;
        }

        public void setProfile(BACnetString value) throws BACnetException {
            profile = value;

        }
    }


    /**
     * Analog value 2345.0 with a writable present value. Description writes are rejected with
     * writeAccessDenied.
     */
    private static class AVObject extends AbstractBACnetObject {
        private final BACnetString foo = new BACnetString("AV Value");
        private BACnetString profile = new BACnetString("av profile1");

        private BACnetReal presentValue = new BACnetReal(2345.0f);


        public static AVObject newInstance(int instance, String name) {
            return BACnetServerFactory.createObject(new AVObject(), BACnetObjectTypes.analogValue, instance, name);
        }

        @Override
        public void defineProperties(@NotNull BACnetObjectBuilder builder) {
            builder.optionalWritableProperty(CommonPropertyDefinitions.description, this::getFoo, this::setFoo);
            builder.optionalWritableProperty(CommonPropertyDefinitions.profileName, this::getProfile, this::setProfile);


            builder.requiredWritableProperty(AnalogPropertyDefinitions.presentValue, this::getPV, this::setPV);

        }

        public void setPV(BACnetReal value) {
            presentValue = value;
        }

        public BACnetReal getPV() {
            return presentValue;
        }

        public BACnetString getFoo() {
            return foo;
        }

        public void setFoo(BACnetAny value) throws BACnetException {
            throw new BACnetException(ErrorClasses.property, ErrorCodes.writeAccessDenied, "My message.");
        }


        public BACnetString getProfile() {
            return profile;
        }

        public void setProfile(BACnetString value) throws BACnetException {
            profile = value;

        }
    }




    /**
     * Device object for the local server. The APDU timeout, retry count and max APDU are held as
     * plain ints, the vendor id is fixed, and a listener mirrors name changes into objectName.
     */
    private static class MyDeviceObject extends AbstractDeviceObject {
        int instance = 0;


        public static MyDeviceObject newInstance(int instance, int vendor) {
            // The vendor argument goes to the factory, the firmware revision is set to 1.2.3, and
            // the name-change listener is registered before the object is returned.
            MyDeviceObject test = BACnetServerFactory.createDevice(new MyDeviceObject(), instance, vendor);
            test.getProperties().setFirmwareRevision(new BACnetString("1.2.3"));
            // Kept in the object's own field because getDeviceInstance reads this field, not the
            // properties. sendIAmFrom and sendIAmGlobal announce this value.
            test.instance = instance;

            System.out.println("Device: " + test.getProperties().getObjectName().getValue() + " - " + test.getProperties().getObjectIdentifier().getInstance());
            test.AddObjectIdAndNameListener(test.getProperties());
            return test;
        }

        // Defines minimum set of properties.
        @Override
        public void defineProperties(DeviceObjectBuilder builder) {
            // super.defineProperties runs first; the calls after it bind the listed properties to
            // this object's getters and setters.
            super.defineProperties(builder);
            builder.setBACnetExposeApduTimeout(true);
            builder.setBACnetExposeObjectName(true);
            builder.setBACnetExposeObjectIdentifier(true);

            builder.optionalWritableProperty(CommonPropertyDefinitions.description, this::getDescription, this::setDescription);
            builder.requiredWritableProperty(DeviceObjectDefinition.modelName, this::getModelName, this::setModelName);

            builder.requiredWritableProperty(DeviceObjectDefinition.apduTimeout, this::getApduTimeout, this::setApduTimeout);
            builder.requiredWritableProperty(DeviceObjectDefinition.numberOfAPDURetries, this::getApduRetries, this::setApduRetries);
            builder.requiredWritableProperty(DeviceObjectDefinition.maxAPDULengthAccepted, this::getApdu, this::setApdu);
            builder.requiredProperty(DeviceObjectDefinition.vendorIdentifier, this::getVendorId);
            // Each read returns a new, empty recipient list.
            builder.optionalProperty(DeviceObjectDefinition.timeSynchronizationRecipients, this::getRecipients);
        }


        BACnetList<BACnetRecipient> getRecipients() {
            BACnetList<BACnetRecipient> list = new BACnetList<BACnetRecipient>();
            return list;
        }


        /**
         * Backing values for the writable device properties. Getters wrap them in a new
         * BACnetUnsigned on every read, and setters store asInt of the written value.
         */
        int apduTimeout = 556;
        int apduRetries = 3;
        int maxApdu = 1024;
        String objectName = "Devxyz";
        /**
         * Guards objectName. changeName updates it while holding this lock, and validateName takes
         * the lock only around a print.
         */
        final Object lock = new Object();


        public int getMaxApduEnum() {return 4;}

        public int getDeviceInstance() { return instance;}

        /**
         * The vendor id served and announced is always 55.
         */
        BACnetUnsigned getVendorId() {
            return new BACnetUnsigned(55);
        }


        BACnetUnsigned getApduTimeout() {
            return new BACnetUnsigned(apduTimeout);
        }
        void setApduTimeout(BACnetUnsigned v) { apduTimeout = v.asInt(); }

        BACnetUnsigned getApduRetries() { return new BACnetUnsigned(apduRetries);}
        void setApduRetries(BACnetUnsigned v) {apduRetries = v.asInt(); }

        BACnetUnsigned getApdu() {
            return new BACnetUnsigned(maxApdu);
        }
        void setApdu(BACnetUnsigned v) {
            maxApdu = v.asInt();
            System.out.println("Max apdu set to: " + maxApdu);
        }


        BACnetString mydescription = new BACnetString("My description here...");
        BACnetString getDescription() {
            System.out.println("Using my device object description");
            return mydescription;
        }
        void setDescription(BACnetString desc) {
            mydescription = desc;
        }


        BACnetString mymodelname = new BACnetString("My model name...");
        BACnetString getModelName() {
            System.out.println("Using my device object modelName");
            return mymodelname;
        }
        void setModelName(BACnetString desc) {mymodelname = desc;}

        /**
         * changeIdentifier does nothing, changeName copies the new name into objectName, and
         * validateName accepts every name.
         */
        private void AddObjectIdAndNameListener(DeviceObjectProperties properties) {
            properties.registerObjectListener(new ObjectChangeListener() {
                @Override
                public void changeIdentifier(BACnetObjectIdentifier fromId, BACnetObjectIdentifier newId) {
                }

                @Override
                public void changeName(BACnetString fromName, BACnetString newName) {
                    System.out.println("ChangeName: " + fromName + " to " + newName);
                    synchronized (lock) {
                        System.out.println("Inside changeName lock: " + fromName + " to " + newName);
                        objectName = newName.getValue();
                    }
                }

                @Override
                public boolean validateName(BACnetString objectName) {
                    System.out.println("ValidateName: " + objectName);
                    synchronized (lock) {
                        System.out.println("Inside validateName lock: " + objectName);
                    }
                    return true;
                }
            });
        }
    }



    @NotNull
    public static final PropertyDefinition<BACnetUnsigned> networkNumber = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.unsigned, BACnetPropertyIdentifiers.networkNumber);

    /**
     * Network-port object with a writable network number and a read-only description. newInstance
     * sets both before returning the object.
     */
    private static class SampleNPObject extends AbstractBACnetObject {
        public static SampleNPObject newInstance(int instance, String name, int networkNumber) {
            SampleNPObject test = BACnetServerFactory.createObject(new SampleNPObject(), BACnetObjectTypes.networkPort, instance, name);
            test.setNetworkNumber(new BACnetUnsigned(networkNumber));
            test.setDescription("NPO_" + networkNumber);
            return test;
        }

        private BACnetUnsigned netNumber = new BACnetUnsigned(0);
        private BACnetString description = new BACnetString("NPO");

        public SampleNPObject() {
            super();
        }

        @Override
        public void defineProperties(@NotNull BACnetObjectBuilder builder) {
            super.defineProperties(builder);
            builder.requiredWritableProperty(networkNumber, this::getNetworkNumber, this::setNetworkNumber);
            builder.optionalProperty(CommonPropertyDefinitions.description, this::getDescription);
        }

        public BACnetUnsigned getNetworkNumber() {
            return netNumber;
        }

        public void setNetworkNumber(BACnetUnsigned value) {
            this.netNumber = value;
        }

        public BACnetString getDescription() {
            return description;
        }

        public void setDescription(String value) {
            this.description = new BACnetString(value);
        }


    }

    /**
     * Interface MyFileService uses to read file content. readFile returns up to length bytes
     * starting at start, and writeFile stores data and returns a byte count.
     */
    private interface FileHandler {
        byte[] readFile(int start, int length) throws BACnetException;
        int writeFile(int start, byte[] data) throws BACnetException;
    }

    /**
     * File object holding 500 bytes in memory that MyFileService reads through FileHandler.
     */
    private static class MyFileObject extends AbstractBACnetObject implements FileHandler {
        byte[] data = new byte[500];
        public static MyFileObject newInstance(int instance, String name) {
            MyFileObject fobject = new MyFileObject();
            // Filled with (byte) i, so the bytes repeat 0 to 255 and values past 127 read as
            // negative; index 200 holds -56. The content is filled before createObject registers
            // the object.
            for (int i = 0; i < 500; i++)
                fobject.data[i] = (byte)i;
            return BACnetServerFactory.createObject(fobject, BACnetObjectTypes.file, instance, name);
        }

        @Override
        public byte[] readFile(int start, int length) throws BACnetException {
            // A start at or past the end is an object/valueOutOfRange error. Otherwise at most the
            // remaining bytes are returned; start 450 with length 100 gives 50 bytes. A negative
            // start makes arraycopy throw.
            if (start >= data.length)
                throw new BACnetException(ErrorClasses.object, ErrorCodes.valueOutOfRange, "Start is greater than size.");
            int length2 = data.length - start;
            int size = Math.min(length, length2);
            byte[] out = new byte[size];
            System.arraycopy(data, start, out, 0, size);
            return out;
        }

        @Override
        public int writeFile(int start, byte[] data) throws BACnetException {
            // Replaces the whole content with the written bytes and does not use start; writing 10
            // bytes at position 100 leaves a 10-byte file.
            this.data = data;
            return data.length;
        }
    }


    /**
     * Confirmed service number 6. It decodes the target file and stream range, reads the bytes
     * through FileHandler, and answers with an end-of-file flag, the start position and the data.
     */
    private static class MyFileService implements BACnetConfirmedServiceExecutor {
        @Override
        public int getServiceNumber() {
            return 6;
        }

        @Override
        public void execute(@NotNull HostBACnetServer server, @NotNull BACnetServiceRequest request, @NotNull BACnetConfirmedServiceResponse response) {
            BACnetAddress sourceAddr = request.getSourceAddress();
            BACnetAddress destinationAddr = request.getDestinationAddress();
            System.out.println("Source: " + sourceAddr + " Destination: " + destinationAddr);

            ServiceDecoder decoder = request.getDecoder();
            try {
                MyFileService.AtomicReadFilePars pars = decodeAtomicReadFile(server, decoder, response);

                if (pars != null) {
                    byte[] data = gatherInfomation(pars.fileObject, pars.startPosition, pars.count);
                    // End of file is flagged only when fewer bytes came back than were requested.
                    // Start 450 with count 100 gives 50 bytes and true, while start 400 with count
                    // 100 gives exactly 100 bytes and false even though the last byte was read.
                    createResponse(response, pars.startPosition, data, data.length < pars.count);
                }
            } catch (EncodeDecodeException ex) {
                // Decode failures are rejected with inconsistentParameters. A BACnetException
                // becomes an error with its own class and code, and anything else aborts.
                response.sendReject(RejectReasons.inconsistentParameters);
            } catch (BACnetException e) {
                response.sendError(e.getErrorClass(), e.getErrorCode());
            } catch (Exception ex) {
                response.sendAbort(AbortReasons.other);
            }
        }


        /**
         * Decoded request parameters passed from decodeAtomicReadFile to the data gathering step.
         */
        private static class AtomicReadFilePars {
            int startPosition;
            int count;
            BACnetObject fileObject;
            public AtomicReadFilePars(BACnetObject object, int startPosition, int count) {
                this.startPosition = startPosition;
                this.count = count;
                fileObject = object;
            }
        }


        private byte[] gatherInfomation(BACnetObject fileObject, int startPosition, int count) throws BACnetException {
            // Only objects that implement FileHandler can be read; any other object gives
            // object/inconsistentObjectType.
            if (fileObject instanceof FileHandler) {
                FileHandler fh = (FileHandler)fileObject;
                return fh.readFile(startPosition, count);
            } else {
                throw new BACnetException(ErrorClasses.object, ErrorCodes.inconsistentObjectType, "Object provided does not implement FileHandler");
            }
        }

        private void createResponse(BACnetConfirmedServiceResponse response, int startPosition, byte[] data, boolean endOfFile) throws EncodeDecodeException, BACnetException {
            // Build response
            ServiceMessageBuilder messageBuilder = response.createResponse();
            // Encodes the end-of-file flag, then inside context 0 the start position and the data
            // as an octet string, closes that block and sends.
            messageBuilder.boolAsBoolean(endOfFile).forContext(0).open()
                    .integerAsInt(startPosition)
                    .octetStringAsArray(data)
                    .close()
                    .send();
        }

        private AtomicReadFilePars decodeAtomicReadFile(HostBACnetServer server, ServiceDecoder decoder, BACnetConfirmedServiceResponse response) throws EncodeDecodeException {
            // Checks run in order: the object type must be file, the object must exist on this
            // server, and the access must be in context 0. Each failed check sends its own error
            // and returns null, so execute sends nothing more.
            BACnetObjectIdentifier objid = decoder.objectId();
            if (objid.getType() != BACnetObjectTypes.file) {
                response.sendError(ErrorClasses.services, ErrorCodes.inconsistentObjectType);
                return null;
            }

            // Hold the object
            Optional<BACnetObject> optionalObject = server.getObject(objid);
            if (!optionalObject.isPresent()) {
                response.sendError(ErrorClasses.object, ErrorCodes.unknownObject);
                return null;
            }

            // Get stream method
            int startPosition = 0;
            int count = 0;
            if (decoder.isContext(0)) {
                decoder.forContext(0).open();
                // The context-0 block carries a signed start position followed by an unsigned byte
                // count.
                startPosition = decoder.integerAsInt();
                count = decoder.unsignedAsInt();
                System.out.println("Received ReadFile request for startPosition: " + startPosition + " and Count: " + count);
                return new AtomicReadFilePars(optionalObject.get(), startPosition, count);
            } else {
                response.sendError(ErrorClasses.object, ErrorCodes.invalidFileAccessMethod);
                return null;
            }
        }
    }


    /**
     * Returns an empty property list for any path it is asked about.
     */
    private static class MyCustomCommHandler implements CustomCommHandler {

        @Override
        public List<String> getProperties(String path) {
            return new ArrayList<>();
        }
    }

    /**
     * Presentvalue is typed as any primitive, so the COV subscription accepts whatever type the
     * remote object reports; units is typed as enumerated.
     */
    private static class MappedObjectDefinition {

        @NotNull
        public static final PropertyDefinition<BACnetAny> presentValue = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.anyPrimitive, BACnetPropertyIdentifiers.presentValue);
        @NotNull
        public static final PropertyDefinition<BACnetEnumerated> units = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.enumerated, BACnetPropertyIdentifiers.units);
    }


        private void testLookupDevice(BACnetServer server, MyDeviceObject device) {
        try {
            // Looks up a device by instance 0 at a fixed MAC. The returned ReadResult is not kept,
            // so the outcome is not observed.
            server.getClientAccess().lookupDevice(0, MACAddressFactory.createIPv4Address("203.0.113.51:47808"));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    private void testLookUpDeviceByName()  {
        ReadResult<BACnetDevice> deviceReadResult = null;

        try {
            // Uses the server registered with BACnetServerFactory, not the server field.
            ALCAccess access = BACnetServerFactory.getHostServer().getClientAccess();

            String objName = "device";
            System.out.println("Lookup Device by Object Name");

                    // Fires nine lookups without waiting: the names device50060 to device50062 are
                    // each requested three times. finalJ and finalI copy the loop counters because
                    // the anonymous callback can only capture effectively final locals.
                    for (int j = 0; j < 3; j++) {
                    int finalJ = j;

                    for (int i = 0; i < 3; i++) {
                        deviceReadResult = access.lookupDevice(objName + "5006"+j);
                        int finalI = i;
                        deviceReadResult.whenComplete(new BiConsumer<BACnetDevice, Throwable>() {
                            @Override
                            public void accept(BACnetDevice device, Throwable throwable) {
                                System.out.println(" lookupByName DB future complete in loop j: "+ finalJ + " loop i: " + finalI );
                            }
                        });

                    }
            }

            } catch (ConnectionException ex) {
            System.out.println("Connection is not connected.  Cannot access the server.");
        }

    }

    private void testLookUpDeviceByAddress()  {

        ReadResult<BACnetDevice> deviceReadResult = null;
        try {
            ALCAccess access = BACnetServerFactory.getHostServer().getClientAccess();
            String ipAddress = "192.168.5.6";

            System.out.println("Lookup Device by Mac Address");

            // Three MAC addresses, each formed by appending j to the base address text, are each
            // looked up three times; each callback prints which pass completed.
            for (int j = 0; j < 3; j++) {
                int finalJ = j;
                for (int i = 0; i < 3; i++) {
                    String address = ipAddress+j+":47808";
                    deviceReadResult = access.lookupDevice(0, MACAddressFactory.createIPv4Address(address));
                    int finalI = i;
                    deviceReadResult.whenComplete(new BiConsumer<BACnetDevice, Throwable>() {
                        @Override
                        public void accept(BACnetDevice device, Throwable throwable) {
                            System.out.println(" lookupByAddress future complete in loop j: "+ finalJ + " loop i: " + finalI );
                        }
                    });

                }
            }

        } catch (ConnectionException ex) {
            System.out.println("Connection is not connected.  Cannot access the server.");
        }
    }

    private void testLookUpDeviceSameForMultipleTimes() {
        ReadResult<BACnetDevice> deviceReadResult = null;

        try {
            ALCAccess access = BACnetServerFactory.getHostServer().getClientAccess();
            System.out.println("Lookup Device by Instance 1001");

            // Nine lookups by instances 5006 to 5008, three for each instance. whenDone hands the
            // ReadResult itself to the callback, which then attaches a second callback with
            // whenComplete.
            for (int j = 0; j < 3; j++) {
                int finalJ = j;
                for (int i = 0; i < 3; i++) {
                    deviceReadResult = access.lookupDevice(5006+j);
                    int finalI = i;
                    deviceReadResult.whenDone(handler -> {
                        System.out.println(" future done - loop j: "+ finalJ + " loop i: " + finalI);
                        handler.whenComplete((dev, ex1) -> System.out.println(" future handler done loop i:" + finalI));
                    });
                }
            }

        } catch (ConnectionException ex) {
            System.out.println("Connection is not connected.  Cannot access the server.");
        }

    }


    private void testLookUpDeviceWhenComplete() {

        try {
            ALCAccess access = BACnetServerFactory.getHostServer().getClientAccess();


            System.out.println("Lookup Device by Mac 0:192.168.5.117");

            // Looks up a device by instance 0 at a fixed MAC and continues in
            // whenLookupDeviceComplete once the lookup finishes.
            ReadResult<BACnetDevice> deviceReadResult3 = access.lookupDevice(0, MACAddressFactory.createIPv4Address("192.168.5.117:47808"));
            if ( deviceReadResult3 != null )  deviceReadResult3.whenComplete(this::whenLookupDeviceComplete);

        } catch (ConnectionException ex) {
            System.out.println("Connection is not connected.  Cannot access the server.");
        }

    }


    /**
     * Runs on whichever thread completes the lookup, which is why the thread is printed. It blocks
     * that thread for up to 30 seconds on a description read, and a timeout prints the thread
     * again. On failure deviceBinding is null and only the throwable is printed.
     */
    private void whenLookupDeviceComplete(BACnetDevice deviceBinding, Throwable throwable) {
        System.out.println("In whenLookupDeviceComplete: "+Thread.currentThread());
        if (deviceBinding != null) {
            System.out.println("Binding device:" + deviceBinding.getDeviceIdentifier().getInstance());

            BACnetString description = null;
            BACnetObjectIdentifier id = deviceBinding.getDeviceIdentifier();
            try {
                description = deviceBinding.readProperty(id, CommonPropertyDefinitions.description).get(30, TimeUnit.SECONDS);
            } catch (InterruptedException | BACnetException e) {
                e.printStackTrace();
            }
            catch (TimeoutException e) {
                System.out.println("Got Timeout: " + Thread.currentThread());
                e.printStackTrace(System.out);
            }
            System.out.println("About to print description: "+Thread.currentThread());
            System.out.println("Description: " + description);
        }
        else {
            System.out.println("An exception occurred attempting to bind to device." + throwable);
        }
    }


    public void testPropertyList(BACnetAccess access){
        // Starts every result with a default so the summary at the end prints even after a
        // failure. The empty strings and -1 show which values were never reached.
        String nameValue="";
        String firmwareRevision="";
        String propertyListAll="";
        String propertyList1="";
        int propertyListSize_rpm = -1;
        String errorMessage="";

        try {
            BACnetAccess bacnet=access;

            BACnetDevice device = bacnet.lookupDevice(1234).get();

            BACnetObjectIdentifier objId = new BACnetObjectIdentifier(device.getDeviceIdentifier().getObjectId());

            // One ReadPropertyMultiple request fetches the name, firmware revision and property
            // list; the values are then taken from the combined result by object and definition.
            ReadPropertiesResult resultAll = device.readProperties(objId, CommonPropertyDefinitions.objectName, DeviceObjectDefinition.firmwareRevision, CommonPropertyDefinitions.propertyList).get();
            nameValue = resultAll.getValue(objId, CommonPropertyDefinitions.objectName).getValue();
            firmwareRevision = resultAll.getValue(objId, DeviceObjectDefinition.firmwareRevision).getValue();
            propertyListAll = resultAll.getValue(objId, CommonPropertyDefinitions.propertyList).toString();

            BACnetPropertyIdentifier resultProperty = resultAll.getValue(objId, CommonPropertyDefinitions.propertyList).get(0);

            // A property number larger than the count of known identifiers has no enum entry. The
            // code then builds an anonymous PropertyIdentifier named UNKNOWN: followed by the
            // number; for example 999 prints UNKNOWN:999.
            if (resultProperty.getIdentifierNumber() > BACnetPropertyIdentifiers.values().length) {
                PropertyIdentifier property = new PropertyIdentifier() {
                    @Override
                    public int getId() {
                        return resultProperty.getIdentifierNumber();
                    }

                    @Override
                    public @NotNull String getName() {
                        return "UNKNOWN:" + getId();
                    }
                };
                propertyList1 = property.getName();
            }
            else {
                propertyList1 = resultProperty.getIdentifier().getName();
            }
            propertyListSize_rpm = resultAll.getValue(objId, CommonPropertyDefinitions.propertyList).size();

        } catch (Exception e) {
            // The stack trace is captured as a string instead of printed, so it appears in the
            // summary after the results.
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            errorMessage = sw.toString();
        }

        System.out.println("Results: ");

        System.out.println("Object_Name = " + nameValue);
        System.out.println("FirmwareRevision = " + firmwareRevision);
        System.out.println("PropertyListAll = " + propertyListAll);
        System.out.println("PropertyList[1] = " + propertyList1);
        System.out.println("PropertyList.size() = " + propertyListSize_rpm);

        System.out.println("ErrorMessage = " + errorMessage);
    }


    public void testReadArrayPropertyOutOfVTS(BACnetServer server)  {
        int network = 888;
        int toDeviceInstance = 55;
        String toDeviceAddress = "203.0.113.80";

        // Three independent reads of proprietary property 999 on object type 99, instance 1: as a
        // scalar, as array element 2, and as a whole array. Each read has its own try block, so
        // one failure does not stop the next.
        System.out.println("testReadArrayPropertyOutOfVTS: Network: "+network + " toInstance: " + toDeviceInstance + " toAddress: " + toDeviceAddress);

        try {
            MACAddress macAddress = MACAddressFactory.createIPv4Address(toDeviceAddress);
            BACnetObjectIdentifier bobjid = new BACnetObjectIdentifier((short) 8, toDeviceInstance);
            BACnetDevice bdevice = server.getClientAccess().createDevice(bobjid.getObjectId(), network, macAddress);


            PropertyDefinition<BACnetUnsigned> proprietary999 = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.unsigned, new PropertyIdentifier() {
                @Override
                public int getId() { return 999;}

                @Override
                public @NotNull String getName() {return "proprietary_999"; }});

            BACnetObjectIdentifier proprietaryObject99 = new BACnetObjectIdentifier((short)99, 1);

            ReadResult<BACnetUnsigned> resultDescription = bdevice.readProperty(proprietaryObject99, proprietary999);
            System.out.println("Result proprietary 999: " + resultDescription.get().asInt() );

        } catch (Exception e) {
            e.printStackTrace();
        }


        try {
            MACAddress macAddress = MACAddressFactory.createIPv4Address(toDeviceAddress);
            BACnetObjectIdentifier bobjid = new BACnetObjectIdentifier((short) 8, toDeviceInstance);
            BACnetDevice bdevice = server.getClientAccess().createDevice(bobjid.getObjectId(), network, macAddress);

            ArrayPropertyDefinition<BACnetUnsigned> proprietary999 = BACnetPropertyTypes.createArrayDefinition(BACnetPropertyTypes.unsigned, new PropertyIdentifier() {
                @Override
                public int getId() { return 999;}

                @Override
                public @NotNull String getName() {return "proprietary_999"; }});

            BACnetObjectIdentifier proprietaryObject99 = new BACnetObjectIdentifier((short)99, 1);

            // element(2) asks for the second array entry only.
            ReadResult<BACnetUnsigned> resultDescription = bdevice.readProperty(proprietaryObject99, proprietary999.element(2));
            System.out.println("Result proprietary 999 - element 2: " + resultDescription.get().asInt() );

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            MACAddress macAddress = MACAddressFactory.createIPv4Address(toDeviceAddress);
            BACnetObjectIdentifier bobjid = new BACnetObjectIdentifier((short) 8, toDeviceInstance);
            BACnetDevice bdevice = server.getClientAccess().createDevice(bobjid.getObjectId(), network, macAddress);

            ArrayPropertyDefinition<BACnetUnsigned> proprietary999 = BACnetPropertyTypes.createArrayDefinition(BACnetPropertyTypes.unsigned, new PropertyIdentifier() {
                @Override
                public int getId() { return 999;}

                @Override
                public @NotNull String getName() {return "proprietary_999"; }});

            BACnetObjectIdentifier proprietaryObject99 = new BACnetObjectIdentifier((short)99, 1);

            ReadResult<BACnetArray<BACnetUnsigned>> resultDescription = bdevice.readProperty(proprietaryObject99, proprietary999);
            System.out.println("Result proprietary 999 - all: " + resultDescription.get().toString() );

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    public void testReadOneProperty(BACnetServer server, int network, int toDeviceInstance, String toDeviceAddress)  {
        // Binds the target device on the given network at the given MAC, then reads the
        // description of its device object.
        try {
            System.out.println("testReadOneProperty: Network="+network + " toInstance: " + toDeviceInstance + " toAddress: " + toDeviceAddress);

            MACAddress macAddress = MACAddressFactory.createIPv4Address(toDeviceAddress);
            BACnetObjectIdentifier bobjid = new BACnetObjectIdentifier((short) 8, toDeviceInstance);
            BACnetDevice bdevice = server.getClientAccess().createDevice(bobjid.getObjectId(), network, macAddress);

            ReadResult<BACnetString> resultDescription = bdevice.readProperty(bobjid, CommonPropertyDefinitions.description);
            System.out.println("Result description: " + resultDescription.get().getValue() );

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prints the whole stateText array. Any failure prints only its message, so a sequence of
     * writes can continue after a failed read.
     */
    private void readStateTextAll(BACnetDevice bdevice, BACnetObjectIdentifier bobjid) {
        ReadResult<BACnetArray<BACnetString>> readAllResult = null;
        try {
            readAllResult = bdevice.readProperty(bobjid, stateText);
            System.out.println("RP: StateText all: " + readAllResult.get().toString());
        } catch (Exception e) {System.out.println("Error: " + e.getMessage());}
    }

    private void readSpecialArrayAll(BACnetDevice bdevice, BACnetObjectIdentifier bobjid) {
        ReadResult<BACnetArray<BACnetString>> readAllResult = null;
        try {
            readAllResult = bdevice.readProperty(bobjid, specialArray);
            System.out.println("RP: specialArray all: " + readAllResult.get().toString());
        } catch (Exception e) {System.out.println("Error: " + e.getMessage());}
    }


    /**
     * Reads properties with ReadPropertyMultiple and writes them with WritePropertyMultiple.
     */
    public void testGetAndSetMethodsUsingWPM(BACnetServer server, BinaryValueTestObject bv2) {
        // Reads present value and description together, then writes both in one
        // WritePropertyMultiple request. setFoo on BinaryValueTestObject always throws, so the
        // description entry is expected to fail, and only the present-value entry is checked.
        try{
            ReadResult<BACnetDevice> device = server.getClientAccess().lookupDevice(123);
            BACnetDevice bdevice = device.get();

            BACnetObjectIdentifier bobjid = bv2.getProperties().getObjectIdentifier();

            ReadResult<ReadPropertiesResult> rpmAllResult = bdevice.readProperties(bobjid, BinaryPropertyDefinitions.presentValue, BinaryPropertyDefinitions.description);
            System.out.println("RPM: " + rpmAllResult.get().getValue(bobjid, BinaryPropertyDefinitions.presentValue));
            System.out.println("RPM: " + rpmAllResult.get().getValue(bobjid, BinaryPropertyDefinitions.description));

            PropertiesSpecFactory factory = new PropertiesSpecFactory();
            // Present value is written at priority 5, and the same priority(5) definition is used
            // when checking and reading back that entry.
            PropertiesSpec spec = factory.forObject(bobjid)
                    .propertyAndValue(BinaryPropertyDefinitions.presentValue.priority(5), new BACnetBinaryPV(1))
                    .propertyAndValue(BinaryPropertyDefinitions.description, new BACnetString("new description"))
                    .create();
            PropertiesValues values = factory.createValues();

            System.out.println("Now running WPM tests...");

            WriteResult<WritePropertiesResult> writePropertiesResult = bdevice.writeProperties(spec, values);
            WritePropertiesResult wpr = writePropertiesResult.check();
            wpr.check(bobjid, BinaryPropertyDefinitions.presentValue.priority(5));
            wpr.getPropertiesValues().getValue(bobjid, BinaryPropertyDefinitions.presentValue.priority(5));

        } catch (BACnetException | ConnectionException | InterruptedException e) {
            e.printStackTrace();
        }

    }




    public void testGetAndSetMethods2(BACnetServer server, BinaryValueTestObject bv2) {
        // Runs the same element and size sequence as testGetAndSetMethods, but on specialArray.
        // Its server side has only whole-array get and set lambdas, so element and size writes go
        // through the library's handling of those lambdas.
        try{
            ReadResult<BACnetDevice> device = server.getClientAccess().lookupDevice(123);
            BACnetDevice bdevice = device.get();

            BACnetObjectIdentifier bobjid = bv2.getProperties().getObjectIdentifier();

            System.out.println("Running read specialArray tests...");

            readSpecialArrayAll(bdevice, bobjid);

            ReadResult<BACnetString> readResult = bdevice.readProperty(bobjid, specialArray.element(1));

            System.out.println("RP: specialArray element[1]: " + readResult.get().getValue());
            ReadResult<ReadPropertiesResult> rpmAllResult = bdevice.readProperties(bobjid, specialArray);
            System.out.println("RPM: specialArray all: " + rpmAllResult.get().getValue(bobjid, specialArray));
            System.out.println("RPM: specialArray all old way: [1]: " + rpmAllResult.get().getValue(bobjid, specialArray).get(0));


            PropertiesSpecFactory factory = new PropertiesSpecFactory();
            PropertiesSpec spec = factory.forObject(bobjid)
                    .property(specialArray.element(1), specialArray.element(3))
                    .create();

            ReadResult<ReadPropertiesResult> rpmResult = bdevice.readProperties(spec);

            System.out.println("RPM: specialArray[1]: " + rpmResult.get().getValue(bobjid, specialArray.element(1)));
            System.out.println("RPM: specialArray[3]: " + rpmResult.get().getValue(bobjid, specialArray.element(3)));


            System.out.println("Now running write specialArray tests...");

            WriteResult<BACnetString> writeResult = bdevice.writeProperty(bobjid, specialArray.element(6), new BACnetString("6 six"));
            writeResult.check();
            readSpecialArrayAll(bdevice, bobjid);

            WriteResult<BACnetString> writeResult3 = bdevice.writeProperty(bobjid, specialArray.element(3), new BACnetString("3 three"));
            writeResult3.check();
            readSpecialArrayAll(bdevice, bobjid);

            WriteResult<BACnetString> writeResult33 = bdevice.writeProperty(bobjid, specialArray.element(9), new BACnetString("9 nine"));
            writeResult33.check();
            readSpecialArrayAll(bdevice, bobjid);

            WriteResult<BACnetUnsigned> writeResult2 = bdevice.writeProperty(bobjid, specialArray.size(), new BACnetUnsigned(13));
            writeResult2.check();
            readSpecialArrayAll(bdevice, bobjid);

            WriteResult<BACnetUnsigned> writeResult4 = bdevice.writeProperty(bobjid, specialArray.size(), new BACnetUnsigned(3));
            writeResult4.check();
            readSpecialArrayAll(bdevice, bobjid);

            WriteResult<BACnetUnsigned> writeResult5 = bdevice.writeProperty(bobjid, specialArray.size(), new BACnetUnsigned(0));
            writeResult5.check();
            readSpecialArrayAll(bdevice, bobjid);

            WriteResult<BACnetArray<BACnetString>> writeResult6 = bdevice.writeProperty(bobjid, specialArray, new BACnetArray<BACnetString>(BinaryValueTestObject.specialArrayValueDefault));
            writeResult6.check();
            readSpecialArrayAll(bdevice, bobjid);


        } catch (BACnetException | ConnectionException | InterruptedException e) {
            e.printStackTrace();
        }

    }


    public void testObjectDeviceDiscoverer(BACnetServer server) throws ConnectionException {
        // Starts an asynchronous search for devices holding an object named zone_temp. Matches
        // arrive in the handler, and the method returns at once without stopping the discoverer.
        System.out.println("Start discovery by object-name");
        String objectName = "zone_temp";
        List<BACnetObjectIdentifier> devicesIdsFound = new ArrayList<>();

        ObjectDeviceDiscoverer discoverer = server.getClientAccess().createObjectDeviceDiscoverer();
        discoverer.start(objectName, new ObjectDeviceDiscoveryHandler() {
            @Override
            public void objectDeviceDiscovered(BACnetObjectIdentifier deviceIdentifier) {
                devicesIdsFound.add(deviceIdentifier);
                System.out.println("Device found for "+objectName+": " + deviceIdentifier);
            }
        });

    }

    public void testObjectDeviceDiscoverer1(BACnetServer server) throws ConnectionException, InterruptedException {
        // Blocking form of the search: it waits 1000 ms and returns every device identifier found.
        System.out.println("Start discovery by object-name 'zone_temp'");
        String objectName = "zone_temp";
        List<BACnetObjectIdentifier> deviceIdsFound = new ArrayList<>();

        ObjectDeviceDiscoverer discoverer = server.getClientAccess().createObjectDeviceDiscoverer();
        deviceIdsFound = discoverer.search(objectName, 1000, TimeUnit.MILLISECONDS);

        System.out.println("Devices found: " + deviceIdsFound);
    }

    public void testObjectDeviceDiscoverer2(BACnetServer server) throws ConnectionException, DuplicateObjectException {
        // Adds the local zone_temp object first, so this device can itself be among the candidates
        // in the three-second nearest-device search.
        addAVObject(server);
        System.out.println("Start nearest discovery by object-name 'zone_temp'");
        String objectName = "zone_temp";

        ObjectDeviceDiscoverer discoverer = server.getClientAccess().createObjectDeviceDiscoverer();
        Optional<BACnetDevice> nearestDevice = discoverer.getNearestDevice(objectName, 3, TimeUnit.SECONDS);
        nearestDevice.ifPresent(nd -> System.out.println("Nearest by name = " + nd));
    }

    public void testObjectDeviceDiscoverer3(BACnetServer server) throws ConnectionException {
        // Same asynchronous search as testObjectDeviceDiscoverer, keyed by the packed identifier
        // of analog value 1 instead of a name.
        System.out.println("Start discovery by object-identifier av:1");
        BACnetObjectIdentifier boid = new BACnetObjectIdentifier(BACnetObjectTypes.analogValue, 1);
        int objid = boid.getObjectId();
        List<BACnetObjectIdentifier> devicesIdsFound = new ArrayList<>();

        ObjectDeviceDiscoverer discoverer = server.getClientAccess().createObjectDeviceDiscoverer();
        discoverer.start(objid, new ObjectDeviceDiscoveryHandler() {
            @Override
            public void objectDeviceDiscovered(BACnetObjectIdentifier deviceIdentifier) {
                devicesIdsFound.add(deviceIdentifier);
                System.out.println("Device found for "+boid+": " + deviceIdentifier);
            }
        });

    }

    public void testObjectDeviceDiscoverer4(BACnetServer server) throws ConnectionException {
        // Two blocking nearest-device searches of three seconds each, first for analog value 1 and
        // then for analog value 2, on the same discoverer.
        System.out.println("Start nearest discovery by object-identifier AV:1");
        BACnetObjectIdentifier boid = new BACnetObjectIdentifier(BACnetObjectTypes.analogValue, 1);
        int objid = boid.getObjectId();

        ObjectDeviceDiscoverer discoverer = server.getClientAccess().createObjectDeviceDiscoverer();
        Optional<BACnetDevice> result = discoverer.getNearestDevice(objid, 3, TimeUnit.SECONDS);
        if (result.isPresent())
            System.out.println("Nearest by id = " + result.get());
        else System.out.println("None found by id.");

        boid = new BACnetObjectIdentifier(BACnetObjectTypes.analogValue, 2);
        System.out.println("Start nearest discovery by object-identifier AV:2");
        Optional<BACnetDevice> result2 = discoverer.getNearestDevice(boid.getObjectId(), 3, TimeUnit.SECONDS);
        if (result2.isPresent())
            System.out.println("Nearest by id = " + result2.get());
        else System.out.println("None found by id2.");

    }


    private List<Thread> testClientWritesExecute(int threads, BACnetServer server, DeviceObject deviceObject) throws Exception {
        // Each pass waits for a lookup of device 123 before starting its thread. Threads are
        // daemons, so they do not keep the JVM alive.
        List<Thread> threadlist = new ArrayList<>(threads);
        for(int i=0; i<threads; i++) {
            ReadResult<BACnetDevice> device = server.getClientAccess().lookupDevice(123);
            BACnetDevice bdevice = device.get();


            ClientWrites rt = new ClientWrites(i, server, deviceObject);
            threadlist.add(rt);
            rt.setDaemon(true);
            rt.start();
        }

        return threadlist;
    }

    /**
     * Worker thread that renames the device locally, waits, writes a new name over the network,
     * and then prints both the listener-updated field and the name held by the properties.
     */
    private static class ClientWrites extends Thread {
        private final int id;
        private final BACnetServer server;
        private final DeviceObject deviceObject;

        public ClientWrites(int id, BACnetServer server, DeviceObject deviceObject) {
            this.id = id;
            this.server = server;
            this.deviceObject = deviceObject;
        }

        @Override
        public void run() {
           testGetAndSetMethods_nameDevice(server, deviceObject, id);
        }

        public void testGetAndSetMethods_nameDevice(BACnetServer server, DeviceObject deviceObject, int id) {
            try{
                ReadResult<BACnetDevice> device = server.getClientAccess().lookupDevice(123);
                BACnetDevice bdevice = device.get();

                System.out.println("Client "+ id + "Before set name");
                // First set within the app.
                deviceObject.getProperties().setObjectName(new BACnetString("DeviceName_123_new" + id));

                // Write within client
                System.out.println("Client "+ id + "Before write name");

                // The five-second pause between the local rename and the remote write lets the
                // threads' two steps interleave.
                synchronized (this) {
                    try {
                        this.wait(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                BACnetObjectIdentifier bobjid = bdevice.getDeviceIdentifier();
                WriteResult<BACnetString> writeResult3 = bdevice.writeProperty(bobjid, CommonPropertyDefinitions.objectName, new BACnetString("DeviceName_123_chg" + id));
                writeResult3.check();
                System.out.println("Client "+ id + " Done ");

                // Now read in app.
                System.out.println("New Name: " + ((MyDeviceObject)deviceObject).objectName);
                System.out.println("New Name Internal: " + deviceObject.getProperties().getObjectName());
            } catch (BACnetException | ConnectionException | InterruptedException e) {
                System.out.println("Client "+ id + " Failure");
                e.printStackTrace();
            }

        }
    }



    public void testGetAndSetMethods_nameLength(BACnetServer server, BinaryValueTestObject bv2, BinaryValueTestObject bv3) {
        // Checks name limits against validateName's 5 × instance rule. BV2's limit is under 10 and
        // "BV5_test9" has 9 characters; BV3's limit is under 15 and both "BVS_name_12345" and
        // "Name_Size_14_1" have 14.
        try{
            ReadResult<BACnetDevice> device = server.getClientAccess().lookupDevice(123);
            BACnetDevice bdevice = device.get();

            bv2.getProperties().setObjectName(new BACnetString("BV5_test9"));
            bv3.getProperties().setObjectName(new BACnetString("BVS_name_12345"));

            System.out.println("Now running write object-name tests...");

            BACnetObjectIdentifier bobjid3 = bv3.getProperties().getObjectIdentifier();

            WriteResult<BACnetString> writeResult3 = bdevice.writeProperty(bobjid3, CommonPropertyDefinitions.objectName, new BACnetString("Name_Size_14_1"));
            writeResult3.check();

        } catch (BACnetException | ConnectionException | InterruptedException e) {
            e.printStackTrace();
        }
    }


    public void testGetAndSetMethods(BACnetServer server, BinaryValueTestObject bv2) {
        try{
            // The profile is changed locally first, so the remote read checks that the served
            // getter returns the new value.
            bv2.setProfile(new BACnetString("new profile value"));

            ReadResult<BACnetDevice> device = server.getClientAccess().lookupDevice(123);
            BACnetDevice bdevice = device.get();

            BACnetObjectIdentifier bobjid = bv2.getProperties().getObjectIdentifier();
            ReadResult<BACnetString> resultProfile = bdevice.readProperty(bobjid, CommonPropertyDefinitions.profileName);
            System.out.println("Result profile: " + resultProfile.get().getValue());


            System.out.println("Running read stateText tests...");

            readStateTextAll(bdevice, bobjid);

            ReadResult<BACnetString> readResult = bdevice.readProperty(bobjid, stateText.element(1));

            System.out.println("RP: stateText element[1]: " + readResult.get().getValue());
            ReadResult<ReadPropertiesResult> rpmAllResult = bdevice.readProperties(bobjid, stateText);
            System.out.println("RPM: StateText all: " + rpmAllResult.get().getValue(bobjid, stateText));
            System.out.println("RPM: StateText all old way: [1]: " + rpmAllResult.get().getValue(bobjid, stateText).get(0));


            PropertiesSpecFactory factory = new PropertiesSpecFactory();
            PropertiesSpec spec = factory.forObject(bobjid)
                    .property(stateText.element(1), stateText.element(3))
                    .create();

            ReadResult<ReadPropertiesResult> rpmResult = bdevice.readProperties(spec);

            System.out.println("RPM: StateText[1]: " + rpmResult.get().getValue(bobjid, stateText.element(1)));
            System.out.println("RPM: StateText[3]: " + rpmResult.get().getValue(bobjid, stateText.element(3)));


            // Starting from the five defaults: element 6 makes size 6, and element 3 is replaced.
            // Element 9 pads positions 7 and 8 to reach size 9, size 13 pads to 13, size 3
            // truncates, and size 0 empties the array. The final whole-array write restores the
            // five defaults, and readStateTextAll prints each step.
            System.out.println("Now running write stateText tests...");

            WriteResult<BACnetString> writeResult = bdevice.writeProperty(bobjid, stateText.element(6), new BACnetString("6 six"));
            writeResult.check();
            readStateTextAll(bdevice, bobjid);

            WriteResult<BACnetString> writeResult3 = bdevice.writeProperty(bobjid, stateText.element(3), new BACnetString("3 three"));
            writeResult3.check();
            readStateTextAll(bdevice, bobjid);

            WriteResult<BACnetString> writeResult33 = bdevice.writeProperty(bobjid, stateText.element(9), new BACnetString("9 nine"));
            writeResult33.check();
            readStateTextAll(bdevice, bobjid);

            WriteResult<BACnetUnsigned> writeResult2 = bdevice.writeProperty(bobjid, stateText.size(), new BACnetUnsigned(13));
            writeResult2.check();
            readStateTextAll(bdevice, bobjid);

            WriteResult<BACnetUnsigned> writeResult4 = bdevice.writeProperty(bobjid, stateText.size(), new BACnetUnsigned(3));
            writeResult4.check();
            readStateTextAll(bdevice, bobjid);

            WriteResult<BACnetUnsigned> writeResult5 = bdevice.writeProperty(bobjid, stateText.size(), new BACnetUnsigned(0));
            writeResult5.check();
            readStateTextAll(bdevice, bobjid);

            WriteResult<BACnetArray<BACnetString>> writeResult6 = bdevice.writeProperty(bobjid, stateText, new BACnetArray<BACnetString>(BinaryValueTestObject.stateTextDefault));
            writeResult6.check();
            readStateTextAll(bdevice, bobjid);


        } catch (BACnetException | ConnectionException | InterruptedException e) {
            e.printStackTrace();
        }
    }



    public void testGetAndSetMethods_device(BACnetServer server) {
        try{
            ReadResult<BACnetDevice> device = server.getClientAccess().lookupDevice(123);
            BACnetDevice bdevice = device.get();


            // The write reaches MyDeviceObject.setApduTimeout, so the read that follows returns
            // 1000.
            WriteResult<BACnetUnsigned> result = bdevice.writeProperty(bdevice.getDeviceIdentifier(), DeviceObjectDefinition.apduTimeout, new BACnetUnsigned(1000));
            result.check();

            BACnetUnsigned value = bdevice.readProperty(bdevice.getDeviceIdentifier(), DeviceObjectDefinition.apduTimeout).get();
            System.out.println("APDU Timeout " + value.asInt());

            BACnetBitString servicesSupported = bdevice.readProperty(bdevice.getDeviceIdentifier(), DeviceObjectDefinition.protocolServiceSupported).get();
            BACnetBitString objectsSupported = bdevice.readProperty(bdevice.getDeviceIdentifier(), DeviceObjectDefinition.protocolObjectTypesSupported).get();
            System.out.println("ServicesSupported: " + servicesSupported.asBinaryString());
            System.out.println("ObjectsSupported: " + objectsSupported.asBinaryString());

            // Test arrays
            BACnetArray<BACnetObjectIdentifier> objlist = bdevice.readProperty(bdevice.getDeviceIdentifier(), DeviceObjectDefinition.objectList).get();
            // The object list is read three ways: as a whole, as element 1, and as its size
            // through size(). The size is printed under the label element 0, which is the slot a
            // BACnet array uses for its size.
            System.out.println(objlist);

            ArrayPropertyDefinition<BACnetObjectIdentifier> objectListArray = BACnetPropertyTypes.createArrayDefinition(BACnetPropertyTypes.objectIdentifier, BACnetPropertyIdentifiers.objectList);
            BACnetObjectIdentifier entry1 = bdevice.readProperty(bdevice.getDeviceIdentifier(), objectListArray.element(1)).get();
            System.out.println("Object List[1] = " + entry1);

            BACnetUnsigned objListSize = bdevice.readProperty(bdevice.getDeviceIdentifier(), objectListArray.size()).get();
            System.out.println("Object List[0] = " + objListSize);


        } catch (BACnetException | ConnectionException | InterruptedException e) {
            e.printStackTrace();
        }
    }


    public void testLookUpObjects(BACnetServer server, BinaryValueTestObject bv2, FileObjectWithWaitInFileSize file1) {
        // Java asserts run only with -ea, so without it both checks are skipped. getObject by name
        // returns the caller's type, while getExpectedObject needs a cast.
        Optional<BinaryValueTestObject> lookupBv2 = server.getObject("BV2");
        assert(lookupBv2.isPresent() && bv2 == lookupBv2.get());

        FileObjectWithWaitInFileSize lookupFile1 = (FileObjectWithWaitInFileSize) server.getExpectedObject("File1");
        assert(file1 == lookupFile1);
    }


    /**
     * Reads the object name of a device through a standard read-property initiator.
     */
    public void testInvokeMechanismReadProperty(BACnetServer server, int toDeviceInstance) {
        try {
            // Builds a standard read-property initiator for the device's name and invokes it on
            // the looked-up device, instead of calling readProperty.
            BACnetObjectIdentifier sendToObject = new BACnetObjectIdentifier(BACnetObjectTypes.device, toDeviceInstance);
            BACnetConfirmedServiceInitiator<BACnetString> readDeviceName = StandardBACnetServiceInitiators
                    .readProperty(sendToObject, CommonPropertyDefinitions.objectName);
            BACnetDevice sendToDevice2 = server.getClientAccess().lookupDevice(toDeviceInstance).get();
            ReadResult<BACnetString> deviceName = sendToDevice2.invoke(readDeviceName);
            System.out.println("Device name: " + deviceName.get() );

        } catch (Exception e) {
            System.out.println("Failed to read Device name: " + e.getCause().getMessage());
        }
    }


    /**
     * Sends an unconfirmed and a confirmed event notification to a device.
     */
    public void testUnconfirmedEventNotificationIntitiate(BACnetDevice sendToDevice){
        try{
            // Sends the unconfirmed initiator first, then the confirmed one with a 2-second wait
            // for its reply.
            UnconfirmedeventNotificationInitiate uneni = new UnconfirmedeventNotificationInitiate();
            ReadResult<Void> resulteni = sendToDevice.invoke(uneni);
            System.out.println("Unconfirmed Successfully: " + resulteni.get() );

            eventNotificationInitiate eni = new eventNotificationInitiate();
            ReadResult<Void> resulteni2 = sendToDevice.invoke(eni);
            System.out.println("Confirmed Successfully: " + resulteni2.get(2, TimeUnit.SECONDS));

        }  catch (Exception e) {
            System.out.println("Subscribe COV failed with: " + e.getCause().getMessage());
        }
    }

    public void testExceptionsFromWhenComplete() throws ConnectionException {
        // Binds device 123 on network 888 at a fixed MAC and reads two properties, then sorts any
        // failure in the callback by exception type.
        ALCAccess access = BACnetServerFactory.getHostServer().getClientAccess();

        BACnetObjectIdentifier objid = new BACnetObjectIdentifier((short) 8, 123);
        BACnetDevice device = access.createDevice(objid.getObjectId(), 888, MACAddressFactory.createIPv4Address("203.0.113.103"));
        ReadResult<ReadPropertiesResult> result = device.readProperties(objid, CommonPropertyDefinitions.description, CommonPropertyDefinitions.objectIdentifier);
        result.whenComplete(new BiConsumer<ReadPropertiesResult, Throwable>() {
            @Override
            public void accept(ReadPropertiesResult readPropertiesResult, Throwable throwable) {
                if (throwable != null) {
                    // NoDeviceCommunicationException is tested before BACnetException, so it is
                    // reported on its own even if it is also a BACnetException.
                    if(throwable instanceof NoDeviceCommunicationException) {
                        System.out.println("No Communication: " + throwable.getMessage());
                    }
                    else if(throwable instanceof BACnetException) {
                        System.out.println("ErrorCode: " + ((BACnetException) throwable).getErrorCode());
                        System.out.println("Exception is: " + throwable.getMessage());
                    }
                    else {
                        System.out.println("Missed translation: " + throwable.getMessage());
                    }
                }
                else {
                    System.out.println("ReadPropertiesResult -- " + readPropertiesResult.toString());
                }
            }});
    }

    private void testStandardBuiltInInitiatorForPrivateTransferCPT6Test(BACnetDevice sendToDevice) {

        try {
            // Sends transfer 6 carrying the target device's own identifier and blocks without a
            // timeout for the decoded string.
            BACnetDevice me = sendToDevice;
            BACnetConfirmedServiceInitiator<BACnetString> pt6 = StandardBACnetServiceInitiators
                    .privateTransfer(new PT6Initiator(sendToDevice.getDeviceIdentifier()));
            ReadResult<BACnetString> pt6result = me.invoke(pt6);
            System.out.println("(StandardVersion) PT6 Result: " + pt6result.get());
        }
        catch(Exception e) {
            System.out.println("(StandardVersion) Private Transfer example failed.");
            e.printStackTrace();
        }
    }



    // Standard and custom private transfer initiators.
    private void testStandardBuiltInInitiatorForPrivateTransfers(BACnetDevice sendToDevice) {
        try {
            BACnetDevice me = sendToDevice;
            // One PT30Initiator instance is invoked three times. Its parseResponse stores each
            // reply as the next startValue, so the second and third requests send the earlier
            // answers.
            BACnetConfirmedServiceInitiator<BACnetString> pt30 = StandardBACnetServiceInitiators
                    .privateTransfer(new PT30Initiator(12));
            ReadResult<BACnetString> pt30result = me.invoke(pt30);
            System.out.println("(StandardVersion) PT30 Result: " + pt30result.get());
            ReadResult<BACnetString> pt30result2 = me.invoke(pt30);
            System.out.println("(StandardVersion) PT30 Result: " + pt30result2.get());
            ReadResult<BACnetString> pt30result3 = me.invoke(pt30);
            System.out.println("(StandardVersion) PT30 Result: " + pt30result3.get());

        }
        catch(Exception e) {
            System.out.println("(StandardVersion) Private Transfer example failed.");
            e.printStackTrace();
        }

        try {
            BACnetDevice me = sendToDevice;
            // Sends the same transfer 30 through the hand-built envelope, with vendor 24 and a
            // starting value of 25.
            BACnetConfirmedServiceInitiator<BACnetString> pt30 = new MyPrivateTransferServiceInitiator(new PT30Initiator(25));
            ReadResult<BACnetString> pt30result = me.invoke(pt30);
            System.out.println("(MyVersion) PT30 Result: " + pt30result.get());

        }
        catch(Exception e) {
            System.out.println("(MyVersion) Private Transfer example failed.");
            e.printStackTrace();
        }
    }

    private void clearBindings() {
        // Drops the client's device bindings, so testSendWhoHas can check that a binding comes
        // back from its who-has alone.
        server.diagnosticInfo().clearBindings();
    }

    /**
     * Creates a who-has initiator that searches by object name.
     * @param name the object name to search for
     * @return the initiator
     */
    private BACnetUnconfirmedServiceInitiator whoHas(String name){
        // Service number 7 carrying only the object-name filter in context 3; no instance range is
        // encoded.
        BACnetUnconfirmedServiceInitiator initiator = new BACnetUnconfirmedServiceInitiator() {
            @Override
            public int getServiceNumber() {
                return 7;
            }

            @Override
            public void invoke(@NotNull ServiceEncoder request) throws BACnetException {
                // filter by object name
                request.forContext(3).string(new BACnetString(name));
            }
        };
        return initiator;
    }

    /**
     * Sends a who-has and checks whether the device got bound.
     * @param server the server to send from
     */
    public void testSendWhoHas(BACnetServer server){
        // Clears bindings, broadcasts a who-has for device481645, and waits up to a second for the
        // send. It then sleeps two more seconds before checking whether a binding for instance
        // 481645 now exists.
        System.out.println("Clear Bindings");
        clearBindings();

        System.out.println("Send whoHas device1234");
        ReadResult<Void> test = server.invokeGlobalBroadcast(whoHas("device481645"));
        try {
            test.get(1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (BACnetException e) {
            e.printStackTrace();
        } catch (TimeoutException e) {
            e.printStackTrace();
        }
        wait(2);


        System.out.println("Verify Binding");
        try {
            // A null result from findKnownDevice is reported as not bound.
            BACnetDevice device = server.getClientAccess().findKnownDevice(  new BACnetObjectIdentifier((short) 8, 481645).getObjectId());
            if (device != null) {
                System.out.println("Successfully bound to device481645");
            } else {
                System.out.println("Failed to bind to device481645");
            }
        } catch (ConnectionException e) {
            e.printStackTrace();
        }
      }

    // Send a who-is as unicast, global broadcast and remote broadcast.
    public void testWhoIs(BACnetServer server, BACnetDevice sendToDevice){
       try {
           // The same range request for instances 400000 to 500000 is sent three ways: to the
           // device, as a global broadcast, and as a broadcast on the device's network.
           MySendWhoIs sendWhoIs = new MySendWhoIs();
           sendWhoIs.setRange(400000, 500000);

           System.out.println("Send unicast who-is");
           sendToDevice.invoke(sendWhoIs);

           System.out.println("Send global who-is");
           server.invokeGlobalBroadcast(sendWhoIs);

           System.out.println("Send remote who-is");
           sendToDevice.getNetwork().invokeBroadcast(sendWhoIs);
       }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    public void testNetworkDiscovery(ALCAccess alcAccess) {
        // Blocking network search of two seconds that prints every network number found.
        NetworkDiscoverer networkDiscoverer = alcAccess.createNetworkDiscoverer();
        try {
            List<Integer> networks = networkDiscoverer.search(2, TimeUnit.SECONDS);
            System.out.println("Network: " + networks);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void testDiscovery(ALCAccess alcAccess) {
        // Runs device discovery on network 888 for five seconds with this object as the handler,
        // so discoveredDevice prints each find until stop.
        DeviceDiscoverer deviceDiscoverer = alcAccess.createDeviceDiscoverer();

        deviceDiscoverer.start(888, this);
        System.out.println("Device Discovery started on 888");
        wait(5);
        deviceDiscoverer.stop();
        System.out.println("Device Discovery stopped");
    }

    /**
     * Overloads Object.wait by parameter type: an int argument selects this method, which sleeps
     * without holding or releasing any monitor and ignores interrupts.
     */
    private void wait(int seconds) {
        try {
            Thread.sleep(seconds*1000);
        } catch (InterruptedException e) {
        }
    }


    public void testReadProperties(BACnetDevice device){
        // Reads name, description and effective period of schedule 1 in one request. The date
        // range is decoded but not printed, and an interrupt is ignored.
        BACnetObjectIdentifier objId = new BACnetObjectIdentifier(BACnetObjectTypes.schedule, 1);
        final PropertyDefinition<BACnetDateRange> def2 = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.dateRange, BACnetPropertyIdentifiers.effectivePeriod);
        ReadResult<ReadPropertiesResult> readResult = device.readProperties(objId, CommonPropertyDefinitions.objectName, SchedulePropertyDefinitions.description, def2);
        try {
            BACnetString objName = readResult.get().getValue(objId, SchedulePropertyDefinitions.objectName);
            BACnetString description = readResult.get().getValue(objId, SchedulePropertyDefinitions.description);
            BACnetDateRange dateRange = readResult.get().getValue(objId, def2);
            System.out.println("Schedule ObjectName=" + objName + " Description=" + description);
        } catch (InterruptedException e) {
        } catch (BACnetException e) {
            System.out.println(e.getCause().getMessage());
        }
    }

    public void testReadPropertiesWithArray(BACnetDevice device) {
        // The priority array is typed as an array of any primitive, so its slots decode whether
        // they hold a value or null. Both values are read inside the completion callback.
        BACnetObjectIdentifier objId = new BACnetObjectIdentifier(BACnetObjectTypes.analogOutput, 1);
        final PropertyDefinition<BACnetArray<BACnetAny>> priorityArray = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.arrayOf(BACnetPropertyTypes.anyPrimitive), BACnetPropertyIdentifiers.priorityArray);
        ReadResult<ReadPropertiesResult> readResult = device.readProperties(objId, AnalogPropertyDefinitions.presentValue, priorityArray);
        readResult.whenComplete(new BiConsumer<ReadPropertiesResult, Throwable>() {
            @Override
            public void accept(ReadPropertiesResult readPropertiesResult, Throwable throwable) {
                try {
                    BACnetReal apv = readPropertiesResult.getValue(objId, AnalogPropertyDefinitions.presentValue);
                    BACnetArray apriorityArray = readPropertiesResult.getValue(objId, priorityArray);
                    System.out.println("AO present-value=" + apv + " priority-array=" + apriorityArray);
                } catch (BACnetException e) {
                    System.out.println(e.getCause().getMessage());
                }
            }
        });
    }


    public void testSubscribeCOVOnDevice(BACnetDevice device) {
        // Prints every object and property value each notification carries. A value that fails to
        // decode prints its stack trace and the loop continues.
        COVHandler handler = new COVHandler() {
            @Override
            public void handleNotification(COVNotification notification) {
                System.out.println("Received notification: " + notification);
                notification.getResultObjects().forEach(obj -> notification.getResultProperties(obj).forEach(prop -> {
                    try {
                        System.out.println("*** Value: " + notification.getValue(obj, prop).toString());
                    } catch (BACnetException e1) {
                        e1.printStackTrace();
                    }
                }));
            }
        };

        try {
            if (device != null) {
                ReadResult<Void> result;
                // Subscribes with the any-typed presentValue definition on object type 2, instance
                // 1, and then waits for the subscription request to complete.
                result = device.subscribeCOV(handler, true, 10, TimeUnit.SECONDS, 1, new BACnetObjectIdentifier((short) 2, 1), MappedObjectDefinition.presentValue);

                if (result != null) {
                    result.get();
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (BACnetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Client worker that repeatedly reads the device's description. numberOfRuns 0 means repeat
     * until interrupted; any other value is a fixed count of reads.
     */
    private class clientTester extends Thread {
        String identifier = "";
        int numberOfRuns = 0;
        int delaytime = 500;
        AtomicBoolean done = new AtomicBoolean(false);
        BACnetDevice device;
        public clientTester(String id, int repeat, int delaytime, BACnetDevice device) {
            this.identifier = id;
            this.numberOfRuns = repeat;
            this.delaytime = delaytime;
            this.device = device;
        }

        @Override
        public void run() {
            CJTimer threadRunTime = new CJTimer();
            System.out.println("Start thread " + identifier);
            if (numberOfRuns == 0) {
                while (!done.get())
                    readProperty(identifier, delaytime);
            }
            else {
                for (int i = 0; i < numberOfRuns; i++) {
                    readProperty(identifier, delaytime);
                }
            }
            System.out.println("Stop thread " + identifier);
            // The count printed is the configured numberOfRuns, not the number of reads that
            // completed.
            System.out.println("Thread: " + identifier + " Elapsed: " + threadRunTime.elapsed() + " NumberOfRuns: " +  numberOfRuns);
        }

        private void readProperty(String identifier, int delaytime) {
            // wait releases this thread object's monitor during the delay. An interrupt sets done,
            // which ends the endless mode; in counted mode the remaining runs still execute.
            synchronized (this) {
                try {
                    BACnetString description = device.readProperty(device.getDeviceIdentifier(), CommonPropertyDefinitions.description).get();
                    System.out.println(identifier + " - " + description.toString());
                    if (delaytime != 0)
                        this.wait(delaytime);
                } catch (BACnetException ex) {
                    ex.printStackTrace();
                } catch (InterruptedException e) {
                    System.out.println(identifier + " - was STOPPED");
                    done.set(true);
                }
            }
        }
    }

    private void startClientTester(BACnetDevice deviceBinding, Throwable throwable) {
        System.out.println("In startClientTester: "+Thread.currentThread());
        if (deviceBinding != null) {
            System.out.println("Binding device:" + deviceBinding.getDeviceIdentifier().getInstance());
            // Starts ten testers on the bound device, each doing ten reads with a 50 ms pause.
            for (int i = 0; i< 10; i++) {
                clientTester tester = new clientTester("T" + i + ":"+deviceBinding.getDeviceIdentifier().getObjectIdAsString(), 10, 50, deviceBinding);
                tester.start();
            }
        }
        else {
            System.out.println("An exception occurred attempting to bind to device." + throwable);
        }
    }

    public void testClientThreads() throws ConnectionException {
        // Three lookups (one by MAC on network 888, two by instance), each starting ten client
        // threads once it resolves.
        ALCAccess access = BACnetServerFactory.getHostServer().getClientAccess();

        System.out.println("Lookup Device by Mac 0:203.0.113.41");
        ReadResult<BACnetDevice> deviceReadResult = access.lookupDevice(888, MACAddressFactory.createIPv4Address("203.0.113.41:47808"));
        if ( deviceReadResult != null )  deviceReadResult.whenComplete(this::startClientTester);

        ReadResult<BACnetDevice> deviceReadResult1 = access.lookupDevice(581622);
        if ( deviceReadResult1 != null )  deviceReadResult1.whenComplete(this::startClientTester);

        ReadResult<BACnetDevice> deviceReadResult2 = access.lookupDevice(481633);
        if ( deviceReadResult2 != null )  deviceReadResult2.whenComplete(this::startClientTester);
    }


    /**
     * Statistics factory that keeps every statistic it creates and names them with a dot path from
     * its root.
     */
    private static class MyStatisticsFactory implements IStatisticsFactory {
        IStatisticsFactory parentFactory;
        String name;
        List<MyStatisticsFactory> subFactories = new ArrayList<>();
        List<IStatistic> statistics = new ArrayList<>();

        public MyStatisticsFactory(String name) {
            this.name = name;
        }

        public MyStatisticsFactory(String name, IStatisticsFactory parent) {
            this.parentFactory = parent;
            this.name = name;
        }

        @Override
        public String getName() {
            // A factory with a parent prefixes the parent's name; for example a child named rx
            // under mine reports mine.rx.
            if (parentFactory != null)
                return parentFactory.getName() + "." + name;
            else
                return name;
        }

        @Override
        public IStatisticsFactory createFactory(String name) {
            // Children are built with the one-argument constructor, so a child made here reports
            // only its own name, without the parent's prefix.
            MyStatisticsFactory subFactory = new MyStatisticsFactory(name);
            subFactories.add(subFactory);
            return subFactory;
        }

        @Override
        public IMeterStatistic createMeterStatistic(String name) {
            MyStatistic meter = new MyStatistic(name, this);
            statistics.add(meter);
            return meter;
        }

        @Override
        public ITimerStatistic createTimerStatistic(String name) {
            MyStatistic meter = new MyStatistic(name, this);
            statistics.add(meter);
            return meter;
        }

        @Override
        public ICounterStatistic createCounterStatistic(String name) {
            MyStatistic meter = new MyStatistic(name, this);
            statistics.add(meter);
            return meter;
        }

        @Override
        public IGaugeStatistic createGaugeStatistic(String name, Supplier<Long> getValue) {
            // The supplier is not stored, so the gauge's getValue returns the stored counter
            // value, not the supplier's.
            MyStatistic gauge = new MyStatistic(name, this);
            statistics.add(gauge);
            return gauge;
        }

        @Override
        public void dispose() {
            // Clears the statistics only; sub-factories stay in their list.
            statistics.clear();
        }
    }

    /**
     * One object serves every statistic kind, and all of them share a single value field.
     */
    private static class MyStatistic implements IGaugeStatistic, IMeterStatistic, ITimerStatistic, ICounterStatistic {
        IStatisticsFactory factory;
        String name;
        long value = 0;
        long maxValue = 0;
        CJTimer timer = new CJTimer();

        public MyStatistic(String name, IStatisticsFactory factory) {
            this.name = name;
            this.factory = factory;
        }

        @Override
        public void inc() {
            // maxValue tracks the highest value reached by inc. dec lowers value but leaves the
            // maximum.
            value += 1;
            if (value > maxValue) {
                maxValue = value;
            }
        }

        @Override
        public void dec() {
            value -= 1;
        }

        @Override
        public void mark() {
            value += 1;
        }

        @Override
        public void mark(long size) {
            value += size;
        }

        @Override
        public void start() {
            // start resets the timer, and close stores the elapsed time into value, overwriting
            // any count held there.
            timer.clear();
        }

        @Override
        public void close() {
            value = timer.elapsed();
        }

        @Override
        public String getName() {
            // The name is the factory's path plus this name; for example reads under mine gives
            // mine.reads.
            return factory.getName() + "." + name;
        }

        @Override
        public long getValue() {
            return value;
        }
    }


    // Wraps a response so that results and errors carry the private transfer vendor id and number.
    private static class Ptresponse implements BACnetConfirmedServiceResponse {
        private final int privateTransferVendorId;
        private final int privateTransferNumber;
        private final BACnetConfirmedServiceResponse response;

        public Ptresponse(BACnetConfirmedServiceResponse response, int id, int number) {
            this.privateTransferNumber = number;
            this.privateTransferVendorId = id;
            this.response = response;
        }

        /**
         * Writes the vendor id in context 0 and the transfer number in context 1, and opens
         * context 2 for the result.
         */
        @Override
        public ServiceMessageBuilder createResponse() {
            try {
                ServiceMessageBuilder responsebuilder = response.createResponse();
                responsebuilder.forContext(0).unsignedAsInt(privateTransferVendorId);
                responsebuilder.forContext(1).unsignedAsInt(privateTransferNumber);
                responsebuilder.forContext(2).open();   // Result + closing tag provided by responder.
                return responsebuilder;
            } catch (EncodeDecodeException e) {
                // An encoding failure becomes IllegalArgumentException, which CPTServiceExecutor
                // catches and answers with an abort.
                throw new IllegalArgumentException("Don't know what to do.");
            }
        }

        @Override
        public void sendSimpleResponse() {
            response.sendSimpleResponse();
        }

        @Override
        public void sendReject(RejectReasons reason) {
            response.sendReject(reason);
        }

        @Override
        public void sendReject(BACnetEnumerated reason) {
            response.sendReject(reason);
        }

        @Override
        public void sendAbort(AbortReasons reason) {
            response.sendAbort(reason);
        }

        @Override
        public void sendAbort(BACnetEnumerated reason) {
            response.sendAbort(reason);
        }


        /**
         * The error layout differs from the result layout. The error class and code go inside
         * context 0, and the vendor id and transfer number follow in contexts 1 and 2.
         */
        @Override
        public void sendError(ErrorClasses errorClass, ErrorCodes errorCode) {

            //Error => ConfirmedPrivateTransferError

            try {
                ServiceMessageBuilder builder = response.createResponse();
                builder.forContext(0).open()
                        .enumeratedAsInt(errorClass.getId())
                        .enumeratedAsInt(errorCode.getId())
                        .close();
                builder.forContext(1).unsignedAsInt(privateTransferVendorId);
                builder.forContext(2).unsignedAsInt(privateTransferNumber);
                builder.send();
            } catch (Exception e) {
                String msg = "Error encoding ConfirmedPrivateTransferError: " +e.getMessage();
                sendAbort(AbortReasons.other);
            }
        }

        @Override
        public void sendError(BACnetEnumerated errorClass, BACnetEnumerated errorCode) {

            //Error => ConfirmedPrivateTransferError

            try {
                ServiceMessageBuilder builder = response.createResponse();
                builder.forContext(0).open().enumerated(errorClass).enumerated(errorCode).close();
                builder.forContext(1).unsignedAsInt(privateTransferVendorId);
                builder.forContext(2).unsignedAsInt(privateTransferNumber);
                builder.send();
            } catch (Exception e) {
                String msg = "Error encoding ConfirmedPrivateTransferError: " +e.getMessage();
                sendAbort(AbortReasons.other);
            }
        }


        @Override
        public int getMaxPacketSize() {
            // Reports 0 as the maximum packet size and does not ask the wrapped response.
            return 0;
        }
    }


    /**
     * Confirmed private-transfer dispatcher with service number 18. It checks the vendor id,
     * decodes the transfer number, opens the parameter block and hands the request to the executor
     * registered for that number.
     */
    private static class CPTServiceExecutor implements ConfirmedPrivateTransferServiceExecutor {

        /**
         * Maps transfer number to executor; a map has one entry per number.
         */
        Map<Integer, ConfirmedPrivateTransferExecutor> confirmedMap = new HashMap<Integer, ConfirmedPrivateTransferExecutor>();
        // Only requests for this vendor id are handled.
        private final int privateVendorId;

        public CPTServiceExecutor(int privateVendorId) {
            this.privateVendorId = privateVendorId;
        }

        @Override
        public void execute(@NotNull HostBACnetServer server, @NotNull BACnetServiceRequest request, @NotNull BACnetConfirmedServiceResponse response) {

                ServiceDecoder decoder = request.getDecoder();
                try {

                    // A vendor id other than the one given at construction is rejected as
                    // unrecognizedService before anything else is decoded.
                    int vendorId = decoder.forContext(0).unsignedAsInt();
                    if (privateVendorId != vendorId) {
                        response.sendReject(RejectReasons.unrecognizedService);
                        return;
                    }
                    int serviceNumber = decoder.forContext(1).unsignedAsInt();

                    // Context 2 is opened before dispatch, so the executor decodes its parameters
                    // directly, as PT31Executor does with unsignedAsInt.
                    decoder.forContext(2).open();

                    // The executor gets the wrapped response, so its results and errors carry this
                    // request's vendor id and transfer number.
                    Ptresponse ptresponse = new Ptresponse(response, vendorId, serviceNumber);

                    if(confirmedMap.containsKey(serviceNumber)) {
                        ConfirmedPrivateTransferExecutor ext = confirmedMap.get(serviceNumber);
                        ext.execute((BACnetServer)server, request, ptresponse);
                    }
                    else {
                        // A transfer number with no registered executor is also rejected as
                        // unrecognizedService.
                        response.sendReject(RejectReasons.unrecognizedService);
                    }
                }
                catch(EncodeDecodeException e) {
                    // A decode failure is answered with the error class and code carried by the
                    // exception. The IllegalArgumentException raised by Ptresponse.createResponse
                    // becomes an abort.
                    response.sendError(e.getErrorClass(), e.getErrorCode());
                }
                catch(IllegalArgumentException ex) {
                    response.sendAbort(AbortReasons.other);
                }
        }

        @Override
        public int getServiceNumber() {
            return 18;
        }

        @Override
        public void addPrivateTransfer(@NotNull ConfirmedPrivateTransferExecutor privateTransfer) throws DuplicatePrivateTransferException {
            // A second executor with the same number replaces the first; this method does not
            // throw the declared duplicate exception.
            confirmedMap.put( privateTransfer.getPrivateTransferNumber(), privateTransfer);
        }

        @Override
        public boolean removePrivateTransfer(int privateTransferNumber) {
            if (confirmedMap.containsKey(privateTransferNumber)) {
                confirmedMap.remove(privateTransferNumber);
                return true;
            }
            return false;
        }

        @Override
        public boolean removePrivateTransfer(@NotNull Class<? extends ConfirmedPrivateTransferExecutor> privateTransferClass) {
            // Matches the exact class only, not subclasses. It removes the first match and returns
            // at once, so the loop never continues after the map has changed.
            for (ConfirmedPrivateTransferExecutor ext: confirmedMap.values()) {
                if (ext.getClass().equals(privateTransferClass)) {
                    confirmedMap.remove(ext.getPrivateTransferNumber());
                    return true;
                }
            }
            return false;
        }

        @Override
        public @NotNull <T extends ConfirmedPrivateTransferExecutor> Optional<T> getPrivateTransfer(int privateTransferNumber) {
            if (confirmedMap.containsKey(privateTransferNumber)) {
                // Unchecked cast: asking for the wrong type fails with ClassCastException at the
                // caller, not here.
                return Optional.of((T)confirmedMap.get(privateTransferNumber));
            }
            return Optional.empty();
        }

        @Override
        public @NotNull <T extends ConfirmedPrivateTransferExecutor> Optional<T> getPrivateTransfer(@NotNull Class<T> privateTransferClass) {
            for (ConfirmedPrivateTransferExecutor ext: confirmedMap.values()) {
                if (ext.getClass().equals(privateTransferClass)) {
                    return Optional.of((T)ext);
                }
            }
            return Optional.empty();
        }

        @Override
        public @NotNull <T extends ConfirmedPrivateTransferExecutor> T getExpectedPrivateTransfer(int privateTransferNumber) throws MissingPrivateTransferException {
            // Turns an empty Optional into MissingPrivateTransferException carrying the requested
            // number.
            Optional<T> privateTransferOptional = getPrivateTransfer(privateTransferNumber);
            if(!privateTransferOptional.isPresent()) {
                throw new MissingPrivateTransferException(
                        "No private transfer with number " + privateTransferNumber + " was found");
            }
            return privateTransferOptional.get();
        }

        @Override
        public @NotNull <T extends ConfirmedPrivateTransferExecutor> T getExpectedPrivateTransfer(@NotNull Class<T> privateTransferClass) throws MissingPrivateTransferException {
            // Same as the number-based form, but the lookup is by exact class, and the exception
            // names that class.
            Optional<T> privateTransferOptional = getPrivateTransfer(privateTransferClass);
            if(!privateTransferOptional.isPresent()) {
                throw new MissingPrivateTransferException(
                        "No private transfer of " + privateTransferClass + " was found");
            }
            return privateTransferOptional.get();
        }
    }
}
