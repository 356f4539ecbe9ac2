/*
 * Hosts a local BACnet device on top of a connection. It keeps registered objects as properties
 * mapped to the caller's accessor objects, plus APDU and NPDU service executors, and pushes both
 * into the protocol stack's device and server on connect or when they change. connect swaps the
 * active connection, builds a new Context, registers the network message listeners, reloads
 * objects and services, then rebuilds the objects-supported and services-supported properties and
 * the router setting. Listeners attached to object properties move an object in the stack when its
 * identifier or name changes; the device's listener also rebinds addresses, sets the IPv6 VMAC and
 * schedules an I-Am.
 */
package com.callazo.green.addonsupport.bacnet.impl;

import com.callazo.green.addonsupport.bacnet.ReadResult;
import com.callazo.green.addonsupport.bacnet.api.ALCAccess;
import com.callazo.green.addonsupport.bacnet.api.BACnetEnvironment;
import com.callazo.green.addonsupport.bacnet.api.BACnetServer;
import com.callazo.green.addonsupport.bacnet.api.DiagnosticInfo;
import com.callazo.green.addonsupport.bacnet.api.NetworkMessageListener;
import com.callazo.green.addonsupport.bacnet.api.connection.Connection;
import com.callazo.green.addonsupport.bacnet.api.connection.ConnectionException;
import com.callazo.green.addonsupport.bacnet.api.device.DeviceObject;
import com.callazo.green.addonsupport.bacnet.api.device.DeviceObjectProperties;
import com.callazo.green.addonsupport.bacnet.api.object.BACnetObject;
import com.callazo.green.addonsupport.bacnet.api.object.BACnetObjectProperties;
import com.callazo.green.addonsupport.bacnet.api.object.DuplicateObjectException;
import com.callazo.green.addonsupport.bacnet.api.object.MissingObjectException;
import com.callazo.green.addonsupport.bacnet.api.service.DuplicateServiceException;
import com.callazo.green.addonsupport.bacnet.api.service.MissingServiceException;
import com.callazo.green.addonsupport.bacnet.api.service.execute.BACnetConfirmedServiceExecutor;
import com.callazo.green.addonsupport.bacnet.api.service.execute.BACnetServiceExecutor;
import com.callazo.green.addonsupport.bacnet.api.service.execute.BACnetUnconfirmedServiceExecutor;
import com.callazo.green.addonsupport.bacnet.api.service.execute.npdu.NpduServiceExecutor;
import com.callazo.green.addonsupport.bacnet.api.statistics.IStatisticsFactory;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.data.BACnetString;
import com.callazo.green.addonsupport.bacnet.impl.connection.ConnectionInternal;
import com.callazo.green.addonsupport.bacnet.impl.connection.DatalinkManagerImpl;
import com.callazo.green.addonsupport.bacnet.impl.device.DeviceObjectPropertiesImpl;
import com.callazo.green.addonsupport.bacnet.impl.hosted.HostContext;
import com.callazo.green.addonsupport.bacnet.impl.hosted.HostContextFactory;
import com.callazo.green.addonsupport.bacnet.impl.object.BACnetObjectList;
import com.callazo.green.addonsupport.bacnet.impl.object.BACnetObjectPropertiesImpl;
import com.callazo.green.addonsupport.bacnet.impl.object.ObjIdOrNameChangeListener;
import com.callazo.green.addonsupport.bacnet.impl.result.BaseResult;
import com.callazo.green.addonsupport.bacnet.impl.result.UnconfirmedResult;
import com.callazo.green.addonsupport.bacnet.impl.service.execute.BACnetServiceExecutorWrapper;
import com.callazo.green.addonsupport.bacnet.impl.service.execute.npdu.NpduServiceExecutorAdapter;
import com.callazo.green.addonsupport.bacnet.service.initiate.BACnetUnconfirmedServiceInitiator;
import com.callazo.green.addonsupport.bacnet.service.initiate.npdu.NpduServiceInitiator;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetAddressBinding;
import com.callazo.green.comm.bacnet.protocol.BACnetDataLinkIPv6;
import com.callazo.green.comm.bacnet.protocol.BACnetDataLinkManager;
import com.callazo.green.comm.bacnet.protocol.BACnetDevice;
import com.callazo.green.comm.bacnet.protocol.BACnetObjectsSupported;
import com.callazo.green.comm.bacnet.protocol.BACnetRouterNetLayer;
import com.callazo.green.comm.bacnet.protocol.BACnetServicesSupported;
import com.callazo.green.comm.bacnet.protocol.IBACnetObject;
import com.callazo.green.comm.bacnet.protocol.NetworkMessageServer;
import com.callazo.green.comm.bacnet.service.BACnetBroadcastContainer;
import com.callazo.green.comm.bacnet.service.BACnetClientRequestProcessor;
import com.callazo.green.comm.bacnet.service.BACnetNpduContainer;
import com.callazo.green.commbase.api.BACnetObjectType;
import com.callazo.green.commbase.api.CommEnvironment;
import com.callazo.green.common.CJTrace;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class BACnetServerImpl implements BACnetServer {
    private final static CJTrace trace = new CJTrace(BACnetServerImpl.class);

    private final HostContext hostContext;

    /**
     * Keyed by the same properties instances that objectListHelper stores, so lookups by id or
     * name go through the list first and then here. The DeviceObject constructors seed it with the
     * device object.
     */
    private final Map<BACnetObjectProperties, BACnetObject> objectAccessorMap = new ConcurrentHashMap<>();
    /**
     * Holds confirmed and unconfirmed executor wrappers; uniqueness comes from the wrapper's
     * equals. The set outlives connections and is registered again with each new protocol server
     * by updateServers.
     */
    private final Set<BACnetServiceExecutorWrapper> apduServices = new HashSet<>();
    private final Set<NpduServiceExecutorAdapter> npduServices = new HashSet<>();
    /**
     * Starts with a null environment and is replaced by connect and disconnect; broadcasts and
     * getRoutableLocalNetworks use whichever Context is current at call time.
     */
    @NotNull private Context context = new Context((BACnetEnvironment) null);
    /**
     * True only between a connect (or a connection-taking constructor) and disconnect or shutdown;
     * getClientAccess refuses to hand out access while false.
     */
    private volatile boolean active = false;
    /**
     * Read only by updateRouterForPortInfoUsage, so a new value takes effect at the next
     * updateServer or connect.
     */
    private boolean enablePortInfo = false;
    /**
     * Present only when the server is built from a DeviceObject; passed to the connection on
     * connect and used by the device listener when the device identifier changes.
     */
    private final Optional<BACnetDevice> bacnetDevice;
    private ConnectionInternal activeConnection;
    private NetworkMessageListenerManager networkMessageListenerManager = new NetworkMessageListenerManager();
    private IStatisticsFactory statisticsFactory;
    /**
     * Holds an ordinal of DeviceCommunicationControlRequest, starting at ENABLE. Unconfirmed
     * broadcasts go out only while it equals the ENABLE ordinal, and the protocol server reads it
     * through the supplier set in updateServers.
     */
    private int dccState = BACnet.DeviceCommunicationControlRequest.ENABLE.ordinal();

    /**
     * No device, a fresh HostContextFactory and an empty object list.
     */
    BACnetServerImpl() {
        this(Optional.empty(), new HostContextFactory(), new BACnetObjectList());
    }

    /**
     * Allows specifying the HostContextFactory.
     */
    BACnetServerImpl(HostContextFactory factory) {
        this(Optional.empty(), factory, new BACnetObjectList());
    }

    /**
     * Marks the server active on the given connection without calling the connection's connect,
     * registering listeners or pushing objects and services; reinitObjectsServices does the
     * pushing later. The cast requires a ConnectionInternal and throws ClassCastException for any
     * other Connection.
     */
    public BACnetServerImpl(Connection connection) {
        this(Optional.empty(), new HostContextFactory(), new BACnetObjectList());
        this.activeConnection = (ConnectionInternal) connection;
        this.active = true;
        this.context = new Context(new BACnetEnvironmentImpl(this.activeConnection, this));
    }

    /**
     * Same as the public connection constructor, but with a caller-supplied object list.
     */
    BACnetServerImpl(Connection connection, BACnetObjectList list) {
        this(Optional.empty(), new HostContextFactory(), list);
        this.activeConnection = (ConnectionInternal) connection;
        this.active = true;
        this.context = new Context(new BACnetEnvironmentImpl(this.activeConnection, this));
    }

    /**
     * Attaches the supplied listener to the device properties in place of
     * deviceChangeListenerInstance, so device id and name changes reach it; the device object is
     * put in the accessor map so getDeviceObject works at once.
     */
    BACnetServerImpl(DeviceObject deviceObject, DeviceObjectIdChangeListener testListener) {
        this(Optional.of(((DeviceObjectPropertiesImpl) deviceObject.getProperties()).getDevice()),
                new HostContextFactory(), new BACnetObjectList(deviceObject.getProperties()));
        ((BACnetObjectPropertiesImpl) deviceObject.getProperties()).addObjIdOrNameChangeListener(testListener);
        this.objectAccessorMap.put(deviceObject.getProperties(), deviceObject);
    }

    /**
     * deviceChangeListenerInstance is already set when this body runs, because the delegated
     * constructor assigns it first; the device object is seeded in the accessor map so
     * getDeviceObject succeeds without an addObject call.
     */
    public BACnetServerImpl(DeviceObject deviceObject) {
        this(Optional.of(((DeviceObjectPropertiesImpl) deviceObject.getProperties()).getDevice()),
                new HostContextFactory(), new BACnetObjectList(deviceObject.getProperties()));
        ((BACnetObjectPropertiesImpl) deviceObject.getProperties()).addObjIdOrNameChangeListener(deviceChangeListenerInstance);
        this.objectAccessorMap.put(deviceObject.getProperties(), deviceObject);
    }

    /**
     * Every other constructor delegates here. The single HostContext created here is passed to
     * every getIBACnetObject and removeHost call, tying the stack objects of this server to one
     * host.
     */
    BACnetServerImpl(Optional<BACnetDevice> bacnetDevice, HostContextFactory hostContextFactory,
                            BACnetObjectList objectListHelper) {
        this.bacnetDevice = bacnetDevice;
        this.hostContext = hostContextFactory.create();
        this.objectListHelper = objectListHelper;
        deviceChangeListenerInstance = new DeviceObjectIdChangeListener(this);
    }

    /**
     * Does nothing when the connection equals the active one. Otherwise the old connection is
     * dropped before the new one connects. Steps are ordered: the Context must exist before
     * listeners register on it, and objects must be in the device before updateServer rebuilds
     * objects-supported from it.
     */
    @Override
    public void connect(@NotNull Connection connection) throws ConnectionException {
        if (!connection.equals(this.activeConnection)) {
            disconnectActiveConnection();
            this.activeConnection = (ConnectionInternal)connection;
            try {
                this.activeConnection.connect(bacnetDevice, statisticsFactory);
            } catch (com.callazo.green.comm.connection.ConnectionException e) {
                // Disconnects the connection just assigned and nulls it, so after a failure the
                // server has no connection, is inactive and holds an empty Context, not the
                // previous connection.
                this.disconnect();
                throw new ConnectionException("Could not connect.", e);
            }
            this.active = true;
            this.context = new Context(new BACnetEnvironmentImpl(this.activeConnection,this));
            // One manager listens to both the net and app layers; because the manager object is
            // kept, listeners registered earlier survive a change of connection.
            this.context.registerNetLayerStackListener(this.networkMessageListenerManager);
            this.context.registerAppLayerStackListener(this.networkMessageListenerManager);
            updateObjectsAndServices();
            updateServer();
        }
    }

    @Override
    public void registerForNetworkMessages(NetworkMessageListener nml) {
        // Listeners are held in the manager, so they may be registered before any connection
        // exists.
        this.networkMessageListenerManager.registerListener(nml);
    }

    @Override
    public void unregisterForNetworkMessages(NetworkMessageListener nml) {
        this.networkMessageListenerManager.unregisterListener(nml);
    }

    @Override
    public void registerStatisticsFactory(IStatisticsFactory factory) {
        // Read only inside connect, so the factory must be registered before connecting to affect
        // that connection.
        this.statisticsFactory = factory;
    }

    @Override
    public void setDeviceCommunicationControlState(int dccState) {
        // No range check; any value other than the ENABLE ordinal silences unconfirmed broadcasts
        // from invokeBroadcast.
        this.dccState = dccState;
    }

    @Override
    public int getDeviceCommunicationControlState() {
        return this.dccState;
    }

    /**
     * Pushes all objects and services again to the current connection and rebuilds the device
     * properties; does nothing while no connection is held.
     */
    public void reinitObjectsServices() {
        if (this.activeConnection != null) {
            updateObjectsAndServices();
            updateServer();
        }
    }

    private void disconnectActiveConnection() {
        // Shared by connect, before switching, and by disconnect; harmless when no connection is
        // held.
        if (this.activeConnection != null)
            this.activeConnection.disconnect();
        this.activeConnection = null;
    }
    @Override
    public void disconnect() {
        disconnectActiveConnection();
        this.active = false;
        // With a null environment and active false, getClientAccess throws until the next connect.
        this.context = new Context((BACnetEnvironment) null);
    }

    /**
     * Objects are removed while the connection is still held, because removeObjectHelper deletes
     * from the device only when a connection and device exist; disconnect comes last.
     */
    @Override
    public void shutdown() {
        this.active = false;
        shutdownObjects();
        shutdownServices();
        disconnect();
    }

    /**
     * Starts from empty device bindings and then adds each object from objectListHelper, so the
     * stack mirrors the list after a new connection or a device name change. Services are
     * registered only when the connection has a protocol server.
     */
    private void updateObjectsAndServices() {
        // Clear the existing object bindings of the device.
        if (this.activeConnection != null) {
            BACnetDevice device = this.activeConnection.getBACnetDevice();
            if (device != null) {
                device.clearObjectBindings();
            }
        }

        //Add objects and the device to the stack.
        for (BACnetObjectProperties object : objectListHelper.getBACnetObjects()) {
            if (this.activeConnection != null) {
                BACnetDevice device = this.activeConnection.getBACnetDevice();
                if (device != null) {
                    device.addLocalObject(((BACnetObjectPropertiesImpl) object).getIBACnetObject(hostContext));
                }
            }
        }
        //Add and/or update services.
        getServer().ifPresent(this::updateServers);
    }

    /**
     * Does nothing without a connection or a device.
     */
    private void updateDeviceName(String newName) {
        if (this.activeConnection != null) {
            BACnetDevice device = this.activeConnection.getBACnetDevice();
            if (device != null) {
                device.updateDeviceName(newName);
            }
        }
    }

    /**
     * The supplier is a method reference, so later setDeviceCommunicationControlState calls are
     * seen by the server without re-registering. Every stored APDU and NPDU service is registered
     * again on this server.
     */
    private void updateServers(com.callazo.green.comm.bacnet.protocol.BACnetServer server) {
        server.setDCCSupplier(this::getDeviceCommunicationControlState);

        //Add and/or update services.
        apduServices.forEach(service -> registerApduService(server, service));
        npduServices.forEach(server::registerNpduServiceHandler);

    }

    /**
     * Rebuilds objects-supported and services-supported, then applies the port info router
     * setting.
     */
    public void updateServer(){
        updateDeviceProperties();
        updateRouterForPortInfoUsage();
    }

    /**
     * With port info enabled, the net layer gets an IPDeviceOnePort router wrapping the protocol;
     * otherwise its router is set to null. Needs a client whose request processor is a
     * BACnetClientRequestProcessor.
     */
    private void updateRouterForPortInfoUsage() {
        if (this.activeConnection != null && this.activeConnection.getClient() != null) {
            BACnetClientRequestProcessor requestProcessor =
                    (BACnetClientRequestProcessor) this.activeConnection.getClient().getRequestProcessor();
            if (requestProcessor != null) {
                BACnetProtocol protocol = requestProcessor.getProtocol();
                if (enablePortInfo) {
                    IPDeviceOnePort nonRouter = new IPDeviceOnePort(protocol);
                    protocol.getNetLayer().setRouter(nonRouter);
                } else
                    protocol.getNetLayer().setRouter(null);
            }
        }
    }

    private void updateDeviceProperties() {
        updateDeviceObjectsSupportedProperty();
        updateDeviceServicesSupportedProperty();
    }

    /**
     * Registers the type of each object now in the list with the protocol server, then has the
     * device rebuild its objects-supported value from the protocol. Without a connection or a
     * protocol server nothing changes.
     */
    private void updateDeviceObjectsSupportedProperty() {
        if (this.activeConnection != null) {
            com.callazo.green.comm.bacnet.protocol.BACnetServer server =
                    this.activeConnection.getBACnetServer();
            if (server == null)
                return;
            //Register support for every object type that is known.
            for (Short type : objectListHelper.getObjectTypes()) {
                server.registerObjectSupport(BACnetObjectsSupported.getEnum(type));
            }
            BACnetDevice device = this.activeConnection.getBACnetDevice();
            BACnetClientRequestProcessor requestProcessor = (BACnetClientRequestProcessor)
                    this.activeConnection.getClient().getRequestProcessor();
            if (requestProcessor != null) {
                BACnetProtocol protocol = requestProcessor.getProtocol();
                device.buildObjectsSupported(protocol);
            }
        }
    }

    /**
     * Has the device rebuild services-supported from the protocol; called after each service add
     * or remove, and a no-op while disconnected or without a protocol server.
     */
    private void updateDeviceServicesSupportedProperty() {
        if (this.activeConnection != null) {
            com.callazo.green.comm.bacnet.protocol.BACnetServer server =
                    this.activeConnection.getBACnetServer();
            if (server == null)
                return;
            BACnetDevice device = this.activeConnection.getBACnetDevice();
            BACnetClientRequestProcessor requestProcessor = (BACnetClientRequestProcessor)
                    this.activeConnection.getClient().getRequestProcessor();
            if (requestProcessor != null) {
                BACnetProtocol protocol = requestProcessor.getProtocol();
                device.buildServicesSupported(protocol);
            }
        }
    }

    /**
     * Each call builds a new ALCAccessImpl holding the current Context reference, so an access
     * obtained before a reconnect keeps the Context that existed when it was made.
     */
    @Override
    @NotNull
    public ALCAccess getClientAccess() throws ConnectionException {
        if (!this.active)
            throw new ConnectionException("Server connection is not connected.");
        return new ALCAccessImpl(context, hostContext);
    }

    private void registerApduService(com.callazo.green.comm.bacnet.protocol.BACnetServer server,
                                     BACnetServiceExecutorWrapper wrapper) {
        // The wrapper's confirmed flag, set by the addService overload used, chooses which handler
        // table receives it.
        if (wrapper.isConfirmed()) {
            server.registerConfirmedServiceHandler(toBACnetServicesSupported(wrapper.getServiceNumber()), wrapper);
        } else {
            server.registerUnconfirmedServiceHandler(toBACnetServicesSupported(wrapper.getServiceNumber()), wrapper);
        }
    }

    private BACnetServicesSupported toBACnetServicesSupported(int serviceNumber) {
        // The service number is used as an ordinal index into the enum constants, e.g. 0 selects
        // the first constant; a number outside the constant count throws
        // ArrayIndexOutOfBoundsException.
        return BACnetServicesSupported.values()[serviceNumber];

    }

    // Object operations.

    @SuppressWarnings("unchecked")
    @Override
    @NotNull
    public <T extends DeviceObject> T getDeviceObject() {
        // The unchecked cast means a wrong T fails with ClassCastException at the caller's
        // assignment. The exception is thrown when no accessor is stored for the list's device
        // properties.
        DeviceObjectProperties properties = this.objectListHelper.getDevice();
        T deviceObject = (T) objectAccessorMap.get(properties);
        if (deviceObject == null) {
            throw new RuntimeException("Missing device object");
        }
        return deviceObject;
    }

    @Override
    public void addObject(@NotNull BACnetObject bacnetObject) throws DuplicateObjectException {
        Objects.requireNonNull(bacnetObject.getProperties());
        addObjectHelper(bacnetObject.getProperties());
        objectAccessorMap.put(bacnetObject.getProperties(), bacnetObject);
    }

    @Override
    public boolean removeObject(@NotNull BACnetObject bacnetObject) {
        Objects.requireNonNull(bacnetObject.getProperties());
        objectAccessorMap.remove(bacnetObject.getProperties());
        return removeObjectHelper(bacnetObject.getProperties());
    }

    @SuppressWarnings("unchecked")
    @Override
    @NotNull
    public <T extends BACnetObject> Optional<T> getObject(@NotNull BACnetObjectIdentifier identifier) {
        // Empty when the list does not know the identifier, and also when the list knows it but no
        // accessor is stored for those properties.
        Optional<BACnetObjectProperties> object = this.objectListHelper.getObjectById(identifier);
        if (!object.isPresent())
            return Optional.empty();
        return Optional.ofNullable((T) objectAccessorMap.get(object.get()));
    }

    @SuppressWarnings("unchecked")
    @Override
    @NotNull
    public <T extends BACnetObject> Optional<T> getObject(@NotNull String name) {
        // Same two-step lookup as the identifier form: list by name first, then the accessor map.
        Optional<BACnetObjectProperties> object = this.objectListHelper.getObjectByName(name);
        if (!object.isPresent())
            return Optional.empty();
        return Optional.ofNullable((T) objectAccessorMap.get(object.get()));
    }

    @SuppressWarnings("unchecked")
    @Override
    @NotNull
    public <T extends BACnetObject> T getExpectedObject(@NotNull BACnetObjectIdentifier identifier)
            throws MissingObjectException {
        // Relies on getObject; the unchecked cast to T fails at the caller if the stored object is
        // of another type.
        Optional<BACnetObject> optionalObject = getObject(identifier);
        if (!optionalObject.isPresent())
            throw new MissingObjectException("Object with identifier " + identifier + " not found");
        return (T) optionalObject.get();
    }

    @SuppressWarnings("unchecked")
    @Override
    @NotNull
    public <T extends BACnetObject> T getExpectedObject(@NotNull String name) throws MissingObjectException {
        Optional<BACnetObject> optionalObject = getObject(name);
        if (!optionalObject.isPresent())
            throw new MissingObjectException("Object with name \"" + name + "\" not found");
        return (T) optionalObject.get();
    }

    //Helpers - assume object and objectProperties are nonnull
    private void addObjectHelper(@NotNull BACnetObjectProperties object) throws DuplicateObjectException {
        this.objectListHelper.add(object);
        ((BACnetObjectPropertiesImpl)object).addObjIdOrNameChangeListener(changeListenerInstance);
        addObjectToStack(object);
    }

    /**
     * After adding, rebuilds objects-supported when the device's registered types do not include
     * the added object's type, e.g. the first object of a type not yet registered. Without a
     * connection or device the object is held only locally until the next connect pushes it.
     */
    private void addObjectToStack(BACnetObjectProperties object) throws DuplicateObjectException {
        if (this.activeConnection != null) {
            BACnetDevice device = this.activeConnection.getBACnetDevice();
            if (device != null) {
                device.addLocalObject(((BACnetObjectPropertiesImpl) object).getIBACnetObject(hostContext));
                BACnetObjectsSupported addedObjectType =
                        BACnetObjectsSupported.getEnum(object.getObjectType().getTypeNumber());

                if (!device.getObjectsRegistered().contains(addedObjectType)) {
                    //Newly added or removed object changes the list of supported objects.
                    updateDeviceObjectsSupportedProperty();
                }
            }
        }
    }

    /**
     * Also removes this server's host from the properties, but only when a connection and device
     * exist; otherwise nothing changes, host included.
     */
    private void removeObjectFromStack(BACnetObjectProperties object) {
        if (this.activeConnection != null) {
            BACnetDevice device = this.activeConnection.getBACnetDevice();
            if (device != null) {
                device.deleteLocalObject(((BACnetObjectPropertiesImpl)object).getIBACnetObject(hostContext));
                ((BACnetObjectPropertiesImpl)object).removeHost(hostContext);
            }
        }
    }

    /**
     * Deletes by raw object id; used for identifier changes, where the properties already carry
     * the new identifier and only the old numeric id can find the stack object.
     */
    private void removeObjectFromStack(int id) {
        if (this.activeConnection != null) {
            BACnetDevice device = this.activeConnection.getBACnetDevice();
            if (device != null) {
                device.deleteLocalObject(id);
            }
        }
    }

    /**
     * Order is stack, then listener, then list; returns false when the list did not hold the
     * properties.
     */
    private boolean removeObjectHelper(@NotNull BACnetObjectProperties object) {
        removeObjectFromStack(object);
        ((BACnetObjectPropertiesImpl)object).removeObjIdOrNameChangeListener(changeListenerInstance);
        return this.objectListHelper.remove(object);
    }

    /**
     * Manages all of the changes to this objects objectIdentifier, submitting the changes to the bacnet stack.  It also
     * manages the deviceInstance and device name changes if that needs to occur.
     */
    private final ObjectIdChangeListener changeListenerInstance = new ObjectIdChangeListener(this);
    /**
     * Assigned in the main constructor for every server, but attached only by the public
     * DeviceObject constructor.
     */
    private DeviceObjectIdChangeListener deviceChangeListenerInstance;

    /**
     * Follows a check-then-perform sequence: checkChangeId and checkChangeName report whether the
     * new value is free in the stack, and the perform methods move the object in the stack.
     * beginChange and endChange do nothing.
     */
    private static class ObjectIdChangeListener implements ObjIdOrNameChangeListener {

        private final BACnetServerImpl server;


        public ObjectIdChangeListener(BACnetServerImpl server) {
            this.server = server;
        }

        @Override
        public void beginChange() {
        }

        /**
         * Reports false with no connection or device; for a DEVICE type identifier it reports
         * false even when a local object was found.
         */
        private boolean objectIdentifierExistsInStack(BACnetObjectIdentifier id) {
            IBACnetObject result = null;
            if (this.server.activeConnection != null) {
                BACnetDevice device = this.server.activeConnection.getBACnetDevice();
                if (device != null) {
                    result = device.getLocalObject(id.getObjectId());
                }
            }
            if (id.getType().getNumber() == BACnetObjectType.DEVICE.getTypeAsNumber()) //Watch out for the device object....it might be a match by instance number
                return false;
            return result != null;
        }

        /**
         * Reports false with no connection or device, so name changes are never blocked while
         * disconnected.
         */
        private boolean objectNameExistsInStack(BACnetString name) {
            IBACnetObject result = null;
            if (this.server.activeConnection != null) {
                BACnetDevice device = this.server.activeConnection.getBACnetDevice();
                if (device != null) {
                    result = device.getLocalObjectByName(name.getValue());
                }
            }
            return result != null;
        }

        @Override
        public boolean checkChangeId(BACnetObjectIdentifier toId) {
            if (trace.detail)
                trace.info("checking if we can change to: " + toId);
            // A change is allowed when the target id is absent from the stack; while disconnected
            // every target is allowed.
            return !objectIdentifierExistsInStack(toId);
        }

        @Override
        public void performChangeId(BACnetObjectIdentifier fromId, BACnetObjectProperties object) {
            if (trace.detail)
                trace.info("Performing change from: " + fromId + " to: " + object.getObjectIdentifier());

            // The old numeric id is used for removal because the properties already hold the new
            // identifier. If re-adding throws DuplicateObjectException, the fault is logged and
            // the object stays out of the stack.
            server.removeObjectFromStack(fromId.getObjectId());
            try {
                server.addObjectToStack(object);
            } catch (DuplicateObjectException e) {
                CommEnvironment.logFault("Duplicate Object found when trying to change object identifier from: "
                        + fromId.getObjectIdAsString() + " to: " + object.getObjectIdentifier().getObjectIdAsString()
                        + ".  Object not added to stack.", e);
            }
        }

        @Override
        public boolean checkChangeName(BACnetString toName) {
            // True means the name is free to use.
            boolean result =  !objectNameExistsInStack(toName);
            if (trace.detail)
                trace.info("checking if we can change to: " + toName + " " + result);
            return result;
        }

        @Override
        public void performChangeName(BACnetString fromName, BACnetObjectProperties object) {
            if (trace.detail)
                trace.info("Performing change from: " + fromName + " to: " + object.getObjectName());

            // Removing through the properties also detaches this host; the object is then added
            // back with its current name. A duplicate is logged and leaves the object out of the
            // stack.
            server.removeObjectFromStack(object);
            try {
                server.addObjectToStack(object);
            } catch (DuplicateObjectException e) {
                CommEnvironment.logFault("Duplicate Object found when trying to change object name from: " + fromName.getValue()
                        + " to: " + object.getObjectName().getValue() + ".  Object not added to stack.", e);
            }
        }

        @Override
        public void endChange() {
        }


    }

    /**
     * Extends identifier and name handling for the device object with address binding, data link
     * and I-Am steps.
     */
    static class DeviceObjectIdChangeListener extends ObjectIdChangeListener {

        private final BACnetServerImpl server;

        /**
         * Both fields are static, so one executor thread and one pending I-Am are shared by every
         * instance in the JVM; a change on any server cancels an I-Am still pending from another.
         */
        private final static ScheduledExecutorService objectIdChangeExecutor = Executors.newSingleThreadScheduledExecutor();
        private static ScheduledFuture<?> scheduledFutureSend;

        public DeviceObjectIdChangeListener(BACnetServerImpl server) {
            super(server);
            this.server = server;
        }

        @Override
        public void performChangeId(BACnetObjectIdentifier fromId, BACnetObjectProperties object) {
            if (trace.detail)
                trace.info("Performing device name change from: " + fromId + " to: " + object.getObjectIdentifier());

            //Perform the basic change first...
            if (this.server.bacnetDevice.isPresent()) {
                BACnetDevice device = this.server.bacnetDevice.get();
                // The binding is read under the old id before anything changes, because after the
                // change nothing is keyed by the old id any more.
                BACnetAddressBinding oldBinding = device.getAddressBindingTable().
                        getAddressBinding(fromId.getObjectId(), 0);
                device.updateDeviceId(String.valueOf(object.getObjectIdentifier().getInstance()));
                // Runs the base remove and re-add, under the old and new ids, after the device id
                // is updated.
                super.performChangeId(fromId, object);

                device.getAddressBindingTable().removeAddressBinding(fromId.getObjectId());
                if (oldBinding != null) {
                    // newBinding is the same instance as oldBinding, so setDevid alters the
                    // binding read earlier; it is then added back after the old entry was removed.
                    BACnetAddressBinding newBinding = oldBinding;
                    newBinding.setDevid(object.getObjectIdentifier().getObjectId());
                    if (trace.detail)
                        trace.info("Resetting Binding to: " + newBinding);

                    device.getAddressBindingTable().addServerAddressBinding(newBinding);
                }
            }

            if (this.server.getConnection() != null) {
                //Now fix the IPDataLink
                if (this.server.getConnection().getIpv6DataLink() != null) {
                    // The VMAC is set from the new instance number; then the first DataLinkInfo on
                    // the IPv6 link's network gets an address rebuilt from that VMAC. Only one
                    // entry is changed because of the break.
                    this.server.getConnection().getIpv6DataLink().
                            setMyVMACAddress(object.getObjectIdentifier().getInstance());
                    //Keep the DataLinkInfo in sync with the valid BACnetAddress
                    Collection<BACnetDataLinkManager.DataLinkInfo> dlInfoList = ((DatalinkManagerImpl) this.server.
                            getConnection()).getBacnetDataLinkManager().getDataLinkInfoList();
                    int networkNumber = ((BACnetAddress) this.server.getConnection().getIpv6DataLink().getAddress()).
                            getNetwork();
                    for (BACnetDataLinkManager.DataLinkInfo dlinfo : dlInfoList) {
                        if (dlinfo.getAddress().getNetwork() == networkNumber) {
                            BACnetDataLinkIPv6 ipv6DataLink = (BACnetDataLinkIPv6) this.server.getConnection().
                                    getIpv6DataLink();
                            dlinfo.setAddress(new BACnetAddress(networkNumber,
                                    ipv6DataLink.getMyVMACAddress().getVMACAddress()));
                            break;
                        }
                    }
                }
                //Now send a delayed IAm.
                scheduleSendIAm();
            }
        }

        @Override
        public void performChangeName(BACnetString fromName, BACnetObjectProperties object) {
            if (trace.detail)
                trace.info("Performing device name change from: " + fromName + " to: " + object.getObjectName());

            // Equal names end the call with no stack or device updates.
            if (fromName.equals(object.getObjectName())) {
                return; //No name change
            }
            super.performChangeName(fromName, object);
            // After the base move, the whole object set and service registration are rebuilt, then
            // the new name is pushed into the device.
            this.server.updateObjectsAndServices();
            this.server.updateDeviceName(object.getObjectName().getValue());
        }


        /**
         * Each call cancels the pending send with interrupt and schedules a new one, so a burst of
         * changes produces one I-Am one second after the last: changes at 0 s and 0.5 s give a
         * single send at 1.5 s.
         */
        private void scheduleSendIAm()  {
            if (scheduledFutureSend != null) {
                scheduledFutureSend.cancel(true);
            }
            scheduledFutureSend = objectIdChangeExecutor.schedule(this::sendIAm, 1, TimeUnit.SECONDS);
        }
        /**
         * Runs on the executor thread and reads the connection at send time, not when scheduled.
         */
        private void sendIAm() {
            this.server.getConnection().getBACnetServer().getHelper().sendIAmBroadcast();
        }
    }

    /**
     * Replaces only the reference: no connect, no change to active or the Context.
     */
    void setConnection(ConnectionInternal connection) {
        this.activeConnection = connection;
    }


    private void shutdownObjects() {
        // Removes each object from the stack, detaches its listener and drops it from the list;
        // accessor map entries are left as they are.
        objectListHelper.getBACnetObjects().forEach(this::removeObjectHelper);
    }

    // Service operations

    @Override
    public void addService(@NotNull BACnetConfirmedServiceExecutor service) throws DuplicateServiceException  {
        // true marks the wrapper as confirmed for registerApduService.
        addServiceHelper(service, true);

    }

    @Override
    public void addService(@NotNull BACnetUnconfirmedServiceExecutor service) throws DuplicateServiceException  {
        // false routes the wrapper to the unconfirmed handler table.
        addServiceHelper(service, false);
    }

    private void addServiceHelper(@NotNull BACnetServiceExecutor service, boolean confirmed)
            throws DuplicateServiceException {
        // Wrapper equality decides duplicates; while disconnected the wrapper is registered with
        // the protocol server at the next connect through updateServers.
        BACnetServiceExecutorWrapper wrapper = new BACnetServiceExecutorWrapper(this, service, confirmed);
        if (!apduServices.add(wrapper))
            throw new DuplicateServiceException("A service with number " + wrapper.getServiceNumber() + " has already been added");

        // If connected, also register with protocol server.
        getServer().ifPresent(server -> registerApduService(server, wrapper));

        // Update the supported services of the device.
        updateDeviceServicesSupportedProperty();
    }

    @Override
    public boolean removeService(int serviceNumber) {
        // An unknown number yields false with no other effect.
        return removeServiceHelper(getServiceWrapper(serviceNumber));
    }

    @Override
    public boolean removeService(@NotNull Class<? extends BACnetServiceExecutor> serviceClass) {
        return removeServiceHelper(getServiceWrapper(serviceClass));
    }

    private boolean removeServiceHelper(Optional<BACnetServiceExecutorWrapper> wrapper) {
        if (!wrapper.isPresent())
            return false;

        // Since updateServers iterates only apduServices, a later connect will not register the
        // removed wrapper on a new protocol server.
        apduServices.remove(wrapper.get());

        // Update the supported services of the device.
        updateDeviceServicesSupportedProperty();

        // The service stays registered with the protocol server.
        return true;
    }

    @SuppressWarnings("unchecked")
    @Override
    @NotNull
    public <T extends BACnetServiceExecutor> Optional<T> getService(int serviceNumber) {
        return getServiceHelper(getServiceWrapper(serviceNumber));
    }

    @SuppressWarnings({"unchecked"})
    @Override
    @NotNull
    public <T extends BACnetServiceExecutor> Optional<T> getService(@NotNull Class<T> serviceClass) {
        return getServiceHelper(getServiceWrapper(serviceClass));
    }

    @SuppressWarnings({"unchecked"})
    private<T extends BACnetServiceExecutor> Optional<T> getServiceHelper(Optional<BACnetServiceExecutorWrapper> wrapper) {
        // An absent wrapper gives an empty Optional; the cast to T is unchecked.
        BACnetServiceExecutor service = wrapper.isPresent() ? wrapper.get().getService() : null;
        return Optional.ofNullable((T) service);
    }

    @SuppressWarnings("unchecked")
    @Override
    @NotNull
    public <T extends BACnetServiceExecutor> T getExpectedService(int serviceNumber) throws MissingServiceException {
        // Turns an empty Optional into MissingServiceException.
        Optional<T> serviceOptional = getService(serviceNumber);
        if (!serviceOptional.isPresent())
            throw new MissingServiceException("No service with number " + serviceNumber + " was found");
        return serviceOptional.get();
    }

    @SuppressWarnings("unchecked")
    @Override
    @NotNull
    public <T extends BACnetServiceExecutor> T getExpectedService(@NotNull Class<T> serviceClass) throws MissingServiceException {
        // Matching uses matchesServiceClass, so an interface or superclass of the executor also
        // finds it.
        Optional<T> serviceOptional = getService(serviceClass);
        if (!serviceOptional.isPresent())
            throw new MissingServiceException("No service of " + serviceClass + " was found");
        return serviceOptional.get();
    }


    //Broadcast stuff

    @Override
    @NotNull
    public ReadResult<Void> invokeGlobalBroadcast(@NotNull BACnetUnconfirmedServiceInitiator service) {

        // -1 is the network value this class passes for the global form.
        return invokeBroadcast(service, -1);
    }

    @SuppressWarnings("unchecked")
    @Override
    @NotNull
    public ReadResult<Void> invokeBroadcast(@NotNull BACnetUnconfirmedServiceInitiator service, int network) {
        BACnetBroadcastContainer container = new BACnetBroadcastContainer(network);
        service.getServiceNumber();

        // When not enabled, an already completed UnconfirmedResult holding null is returned, so
        // callers see success although nothing was sent.
        if (dccState == BACnet.DeviceCommunicationControlRequest.ENABLE.ordinal()) {
            return (ReadResult<Void>) new BACnetRequestSender().unconfirmed(context, service, container);
        } else {
            //Do nothing if we are not enabled to transmit
            UnconfirmedResult<Void> result = new UnconfirmedResult<>(20, container);
            result.set(null);
            return result;
        }
    }

    /**
     * Sends initiator global broadcast out all routable network adapters.
     * @param initiator NpduServiceInitiator
     * @return result ReadResult
     */
    @Override
    @NotNull
    public ReadResult<Void> invokeGlobalBroadcast(@NotNull NpduServiceInitiator initiator) {

        // Sends to each routable local network in turn and waits for each result. The first
        // failure stops the loop, later networks are not tried, and the returned result carries
        // that exception; with no networks it succeeds at once.
        BaseResult<Void> finalResult = new BaseResult<>();

        List<BACnetAddress> localNetworks = getRoutableLocalNetworks();
        for (BACnetAddress networkAddress : localNetworks) {
            try {
                ReadResult<Void> result = invokeBroadcast(initiator, networkAddress);
                result.get();
            } catch (Exception e) {
                finalResult.setException(e);
                return finalResult;
            }
        }
        finalResult.set(null);
        return finalResult;
    }

    /**
     * Sends initiator broadcast out a specified network number
     * @param initiator NpduServiceInitiator
     * @param network network number
     * @return result ReadResult
     */
    @Override
    @NotNull
    public ReadResult<Void> invokeBroadcast(@NotNull NpduServiceInitiator initiator, int network) {
        // Starts from an address built from the number with a null second part and swaps in the
        // data link's full address when a local network has that number, e.g. network 5 with a
        // data link on 5 uses that link's address. The one-element array lets the lambda assign
        // it.
        BACnetAddress[] dlAddress = {new BACnetAddress(network, null)};
        Optional<BACnetAddress> odlAddress = getRoutableLocalNetworks().stream().filter(p -> p.getNetwork() == network).findFirst();
        odlAddress.ifPresent(bAddress -> dlAddress[0] = bAddress);
        return invokeBroadcast(initiator, dlAddress[0]);
    }

    @NotNull
    private ReadResult<Void> invokeBroadcast(@NotNull NpduServiceInitiator initiator, BACnetAddress dlAddress) {
        // Exceptions from building or sending come back inside a failed BaseResult and are not
        // thrown to the caller.
        BACnetNpduContainer container = new BACnetNpduContainer(dlAddress, true);

        BaseResult<Void> result = new BaseResult<>();
        try {
            return new BACnetRequestSender().npdu(context, initiator, container);
        } catch (Exception e) {
            result.setException(e);
            return result;
        }
    }

    /**
     * Gets the network numbers of the data links known to the data link manager.
     * @return List<Integer> list of integer network numbers.
     */
    @Override
    public List<Integer> getRoutableLocalNetworkNumbers() {
        // Numbers appear in the order of the data link manager's info list.
        List<BACnetAddress> localNetworks = getRoutableLocalNetworks();
        return localNetworks.stream().map(ln -> ln.getNetwork()).collect(Collectors.toList());
    }

    /**
     * Gets the BACnetAddresses of the data links known to the data link manager.
     * @return List<BACnetAddress>
     */
    private List<BACnetAddress> getRoutableLocalNetworks() {
        // Reads the data link manager through the current Context, so results follow the
        // connection in use now.
        BACnetDataLinkManager dataLinkManager = this.context.getClientProcessor().getProtocol().getDataLinkManager();
        Collection<BACnetDataLinkManager.DataLinkInfo> routableDataLinkInfoList =
                dataLinkManager.getDataLinkInfoList();
        return routableDataLinkInfoList.stream().map(dli -> dli.getAddress()).collect(Collectors.toList());
    }


    private Optional<BACnetServiceExecutorWrapper> getServiceWrapper(int num) {
        // Returns the first wrapper with that number in HashSet order.
        for (BACnetServiceExecutorWrapper wrapper : apduServices) {
            if (wrapper.getServiceNumber() == num) {
                return Optional.of(wrapper);
            }
        }
        return Optional.empty();
    }

    private boolean matchesServiceClass(Class<?> serviceClass, Class<?> expectedClass) {
        if (expectedClass.isInterface()) {
            for (Class<?> iface : serviceClass.getInterfaces()) {
                if (iface.equals(expectedClass)) {
                    return true;
                }
            }
        } else if (serviceClass.equals(expectedClass)) {
            return true;
        }


        Class<?> superClass = serviceClass.getSuperclass();
        return superClass != null && matchesServiceClass(superClass, expectedClass);
    }

    private Optional<BACnetServiceExecutorWrapper> getServiceWrapper(Class<?> serviceClass) {
        // Returns the first wrapper, in HashSet order, whose executor's runtime class matches.
        for (BACnetServiceExecutorWrapper wrapper : apduServices) {
            if (matchesServiceClass(wrapper.getService().getClass(), serviceClass))
                return Optional.of(wrapper);
        }
        return Optional.empty();
    }


    private void shutdownServices() {
    }

    //Helpers
    private final BACnetObjectList objectListHelper;

    public Context getContext() {
        // Callers holding the result keep it after connect or disconnect replaces the field.
        return this.context;
    }

    @Override
    public void enablePortInfo(boolean value) {
        this.enablePortInfo = value;
    }

    @Override
    public int getObjectCount() {
        // Counts what objectListHelper holds, not the accessor map.
        return objectListHelper.getBACnetObjects().size();
    }

    public ConnectionInternal getConnection() {
        // Null while disconnected.
        return this.activeConnection;
    }

    @Override
    public void addNpduService(@NotNull NpduServiceExecutor service) throws DuplicateServiceException {
        // Adapter equality decides duplicates; the message names the executor's message type.
        NpduServiceExecutorAdapter serviceAdapter = new NpduServiceExecutorAdapter(this, service);
        if (!npduServices.add(serviceAdapter))
            throw new DuplicateServiceException("A NPDU service with message type " + service.getMessageType() +
                    " has already been added");

        // If connected, also register with protocol server.
        getServer().ifPresent(server -> server.registerNpduServiceHandler(serviceAdapter));
    }

    private Optional<com.callazo.green.comm.bacnet.protocol.BACnetServer> getServer() {
        // Empty when disconnected or when the connection has no protocol server.
        if (activeConnection == null)
            return Optional.empty();
        return Optional.ofNullable(activeConnection.getBACnetServer());
    }

    @Override
    public boolean removeNpduService(int messageType) {
        // The local set is updated first. The result comes from the net layer's message server,
        // not from whether the local set held an adapter.
        npduServices.removeIf(adapter -> adapter.getMessageType() == messageType);
        // Assumes a connection with a client and a router net layer; it throws while disconnected.
        BACnetClientRequestProcessor requestProcessor =
                (BACnetClientRequestProcessor)this.activeConnection.getClient().getRequestProcessor();
        // The double cast requires the net layer to be a BACnetRouterNetLayer at run time.
        BACnetRouterNetLayer routerNetLayer = (BACnetRouterNetLayer)(Object)requestProcessor.getProtocol().getNetLayer();
        NetworkMessageServer messageServer = routerNetLayer.getNetworkMessageServer();
        return messageServer.unregisterServiceExecutor(messageType);
    }

    @Override
    public DiagnosticInfo diagnosticInfo() {
        // A new DiagnosticInfoImpl is built from this server on each call.
        return new DiagnosticInfoImpl(this);
    }

}
