/*
 * Runs a BACnet Secure Connect link to one or two hubs and maps its state onto the generic
 * Connection life cycle. loadConfiguration reads the max APDU, device instance, derived VMAC,
 * network number, hub URIs and timeout values from the node. initializeServices needs those
 * values: it builds a keystore-backed data link, a protocol stack and server and client services.
 * The data link reports hub state back through updateState, which sets the Connection state and
 * the status text. protocolConnect and protocolDisconnect attach and detach a network port object
 * for the host server. One lock serializes service startup and shutdown.
 */
package com.callazo.green.core.comm.connection;

import com.callazo.green.addonsupport.bacnet.MACAddress;
import com.callazo.green.addonsupport.bacnet.MACAddressFactory;
import com.callazo.green.addonsupport.bacnet.api.BACnetServer;
import com.callazo.green.addonsupport.bacnet.api.BACnetServerFactory;
import com.callazo.green.addonsupport.bacnet.api.connection.DataLink;
import com.callazo.green.addonsupport.bacnet.impl.connection.BACnetDataLinkWrapper;
import com.callazo.green.comm.bacnet.BACnetDataLink;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.protocol.AddressBindingTable;
import com.callazo.green.comm.bacnet.protocol.BACnetClientHelper;
import com.callazo.green.comm.bacnet.protocol.BACnetDevice;
import com.callazo.green.comm.bacnet.protocol.BACnetDeviceSpec;
import com.callazo.green.comm.bacnet.service.BACnetClientRequestProcessor;
import com.callazo.green.comm.bacnetsc.api.SCConnectionStatus;
import com.callazo.green.comm.bacnetsc.api.SCDatalinkBuilder;
import com.callazo.green.comm.bacnetsc.api.SCFactory;
import com.callazo.green.comm.bacnetsc.api.SCManager;
import com.callazo.green.comm.bacnetsc.api.SCStateNotification;
import com.callazo.green.comm.bacnetsc.api.SCTimeoutOptions;
import com.callazo.green.comm.bacnetsc.api.tools.KeystoreHelper;
import com.callazo.green.commbase.Address;
import com.callazo.green.commbase.api.CJCommUtility;
import com.callazo.green.commbase.api.CommEnvironment;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.commbase.api.TuningParameter;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.Feature;
import com.callazo.green.common.FileLogger;
import com.callazo.green.core.comm.DeviceBindingListener;
import com.callazo.green.core.comm.StaticBindingUtility;
import com.callazo.green.core.comm.connection.netport.BACnetSCNetworkPortObject;
import com.callazo.green.core.comm.connection.netport.MyNetworkPortListener;
import com.callazo.green.core.comm.connection.netport.NetworkPort;
import com.callazo.green.core.comm.connection.netport.NetworkPortChangeNotifier;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.main.WebCTRLAddOnConnection;
import com.callazo.green.core.main.WebCTRLHostServerProvider;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.serviceframework.Service;
import com.callazo.green.serviceframework.ServiceManager;

import java.util.UUID;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BACnetSCConnection extends Connection implements NetworkPort, SCTimeoutOptions
{
    private static final CJTrace trace = new CJTrace(BACnetSCConnection.class);
    /**
     * Product property holding the max APDU. A value that is not a number is logged and replaced
     * by 1476 in loadConfiguration.
     */
    private static final String BACNETSC_MAXAPDU_PROP = "bacnetsc.maxapdu";

    private BACnetProtocol protocol;
    /**
     * Created anew by each initializeServices that builds services, then closed and nulled by
     * shutdownServices.
     */
    private BACnetEventConsumer ec;
    /**
     * Taken from the data link built in initializeServices. The capture methods at the end of the
     * class use it, so they depend on that startup having run.
     */
    private SCManager scManager;
    private DeviceBindingListener deviceBindingListener;
    /**
     * Held by both initializeServices and shutdownServices, so a start and a stop cannot
     * interleave their creation and teardown of services and fields.
     */
    private final Object initializationLock = new Object();
    /**
     * Built from the hub statuses in updateState and cleared on AWAITING_ACCEPT and in stop.
     * getStateDetails hides it while the connection is STOPPED.
     */
    private String stateDetails = "";

    private int maxApdu;
    private int deviceInstance;
    private int networkNumber;
    private UUID myUUID;
    private String primaryHubURI;
    private String failoverHubURI;
    /**
     * VMAC derived from the device instance in loadConfiguration. It is given to the data link
     * builder and to the network port object, so both need configuration loaded first.
     */
    private MACAddress myMacAddress;
    /**
     * These six values are read from the node with fallbacks of 15, 120, 10, 10, 300 and 500. They
     * reach the SC stack through the getters below, because this object is passed as the timeout
     * handler.
     */
    private int mimimumReconnectTime;
    private int maximumReconnectTime;
    private int connectionWaitTimeout;
    private int disconnectWaitTimeout;
    private int initiatingHeartbeatInterval;
    private int acceptingHeartbeatInterval;
    /**
     * The node's reference name, used to locate the per-connection keystore.
     */
    private String keystoreID;
    private WebCTRLAddOnConnection webConnection = null;
    private MyNetworkPortListener networkPortListener;
    /**
     * Stays -1 until loadConfiguration sets it from the node's sort value; attachNetworkPortObject
     * uses it as the port instance.
     */
    private int networkPortInstance = -1;

    BACnetSCConnection(CoreNode connNode)
    {
        super(connNode);
        keystoreID = connNode.getReferenceName();
        // The UUID comes from SCUuid.loadUuid when the connection is built and is then passed
        // unchanged to the data link builder.
        myUUID = new SCUuid().loadUuid();
    }

    @Override
    public boolean needsTimeSyncOnConnect(){ return false;}

    @Override
    protected boolean isMonitored()
    {
        return true;
    }

    @Override
    public int getBACnetSystemNetworkNumber()
    {
        return networkNumber;
    }

    public BACnetProtocol getProtocol(){
        return protocol;
    }

    @Nullable
    public MACAddress getMacAddress(){
        // Prefers the address of the live data link. When there is no protocol or no data link
        // yet, it falls back to the configured VMAC, and it returns null only when that is also
        // unset.
        if (protocol != null)
        {
            BACnetDataLink dataLink = protocol.getDataLink();
            if (dataLink != null)
            {
                Address address = dataLink.getAddress();
                return MACAddressFactory.createVMACAddress(address.getMacAddress());
            }
        }
        return myMacAddress == null? null : MACAddressFactory.createVMACAddress(myMacAddress.getBytes());
    }

    @Override
    protected void initializeServices()
    {
        synchronized (initializationLock)
        {
            // Builds services only when no client service exists, so a repeated call while running
            // changes nothing.
            if (getClientService() == null)
            {
                ec = new BACnetEventConsumer(this);
                // The server service is registered before anything that can throw, so the failure
                // path below stops it by the same "<name> Server" name.
                final BACnetServerServiceFactory ssf = new BACnetServerServiceFactory(getName() + " Server", 1, ec, disableFieldEvents);
                ServiceManager.addService(ssf);

                try
                {
                    DataLink dataLink = createDatalink();
                    scManager = SCFactory.getSCManager(dataLink);
                    // Wraps the same data link that the SC manager was created from, so capture
                    // and protocol traffic share one link.
                    BACnetDataLinkWrapper dataLinkWrapper = new BACnetDataLinkWrapper(0, dataLink);
                    boolean logBindingConflicts = StaticBindingUtility.isLogBindingConflictsEnabled();
                    protocol = new BACnetProtocol(getTuningParameter(TuningParameter.TIMEOUT), getTuningParameter(TuningParameter.RETRIES), false, 0, 255);

                    // if testdevice started, create a connection for it
                    DeviceSimulatorStarter simulatorStarter = new DeviceSimulatorStarter();
                    // When a test device can be started, that device runs on this data link in
                    // place of the local device object built by createDevice.
                    if (simulatorStarter.canStartSimulator())
                    {
                        try
                        {
                            // The MAC string comes from getMacAddress. At this point the protocol
                            // exists but has not been started on a data link.
                            String macAddressString = CJCommUtility.createMacAddressString(getMacAddress().getBytes(), MediaType.BACNET_SC, 0);
                            simulatorStarter.startConnectionWithTestDevice(networkNumber, deviceInstance, getName(), false, logBindingConflicts, dataLinkWrapper, protocol, macAddressString);
                        }
                        catch (CJException e)
                        {
                            CJProduct.logFault("Simulator could not start", e);
                        }
                    }
                    else
                    {
                        // creates the BACnetDevice which has all the objects
                        BACnetDevice myDevice = createDevice(logBindingConflicts);
                        protocol.start(myDevice, getName(), dataLinkWrapper, getName() + " Server", deviceInstance, networkNumber, false);
                    }

                    // The client thread count is read from the "bacnet.ip.threads" property, with
                    // the feature value as the default.
                    int numThreads = Core.getIntProperty("bacnet.ip.threads", Feature.BacnetIPThreads.intValue());
                    final BACnetClientServiceFactory csf = new BACnetClientServiceFactory(getName() + " Client", numThreads, protocol);
                    ServiceManager.addService(csf);

                    // The binding listener is created last, after the client service it relies on
                    // is registered.
                    deviceBindingListener = new DeviceBindingListener(this);
                    deviceBindingListener.init();
                }

                catch (CJException ce)
                {
                    // A CJException can only come from the data link or protocol steps, before the
                    // client service is added. Only the server service needs stopping before the
                    // failure is rethrown unchecked.
                    ServiceManager.stop(getName() + " Server");
                    final String msg = "Could not start protocol stack.  Reason: ";
                    if (trace.general)
                        trace.error(msg, ce);
                    throw new CJRuntimeException(msg + ce.getMessage());
                }
            }
        }
    }

    @Override
    public void attachNetworkPortObject(BACnetServer server)
    {
        // Uses the configured instance, network number, max APDU and VMAC, so loadConfiguration
        // must have run. The listener is registered, then the add notification is sent.
        BACnetSCNetworkPortObject networkPort = new BACnetSCNetworkPortObject(networkPortInstance, getName());
        networkPort.setNetworkNumber(getBACnetSystemNetworkNumber());
        networkPort.setApduLength(maxApdu);
        networkPort.setMacAddress(myMacAddress.getBytes());
        networkPortListener = new MyNetworkPortListener(getName(), networkPort, server);
        NetworkPortChangeNotifier.INSTANCE.registerListener(networkPortListener);
        NetworkPortChangeNotifier.INSTANCE.sendAddNotification(networkPort);
   }

    @Override
    public void detachNetworkPortObject()
    {
        // Returns early when nothing is attached, which makes a repeated or premature detach a
        // no-op.
        if (networkPortListener == null)
            return;
        // Sends the remove notification while the listener is still registered, the reverse of the
        // order used in attach.
        NetworkPortChangeNotifier.INSTANCE.sendRemoveNotification(networkPortListener.getMyNetworkPort());
        NetworkPortChangeNotifier.INSTANCE.removeListener(networkPortListener);
        networkPortListener = null;
    }


    /**
     * Creates the BACnet device (that is, the top-level BACnet device object)
     * @return The device object
     */
    @NotNull
    private BACnetDevice createDevice(boolean logBindingConflicts)
    {
        // The binding table replaces existing bindings rather than keeping the first one. Conflict
        // logging follows the static binding setting passed in.
        AddressBindingTable addrBinding = new AddressBindingTable(networkNumber, null);
        addrBinding.setReplaceBindings(true);
        addrBinding.setLogBindingConflicts(logBindingConflicts);
         BACnetDeviceSpec spec = new BACnetDeviceSpec(deviceInstance, CJProduct.getDistName() + " " + deviceInstance, CJProduct.getVendorId(), addrBinding);
        // 0 = segmented both, 3 = no segmentation
        spec.setSegmentationSupported((useBACnetSegmentation ? 0 : 3));
        // Narrowed to short. The default of 1476 fits, but a configured value above 32767 would
        // wrap.
        spec.setMaxAPDU((short)maxApdu);
        spec.setDesc(CommEnvironment.getDeviceDescription());
        spec.setVendorName(CommEnvironment.getVendorNameInSystemLanguage());
        spec.setModelName(CommEnvironment.getModelName());
        spec.setSoftwareVersion(CommEnvironment.getSoftwareVersion());
        return spec;
    }

    private MACAddress createSCVMacFromDeviceInstance(int deviceInstance)
    {
        // The first three bytes of this VMAC become the last three of the result; bytes 0 to 2
        // stay zero. For example, bytes b0 b1 b2 give 00 00 00 b0 b1 b2.
        MACAddress tmp1 = MACAddressFactory.createVMACAddress(deviceInstance);
        byte[] destMacAddress = {0, 0, 0, 0, 0, 0};
        if (deviceInstance == 0)
        {
            // make sure instance 0 does not produce an all-zero VMAC
            destMacAddress[2] = 1;
        }
        else
        {
            for(int i=0; i<3; i++)
            {
                destMacAddress[3+i] = tmp1.getBytes()[i];
            }
        }
        return MACAddressFactory.createVMACAddress(destMacAddress);
    }

    public int getMinimumReconnectTime()
    {
        return mimimumReconnectTime;
    }

    public int getMaximumReconnectTime()
    {
        return maximumReconnectTime;
    }

    public int getConnectionWaitTimeout()
    {
        return connectionWaitTimeout;
    }

    public int getDisconnectWaitTimeout()
    {
        return disconnectWaitTimeout;
    }

    public int getInitiatingHeartbeatTimeout()
    {
        return initiatingHeartbeatInterval;
    }

    public int getAcceptingHeartbeatTimeout()
    {
        return acceptingHeartbeatInterval;
    }

    public boolean isKeystoreUsable()
    {
        // Builds a fresh keystore object on every call, so the answer reflects the keystore as it
        // is now.
        return new BACnetSCConnectionKeystore(keystoreID).isKeystoreUsable();
    }

    private DataLink createDatalink() throws CJException
    {
        try
        {
            BACnetSCConnectionKeystore connKeystore = new BACnetSCConnectionKeystore(keystoreID);
            // Existence and usability are checked separately so the two failures give different
            // messages. Both are caught below and wrapped again with the same message.
            if (!connKeystore.exists())
            {
                throw new CJException("Keystore does not exist");
            }
            if (!connKeystore.isKeystoreUsable())
            {
                throw new CJException("Certificates are missing or not signed");
            }

            String path = connKeystore.getConnKeystorePath();
            String password = connKeystore.getPassword();
            KeystoreHelper keystoreHelper = new KeystoreHelper();
            // The key manager and the trust manager are both loaded from the same keystore path
            // and password.
            keystoreHelper.initKeyManager(path,password);
            keystoreHelper.initTrustManager(path,password);

            // this::updateState receives every hub state change, and this object supplies the
            // timeout getters as the timeout handler.
            SCDatalinkBuilder builder =  SCFactory.datalinkBuilder()
                                                       .setStateObserver(this::updateState)
                                                       .setVMAC(myMacAddress)
                                                       .setUuid(myUUID)
                                                       .setPrimaryHubUri(primaryHubURI)
                                                       .setFailoverHubUri(failoverHubURI)
                                                       .maxAPDULengthAccepted(maxApdu)
                                                       .setTimeoutHandler(this)
                                                       .setKeyManagerFactory(keystoreHelper.getKeyManagerFactory())
                                                       .setTrustManager(keystoreHelper.getTrustManager());
            return builder.create();
        }
        catch (Exception e)
        {
            // Any failure, including builder errors, becomes a CJException that keeps the original
            // message and cause.
            throw new CJException(e.getMessage(), e);
        }
    }

    @Override
    public @NotNull String getStateDetails()
    {
        return getState() == Connection.STOPPED ? "" : stateDetails;
    }

    private String makeStatusMessage(SCConnectionStatus status)
    {
        if (status.lastError.isEmpty())
            return status.statusMessage;
        // With statusMessage "msg", lastError "err" and statusCode 7, the result is "msg/err (7)".
        // With an empty lastError the result is just "msg".
        return status.statusMessage + "/" + status.lastError + " (" + status.statusCode + ")";
    }

    private void recordDisconnectIfConnected()
    {
        // Audits a disconnect only when leaving CONNECTED. The state is set to CONNECTING in every
        // case, since the SC stack keeps trying to reconnect.
        if (getState() == Connection.CONNECTED)
            auditMe(null, "Disconnected from \"" + getName() + "\" connection.");

        setState(Connection.CONNECTING);
    }

    @Override
    protected void recordConnectedState(UserSession user)
    {
        // Replaces the inherited record with a "Connecting" audit. The inherited record runs from
        // updateState once a hub connection is reported.
        auditMe(null, "Connecting to \"" + getName() + "\" connection.");
    }

    private void updateState(SCStateNotification notification)
    {
        stateDetails = makeStatusMessage(notification.primaryStatus);
        // When a failover URI is configured, the text reads "primary & failover", for example "msg
        // & msg2".
        if (!failoverHubURI.isEmpty())
            stateDetails += " & " + makeStatusMessage(notification.failoverStatus);

        switch (notification.state)
        {
            case IDLE:
            case AWAITING_WEBSOCKET:
                recordDisconnectIfConnected();
                break;

            case AWAITING_ACCEPT:
                // The status text just built is cleared while waiting for the hub to accept.
                stateDetails = "";
                setState(Connection.CONNECTING);
                break;

            case CONNECTED_PRIMARY:
            case CONNECTED_FAILOVER:
                // The inherited connected record runs only on the transition into CONNECTED, so
                // repeated connected notifications do not record it again.
                if (getState() != Connection.CONNECTED)
                    super.recordConnectedState(null);

                // An I-Am broadcast goes out on every connected notification, including a switch
                // between primary and failover hubs.
                getClient().sendIAmBroadcast(-1);
                break;

            case DISCONNECTING:
                setState(Connection.DISCONNECTING);
                break;
      
            case FATAL:
                setState(Connection.CONNECTION_FAILED);
                break;
        }
    }

    @Override
    protected void shutdownServices()
    {
        synchronized (initializationLock)
        {
            // The event consumer is closed even when no client service exists.
            if (ec != null)
                ec.close();
            ec = null;

            if (getClientService() != null)
            {
                // Teardown runs in reverse of creation: client service, protocol, binding
                // listener, then the server service.
                ServiceManager.stop(getName() + " Client");
                if (protocol != null)
                    protocol.stop();
                protocol = null;

                if (deviceBindingListener != null)
                    deviceBindingListener.close();
                deviceBindingListener = null;
                ServiceManager.stop(getName() + " Server");
            }
        }
    }

    private BACnetClientHelper getClient()
    {
        // Casts the client service's request processor, so it needs initializeServices to have
        // registered the client service.
        return ((BACnetClientRequestProcessor)getClientService().getRequestProcessor()).getClientHelper();
    }

    @Override
    protected int physicalConnect(UserSession user)
    {
        // The link itself is the SC data link started with the protocol; only success is reported
        // here.
        return 1;   // do nothing protocol-specific
    }

    @Override
    protected void physicalDisconnect()
    {
        // do nothing protocol specific
    }

    /**
     * If the host server is not set up, no network port object is attached. A later detach then
     * finds networkPortListener null and does nothing.
     */
    @Override
    protected void protocolConnect(UserSession user) {
        try {
            // A new host connection object is created on each connect and kept for
            // protocolDisconnect.
            webConnection = new WebCTRLAddOnConnection(this);
            final BACnetServer server = BACnetServerFactory.createServer(webConnection);
            WebCTRLHostServerProvider.getProvider().notifyConnected(webConnection, server);
            attachNetworkPortObject(server);
        }
        catch(IllegalStateException ex)
        {
            // The provider or server factory reports a missing host server with
            // IllegalStateException. The port object is then never attached.
            System.out.println("Host Server was not setup, cannot establish server connection information.");
        }
    }

    @Override
    protected void protocolDisconnect() {
        // Notifies the provider with the connection object stored by protocolConnect, then removes
        // the port object.
        WebCTRLHostServerProvider.getProvider().notifyDisconnected(webConnection);
        detachNetworkPortObject();
    }

    @Override
    protected void disconnect(ConnectionSession session, boolean force) {
        // A disconnect during CONNECTING detaches the port object first. Detaching is harmless
        // when nothing was attached.
        if(getState() == Connection.CONNECTING)
            detachNetworkPortObject();

        super.disconnect(session, force);
    }

    @Override
    protected void loadConfiguration(CoreNode connNode) throws ConnectionException
    {
        try
        {
            // A missing property yields "1476", and a value that is not a number falls back to
            // 1476 below.
            String maxApduProp = CJProduct.getProperty(BACNETSC_MAXAPDU_PROP, "1476");
            maxApdu = Integer.valueOf(maxApduProp);
        }
        catch (NumberFormatException e)
        {
            CJProduct.logFault("Invalid value for "+BACNETSC_MAXAPDU_PROP, e);
            maxApdu = 1476;
        }

        networkPortInstance = connNode.getSort();
        deviceInstance = ConnectionUtility.getDeviceInstance(connNode, deviceInstance);
        // The VMAC is derived only after the device instance has been resolved, because it is
        // computed from that instance.
        myMacAddress = createSCVMacFromDeviceInstance(deviceInstance);
        CoreNetwork networkNode = ConnectionUtility.getNetworkNode(connNode, MediaType.BACNET_SC.toString());
        networkNumber = networkNode.getNetworkNumber();

        // Either URI may be empty, but the check at the end rejects a node where both are empty.
        primaryHubURI = connNode.getExpectedChild("primary_hub_uri").getValueString();
        failoverHubURI = connNode.getExpectedChild("failover_hub_uri").getValueString();
        
        mimimumReconnectTime = connNode.getExpectedChild("minimum_reconnect_time").asInteger().getValue(15);
        maximumReconnectTime = connNode.getExpectedChild("maximum_reconnect_time").asInteger().getValue(120);
        connectionWaitTimeout = connNode.getExpectedChild("connection_wait_timeout").asInteger().getValue(10);
        disconnectWaitTimeout = connNode.getExpectedChild("disconnect_wait_timeout").asInteger().getValue(10);
        initiatingHeartbeatInterval = connNode.getExpectedChild("initiating_heartbeat_interval").asInteger().getValue(300);
        acceptingHeartbeatInterval = connNode.getExpectedChild("accepting_heartbeat_interval").asInteger().getValue(500);

        // This check runs after every other value is read, so a rejected node has still updated
        // those fields.
        if (primaryHubURI.isEmpty() && failoverHubURI.isEmpty())
            throw new ConnectionException("Must specify primary and/or failover URI");
    }

    @Override
    public String getParamDescription()
    {
        Service clientService = getClientService();
        // Empty until a client service exists; otherwise the text comes from its request
        // processor.
        return clientService == null ? "" : clientService.getRequestProcessor().toString();
    }

    @Override
    public void stop(int waitTime)
    {
        // Cleared before the inherited stop runs, so no stale hub status remains after stopping.
        stateDetails = "";
        super.stop(waitTime);
    }

    public void startCapture()
    {
        // Capture files go to the current log directory. The overload below also takes buffer and
        // file size limits and a state callback.
        scManager.startCapture(FileLogger.getCurrentLogDirectory());
    }

    public void startCapture(int bufferSize, long maxFileSize, Consumer<Boolean> captureStateChange)
    {
        scManager.startCapture(FileLogger.getCurrentLogDirectory(), bufferSize, maxFileSize, captureStateChange);
    }

    public void stopCapture()
    {
        scManager.stopCapture();
    }
}
