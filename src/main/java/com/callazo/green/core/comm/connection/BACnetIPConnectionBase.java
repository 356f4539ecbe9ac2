/*
 * Runs the BACnet/IP side of a connection: it holds the local IP, port and network settings and
 * the foreign-device registration state, and it drives connect, disconnect and reconfiguration. On
 * connect, protocolConnect sets the device's max APDU, builds static bindings, registers as a
 * foreign device through the broadcast strategy, starts polling peer cache gateways, and creates
 * the add-on BACnet server with the network port object attached; recordConnectedState then
 * broadcasts I-Am. protocolDisconnect undoes these steps. activateChanges copies pending
 * network-port-object edits into the stored configuration and restarts the connection.
 * broadcastSender, fdStatus and fdMessage are shared by registration, unregistration and
 * getStateDetails.
 */
package com.callazo.green.core.comm.connection;

import com.callazo.green.addonsupport.bacnet.api.BACnetServer;
import com.callazo.green.addonsupport.bacnet.api.BACnetServerFactory;
import com.callazo.green.addonsupport.bacnet.api.service.DuplicateServiceException;
import com.callazo.green.addonsupport.bacnet.data.BACnetHostAddress;
import com.callazo.green.addonsupport.bacnet.data.BACnetIPMode;
import com.callazo.green.addonsupport.bacnet.service.initiate.StandardBACnetServiceInitiators;
import com.callazo.green.comm.IStackStatistic;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.service.BACnetClientRequestProcessor;
import com.callazo.green.comm.objects.BACnetTestDeviceSpec;
import com.callazo.green.comm.objects.NetworkPointManager;
import com.callazo.green.commbase.Address;
import com.callazo.green.commbase.api.CJCommUtility;
import com.callazo.green.commbase.api.IStatGroup;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.commbase.api.TuningParameter;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.comm.DeviceBindingListener;
import com.callazo.green.core.comm.PollBACnetGateways;
import com.callazo.green.core.comm.StaticBindingUtility;
import com.callazo.green.core.comm.connection.netport.BACnetIpNetworkPortObject;
import com.callazo.green.core.comm.connection.netport.MyNetworkPortListener;
import com.callazo.green.core.comm.connection.netport.NetworkPort;
import com.callazo.green.core.comm.connection.netport.NetworkPortChangeNotifier;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.main.WebCTRLAddOnConnection;
import com.callazo.green.core.main.WebCTRLHostServerProvider;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.core.utility.ErrorManager;
import com.callazo.green.serviceframework.ServiceManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public abstract class BACnetIPConnectionBase extends Connection implements NetworkPort, IPSocketConnection
{
    private static final CJTrace trace = new CJTrace(BACnetIPConnectionBase.class);
    /**
     * protocolConnect sets the device to this size and the I-Am broadcast advertises the same
     * value, so the two agree.
     */
    public static final int DEFAULT_MAX_APDU = 1024;    // default max APDU size

    /**
     * Never assigned here; protocolConnect and protocolDisconnect dereference it, so it must be
     * set before the connection connects.
     */
    protected PollBACnetGateways poll;

    protected BACnetEventConsumer ec;
    /**
     * Held by shutdownServices for the whole teardown of the client, protocol, binding listener
     * and server services.
     */
    protected Object initializationLock = new Object();
    /**
     * Stays null until services are initialized and is reset to null by shutdownServices; the
     * statistics getters fall back to the superclass while it is null.
     */
    protected BACnetProtocol myProtocol = null;
    protected DeviceBindingListener deviceBindingListener;

    //for now, keep the test device around
    protected BACnetTestDeviceSpec testDevice = null;

    protected MyNetworkPortListener networkPortListener;
    /**
     * Sent as the device instance in the I-Am broadcast from recordConnectedState.
     */
    protected int deviceInstance = 249999;  // for now

    /**
     * Raw address bytes passed to InetAddress.getByAddress, so the length must be valid for IPv4
     * or IPv6 or getHardwareAddress returns "".
     */
    protected byte[] ipAddress;
    protected int port = 47808;    // 0xBAC0
    protected int networkNumber;
    protected int networkPortInstance = 1;
    protected int serviceTimeout = 100;
    protected int pollInterval = 2;
    /**
     * Decides whether protocolConnect adds the reinitialize-device service to the server.
     */
    protected boolean isNPOWritable;
    /**
     * Handed to the reinitialize-device service when isNPOWritable is true.
     */
    protected String activateChangesPassword = "";

    protected BACnetAddress myAddress;

    protected WebCTRLAddOnConnection webConnection = null;


    enum FDStatus {none, registered, failed};

    /**
     * Starts at none, becomes registered or failed in registerForFD, and returns to none in
     * unregisterForFD.
     */
    public FDStatus fdStatus = FDStatus.none;
    /**
     * Reported by getStateDetails only after registration has cleared broadcastSender while the
     * connection is CONNECTED.
     */
    public String fdMessage = "";
    /**
     * Null means no foreign-device registration or renewal is done; registerForFD clears it on
     * failure and unregisterForFD clears it after unregistering.
     */
    protected BroadcastStrategy broadcastSender = null;


    protected BACnetIPConnectionBase(CoreNode connNode)
    {
        super(connNode);
    }

    protected BACnetClientRequestProcessor getProcessor()
    {
        return (BACnetClientRequestProcessor)getClientService().getRequestProcessor();
    }

    protected byte[] getIpAddress()
    {
        return ipAddress;
    }

    protected void setIpAddress(byte[] ipAddress)
    {
        this.ipAddress = ipAddress;
    }

    protected void setPort(int port)
    {
        this.port = port;
    }

    protected void setPollInterval(int pollInterval)
    {
        this.pollInterval = pollInterval;
    }

    protected void setMyAddress(BACnetAddress myAddress)
    {
        this.myAddress = myAddress;
    }

    public int getDeviceInstance()
    {
        return deviceInstance;
    }

    public int getPort()
    {
        return port;
    }

    public int getNetworkNumber()
    {
        return networkNumber;
    }

    public BACnetAddress getMyAddress()
    {
        return myAddress;
    }

    public BACnetProtocol getProtocol()
    {
        return myProtocol;
    }

    /**
     * Reads the two settings independently, so a failure on one leaves the other unaffected; the
     * fallbacks are not writable and an empty password.
     */
    protected void loadConfiguration(CoreNode connNode) throws ConnectionException
    {
        try
        {
            isNPOWritable = connNode.evalToNode("$cfg/system/enable_bms_npo_modification").asBoolean().getValue();
        }
        catch (CJDataValueException | CoreExpressionException e)
        {  //silence these exceptions, we'll just set it as not writable.
            if(trace.general)
            {
                trace.error("Failed to find system setting", e);
            }
            isNPOWritable = false;
        }
        // capture the password
        try
        {
            activateChangesPassword = connNode.evalToNode("$cfg/system/activate_changes_password").getValueString();
        }
        catch (CoreExpressionException e)
        {  // silence this one, just set it to an empty password
            if(trace.general)
            {
                trace.error("Failed to find system setting", e);
            }
            activateChangesPassword = "";
        }
    }

    protected abstract void loadOverrides();

    public int getBACnetSystemNetworkNumber()
    {
        return networkNumber;
    }

    /**
     * Returns the protocol's statistics list with the event consumer's stat group appended when
     * both exist; the stat group is added to the list the protocol returns.
     */
    public List getStatistics()
    {
        if(myProtocol == null)
            return super.getStatistics();
        List tmp = myProtocol.getStatistics();
        if(ec != null)
        {
            IStatGroup group = ec.getStatGroup();
            if(group != null)
                tmp.add(group);
        }

        return tmp;
    }

    public List<IStackStatistic> getStackStatistics()
    {
        if(myProtocol == null)
            return super.getStackStatistics();
        return myProtocol.getStackStatistics();
    }

    public boolean isMonitored()
    {
        return true;
    }

    public boolean needsTimeSyncOnConnect()
    {
        return false;
    }

    /**
     * Does no physical work and reports 1 unconditionally; all real setup happens in
     * protocolConnect.
     */
    protected int physicalConnect(UserSession user) throws ConnectionException
    {
        return 1;
    }

    protected void physicalDisconnect()
    {
    }

    /**
     * Requires myProtocol and poll to be set. Static-binding failures are only logged as error
     * 4903, and registerForFD fails quietly, so neither makes the connect fail. Server setup runs
     * last; an IllegalStateException there is printed and the connect still succeeds.
     */
    protected void protocolConnect(UserSession user) throws ConnectionException
    {
        // Set the subsystem's maximum APDU length.  That value will never change.
        myProtocol.getDevice().setMaxAPDU((short) DEFAULT_MAX_APDU);
        myProtocol.getDevice().updateMyBinding();

        setNeedNetworkBindings(true);  // mark protocol to get binded

        try
        {
            // establish static bindings and build router network cache
            new StaticBindingUtility(this).establishCacheAndBindings();
        }
        catch (Exception e)
        {
            // report error, but don't throw an exception and cause what other might consider a CONNECT failure
            String msg = "Can not establish static bindings or router network cache. ";
            if (trace.general) trace.error(msg, e);
            ErrorManager.logError(4903, msg + e);
        }

        // Returns without doing anything when no broadcast strategy or no foreign-device address
        // is configured.
        registerForFD(); // Even if we fail we don't want the connection to fail!

        /*
         * Starting polling of other peer cache gateways.  If the list changes, they will detect the change
         * and thus we don't need to monitor the binding configuration.  This allows the gateways
         * to change after the connection is started.
         */
        Collection gateways = new StaticBindingUtility(this).findPeerCacheGateways();
        if (trace.general) trace.info("Found " + gateways.size() + " peer cache gateways to poll.");
        if (trace.detail) trace.info(gateways.toString());
        // Polling covers only the gateways found now; the comment above explains why later list
        // changes need no monitoring here.
        poll.registerForPolling(gateways, pollInterval);

        try
        {
            // Kept in a field because recordConnectedState, protocolDisconnect and getMaxApdu all
            // use this same connection object.
            webConnection = new WebCTRLAddOnConnection(this);
            BACnetServer server = BACnetServerFactory.createServer(webConnection);
            WebCTRLHostServerProvider.getProvider().notifyConnected(webConnection, server);

            attachNetworkPortObject(server);
            if (isNPOWritable)
            {
                try
                {
                    // A DuplicateServiceException, which can occur if the server already holds
                    // this service, is only logged, and the rest of the connect goes on.
                    server.addService(new ReinitializeDeviceServiceExecute(activateChangesPassword));
                } catch (DuplicateServiceException e)
                {
                    if (trace.general)
                    {
                        trace.error("Not re-adding reinitialize device service ", e);
                    }
                }
            }


        }catch (IllegalStateException ex)
        {
            System.out.println("Host Server was not setup, cannot establish server connection information.");
        }
    }

    @Override
    protected void recordConnectedState(UserSession user)
    {
        super.recordConnectedState(user);

        // Builds a server from the webConnection stored by protocolConnect and broadcasts I-Am
        // with the device instance, DEFAULT_MAX_APDU and the vendor id; the segmentation code is
        // 0x00 or 0x03, depending on useBACnetSegmentation. It runs after the superclass has
        // recorded the connected state.
        BACnetServer server = BACnetServerFactory.createServer(webConnection);
        server.invokeGlobalBroadcast(StandardBACnetServiceInitiators.iAm(deviceInstance, DEFAULT_MAX_APDU,
                                                                         useBACnetSegmentation ? 0x00 : 0x03,
                                                                         CJProduct.getVendorId()));
    }

    /**
     * Undoes protocolConnect: it tells the provider the connection is gone, drops foreign-device
     * registration, removes the network port object and stops gateway polling.
     */
    protected void protocolDisconnect()
    {
        WebCTRLHostServerProvider.getProvider().notifyDisconnected(webConnection);
        unregisterForFD();              // No big deal if we fail!
        detachNetworkPortObject();
        poll.unregisterForPolling();
    }

    public void detachNetworkPortObject()
    {
        if (networkPortListener == null)
            return;
        // Sends the remove notification while the listener is still registered, then removes the
        // listener.
        NetworkPortChangeNotifier.INSTANCE.sendRemoveNotification(networkPortListener.getMyNetworkPort());
        NetworkPortChangeNotifier.INSTANCE.removeListener(networkPortListener);
    }

    /**
     * Does nothing unless a network port object exists and has pending changes. The pending values
     * are read before stop(0), which detaches the port object. If writing the configuration fails,
     * a ConnectionInitializationException is thrown before start runs, so the connection stays
     * stopped.
     */
    public void activateChanges() throws ConnectionException
    {
        if(networkPortListener == null)
        {
            return;
        }
        BACnetIpNetworkPortObject npo = (BACnetIpNetworkPortObject)networkPortListener.getMyNetworkPort();
        if(npo.getChangesPending())
        {
            int baCnetIPMode = npo.getBACnetIPMode();
            BACnetHostAddress.Choice fdHostChoice = npo.getFDHostChoice();
            Object fdAddress = null;
            // A host IP address gives a byte array and a host name gives a string; any other
            // choice leaves fdAddress null.
            if(fdHostChoice == BACnetHostAddress.Choice.hostIpAddress)
            {
                fdAddress = npo.getFDAddress();
            }
            else if (fdHostChoice == BACnetHostAddress.Choice.hostName)
            {
                fdAddress = npo.getFDHostName();
            }
            int fdSubscriptionLifetime = npo.getFDSubscriptionLifetime();
            int fdAddressPort = npo.getFDAddressPort();

            // Stop the connection
            stop(0);

            CoreDataSession session = null;

            // Save changes to configuration
            try
            {
                session = CoreDataSession.open(1);
                CoreNode connNode = session.getRoot().evalToNode(connNodePath);

                // The subscription lifetime is stored as the register-FD tuning interval, the same
                // parameter getFdInterval reads.
                connNode.getChild("tuningparams").getChild(TuningParameter.BACNET_REGISTERFD_INTERVAL.toString()).asInteger().setValue(fdSubscriptionLifetime);

                // Mode 0 maps to "local" and any other mode to "bms".
                String foreignDevice = baCnetIPMode == 0 ? "local" : "bms";
                connNode.getChild("foreign_device").setValueString(foreignDevice);
                // The media type follows the runtime class: BACnetIPConnection gives BACNET_IP and
                // any other subclass gives BACNET_IPV6.
                MediaType mediaType = (this instanceof BACnetIPConnection) ? MediaType.BACNET_IP : MediaType.BACNET_IPV6;
                if (fdHostChoice == BACnetHostAddress.Choice.hostIpAddress)
                    fdAddress = CJCommUtility.createMacAddressString((byte [])fdAddress, mediaType, fdAddressPort);

                connNode.getChild("fd_host_address").setValueString((String) fdAddress);

                // Commits only when a node actually changed; otherwise the session is just closed
                // in the finally block.
                if(session.hasModifiedNode())
                {
                    session.commit();
                }
            }
            catch (Exception e)
            {
                String msg = "Error loading configuration information for " + getName() + ".  Reason: ";
                if (trace.general) trace.error(msg, e);
                throw new ConnectionInitializationException(msg + e.getMessage());
            }
            finally
            {
                if (session != null)
                {
                    session.close();
                }
            }
            // start the connection up with the new settings.
            start(false);
        }
    }

    protected abstract void initializeServices() throws ConnectionInitializationException ;

    /**
     * The event consumer is closed before the lock is taken. Everything else runs under
     * initializationLock and only while a client service exists, in this order: client, test
     * device objects and the network point manager, protocol, binding listener, server.
     */
    protected void shutdownServices()
    {
        if (ec != null) ec.close();
        synchronized(initializationLock)
        {
            if (getClientService() != null)
            {
                ServiceManager.stop(getName() + " Client");
                //stop network point manager
                if (testDevice != null)
                {
                    testDevice.stopObjects();
                    NetworkPointManager.getNetworkPointManager().stop();
                }
                //stop my protocol
                if (myProtocol != null)
                {
                    myProtocol.stop();
                }
                myProtocol = null;

                if (deviceBindingListener != null)
                {
                    deviceBindingListener.close();
                }
                deviceBindingListener = null;

                ServiceManager.stop(getName() + " Server");
            }
        }
    }


    /**
     * Reads the max APDU from the web connection's device, not DEFAULT_MAX_APDU, so webConnection
     * must already be set by protocolConnect.
     */
    protected short getMaxApdu()
    {
        return webConnection.getBACnetDevice().getMaxApdu();
    }

    protected int getFdInterval()
    {
        return getTuningParameter(TuningParameter.BACNET_REGISTERFD_INTERVAL).getValue();
    }

    /**
     * Reports foreign mode only when a strategy exists and supports foreign registration;
     * otherwise it reports normal.
     */
    protected BACnetIPMode.Values getFdMode()
    {
        BroadcastStrategy fdrStrategy = getFDRStrategy();

        if((fdrStrategy != null) && (fdrStrategy.supportsForeignRegistration()))
            return BACnetIPMode.Values.foreign;

        return BACnetIPMode.Values.normal;
    }

    protected Address getFdAddress()
    {
        BroadcastStrategy fdrStrategy = getFDRStrategy();

        if(fdrStrategy == null)
            return null;

        return fdrStrategy.getCurrentAddress();

    }

    protected String getFdHostName()
    {
        BroadcastStrategy fdrStrategy = getFDRStrategy();
        if(fdrStrategy == null)
            return null;

        return(fdrStrategy.getCurrentHostName());
    }

    /**
     * Registration is skipped when there is no sender, or when the sender has no address and a
     * null or empty host name. For example, a null address with host name "" returns at once and
     * leaves fdStatus unchanged.
     */
    private void registerForFD()
    {
        if(broadcastSender == null || (broadcastSender.getCurrentAddress() == null &&
           (broadcastSender.getCurrentHostName() == null ||
           broadcastSender.getCurrentHostName().isEmpty())
           ))
        {
            return;
        }

        try
        {
            broadcastSender.register(this);
            fdMessage = "";
            fdStatus = FDStatus.registered;
        }
        catch(CJException e)
        {
            fdStatus = FDStatus.failed;
            Address currentAddress = broadcastSender.getCurrentAddress();
            String toMsg = "";
            if(currentAddress != null)
            {
                toMsg = " to " + currentAddress;
            }
            fdMessage = "Registration" + toMsg + " failed.  Possible issue is controller is not enabled as a BBMD." +
                        "  Once fixed, restart this connection.";

            if (trace.general) trace.error(fdMessage, e);

            // Clearing the sender stops renewals, makes getStateDetails show fdMessage, and keeps
            // unregisterForFD from running.
            broadcastSender = null;     // Don't retry renewal!
        }
    }

    @NotNull
    public String getStateDetails()
    {
        // For example, after a failed registration on a CONNECTED connection this returns the
        // failure text. With no sender ever configured, fdMessage is still "", so "" is returned.
        if((broadcastSender == null) &&
            (getState() == Connection.CONNECTED))
            {
                return(fdMessage);
            }

        return("");
    }

    /**
     * Acts only when the sender has an address. A sender with only a host name and a null address
     * is not unregistered, and the FD fields stay as they are.
     */
    private void unregisterForFD()
    {
        if(broadcastSender != null && broadcastSender.getCurrentAddress() != null)
        {
            broadcastSender.unregister(this);
            broadcastSender = null;
            fdMessage = "";
            fdStatus = FDStatus.none;
        }
    }

    /**
     * The processor text is included only when a client service exists; the MAC address comes from
     * getHardwareAddress and may be "".
     */
    public String getParamDescription()
    {
        return (getClientService() == null ? "" : getProcessor().toString()) + " MAC Address=" + getHardwareAddress() +
                " DisableFieldEvents=" + disableFieldEvents;
    }

    /**
     * Uses a new factory on each call, so the strategy reflects the given node's current
     * configuration.
     */
    protected BroadcastStrategy getBroadcastStrategy(CoreNode connNode) throws ConnectionException
    {
        BroadcastStrategyFactory fdSelector = new BroadcastStrategyFactory();
        return fdSelector.getStrategy(connNode);
    }

    protected String getHardwareAddress()
    {
        try
        {
            // getByInetAddress returns null when no interface owns the address; the exception that
            // follows is caught below, and "" is returned.
            NetworkInterface myInterface = NetworkInterface.getByInetAddress(InetAddress.getByAddress(ipAddress));
            byte [] hwAddress = myInterface.getHardwareAddress();
            return CJCommUtility.createMacAddressString(hwAddress, MediaType.ETHERNET, -1);
        }
        catch (Exception e)
        {
            if(trace.general)
            {
                trace.error("Can't get MAC address for " + ipAddress, e);
            }
        }

        return "";
    }

    /**
     * Static; it builds a strategy from the node only to read its address and does not touch
     * broadcastSender.
     */
    static protected Address testSelectedForeignDevice(CoreNode connNode) throws ConnectionException
    {
        BroadcastStrategyFactory fdSelector = new BroadcastStrategyFactory();
        BroadcastStrategy strategy = fdSelector.getStrategy(connNode);
        return strategy.getCurrentAddress();
    }

    //node should be the BACnet/BACnet IPv6 connection node
    public void registerFDAfterDownload(CoreNode node)
    {
        try
        {
            // Get address from configuration node
            Address currentAddress = getIPAddressFromNode(node);

            // Re-registers only when the downloaded node's address equals the address of the
            // active sender; otherwise, including when there is no sender, nothing happens.
            if(currentAddress == null || broadcastSender == null || broadcastSender.getCurrentAddress() == null)
                return;

            if(currentAddress.equals(broadcastSender.getCurrentAddress()))
            {
                registerForFD();
            }
        }
        catch(ConnectionException e)
        {
            if (trace.general) trace.error("Can't get address for " + node, e);
        }
    }

    protected abstract Address getIPAddressFromNode(CoreNode node) throws ConnectionException;

    /**
     * Null after a failed registration or an unregister, so callers must check for null.
     */
    public BroadcastStrategy getFDRStrategy()
    {
        return broadcastSender;
    }
}
