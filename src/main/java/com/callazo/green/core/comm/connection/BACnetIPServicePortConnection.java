/*
 * Keeps one BACnet/IP service-port connection alive, from loading its settings through building
 * the protocol stack, learning its network number from a router, publishing a network port object,
 * and restarting after the module drops. initializeServices builds the server service, the
 * protocol stack and the client service. protocolConnect then sends a service-port routing request
 * and blocks in waitForServicePortResponse until the stack thread calls stackEvent, which hands
 * over the reply through servicePortRoutingInfoLock. shutdownServices breaks that wait by setting
 * connectionInterrupted under the same lock. subsequentStop and subsequentStart tear the
 * connection down and rebuild it under connectionLock, saving user sessions in between.
 * isServicePortConnectionCommunicating drives the restarts through the helper.
 */
package com.callazo.green.core.comm.connection;

import com.callazo.green.addonsupport.bacnet.api.BACnetServer;
import com.callazo.green.addonsupport.bacnet.api.BACnetServerFactory;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.protocol.ALCServicePortRoutingInfo;
import com.callazo.green.comm.bacnet.protocol.AddressBindingTable;
import com.callazo.green.comm.bacnet.protocol.BACnetDataLinkIP;
import com.callazo.green.comm.bacnet.protocol.BACnetMinDeviceSpec;
import com.callazo.green.comm.bacnet.protocol.BACnetServicesSupported;
import com.callazo.green.comm.bacnet.protocol.WritePropertyServiceExecute;
import com.callazo.green.commbase.StackListener;
import com.callazo.green.commbase.api.CommEnvironment;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.commbase.api.TuningParameter;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTimer;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.Feature;
import com.callazo.green.core.comm.connection.netport.BACnetIpv4NetworkPortObject;
import com.callazo.green.core.comm.connection.netport.MyNetworkPortListener;
import com.callazo.green.core.comm.connection.netport.NetworkPortChangeNotifier;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.main.WebCTRLAddOnConnection;
import com.callazo.green.core.main.WebCTRLHostServerProvider;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.serviceframework.ServiceManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Connection for BACnet IP Service Port connections
 */
public class BACnetIPServicePortConnection extends BACnetIPConnection implements StackListener {

    private final static CJTrace trace = new CJTrace(BACnetIPServicePortConnection.class);

    /**
     * Monitor for the hand-off between stackEvent on the stack thread and
     * waitForServicePortResponse on the connecting thread; it guards
     * receivedServicePortRoutingInfo, connectionInterrupted and routingInfo.
     */
    private final Object servicePortRoutingInfoLock = new Object();

    /**
     * Set by stackEvent when a routing reply arrives and cleared once waitForServicePortResponse
     * has used the reply, so the next request waits for a new reply.
     */
    private boolean receivedServicePortRoutingInfo;

    /**
     * Set by interruptWaitForServicePortResponse during shutdown and cleared only when
     * initializeServices builds new services; while it is set, waitForServicePortResponse throws
     * InterruptedException instead of waiting.
     */
    private boolean connectionInterrupted;

    private ALCServicePortRoutingInfo routingInfo;

    /**
     * Created once by startConnWatcher and set to null by stopWatcher, so a later initialization
     * can start a new watcher thread.
     */
    private BACnetIPServicePortConnectionWatcher connWatcher;

    BACnetIPServicePortConnectionWatcher getConnWatcher() {
        return connWatcher;
    }

    /**
     * Highest invoke ID handed to BACnetProtocol, read from the bacnet.maxinvokeid property with
     * 255 as the default.
     */
    private static int MAX_INVOKE_ID = CJProduct.getIntProperty("bacnet.maxinvokeid", 255);

    /**
     * Seconds that waitForServicePortResponse waits for the router's routing reply, 40 by default.
     */
    private static int NETWORK_NUMBER_RESPONSE_TIMEOUT = CJProduct.getIntProperty("connection.bacnetipserviceport.netnumresponsetimeout", 40);

    /**
     * Total seconds that isServicePortConnectionCommunicating keeps retrying, 360 by default; the
     * timer is checked only between retry rounds.
     */
    private static int USB_STARTUP_TIMEOUT = CJProduct.getIntProperty("connection.bacnetipserviceport.usbstartuptimeout", 360);

    /**
     * Length in seconds of each inner polling round in isServicePortConnectionCommunicating; at
     * the default of 180 and a 30-second sleep, each round checks the state six times.
     */
    private static int RESTART_CONNECTION_TIMEOUT = CJProduct.getIntProperty("connection.bacnetipserviceport.autorestarttimeout", 180);

    /**
     * True until protocolConnect gets past the network number request;
     * initializeServicePortConnection, stop and subsequentStop set it back to true, and
     * isFirstTimeThru exposes it inside the package.
     */
    private boolean firstTimeThru = true;

    private BACnetIPServicePortConnectionHelper connHelper;

    boolean isFirstTimeThru() {
        return firstTimeThru;
    }

    private void setFirstTimeThru(boolean firstTimeThru) {
        this.firstTimeThru = firstTimeThru;
    }

    public BACnetIPServicePortConnectionHelper getConnHelper() {
        return connHelper;
    }

    /**
     * Users that were connected when subsequentStop ran; connectSavedUserSessions replays them,
     * and every save replaces the list.
     */
    private ArrayList<UserSession> savedUserSessions = new ArrayList<UserSession>();

    BACnetIPServicePortConnection(CoreNode connNode) {
        super(connNode);
        if (trace.general) {
            trace.info("Created BACnetIPServicePortConnection object :" + this);
        }
        // The helper keeps a back-reference to this connection and holds the connection info and
        // event checker used below.
        connHelper = new BACnetIPServicePortConnectionHelper(this);
    }

    public void setNetworkNumber(int networkNumber) {
        this.networkNumber = networkNumber;
    }

    public ALCServicePortRoutingInfo getRoutingInfo() {
        return routingInfo;
    }

    private void setRoutingInfo(ALCServicePortRoutingInfo routingInfo) {
        if (trace.verbose) {
            trace.info("In setRoutingInfo - device instance = " + routingInfo.getDeviceInstance());
        }
        this.routingInfo = routingInfo;
    }


    /**
     * Reads settings from the node. The current deviceInstance is the fallback, 0xBAC0 is the port
     * fallback, 0 is the network number hint, and the current serviceTimeout is the timeout
     * fallback. It then installs fresh connection info, starts the background threads and blocks
     * in the helper until the first IP address is assigned.
     */
    @Override
    protected void loadConfiguration(CoreNode connNode) throws ConnectionException {
        if (trace.verbose) {
            trace.info("In the loadConfiguration method");
        }
        deviceInstance = ConnectionUtility.getDeviceInstance(connNode, deviceInstance);
        port = ConnectionUtility.getPort(connNode, 0xBAC0);

        // Don't allow auto discovery on Service Port Connection device
        disableFieldEvents = true;

        // Allow user to specify a network number hint
        networkNumber = ConnectionUtility.getNetworkNumber(connNode, 0);

        serviceTimeout = Core.getIntProperty("connection.bacnetip.timeout", serviceTimeout);

        // The node's sort value becomes the instance number of the network port object built in
        // attachNetworkPortObject.
        networkPortInstance = connNode.getSort();

        initializeServicePortConnection();
        if (trace.verbose) {
            trace.info("in the loadConfig - firstTimeThru = " + isFirstTimeThru());
        }
        connHelper.waitForInitialIPAddressAssignment();
        if (trace.verbose) {
            trace.info("in load config - exiting");
        }
    }

    /**
     * A new BACnetIPServicePortConnectionInfo is made on every configuration load, so an assigned
     * address or error code from an earlier run is dropped before the watcher and event checker
     * start.
     */
    private void initializeServicePortConnection() {
        if (trace.on) {
            trace.info("In CONN - initializeServicePortConnection");
        }
        connHelper.setConnInfo(new BACnetIPServicePortConnectionInfo());
        setFirstTimeThru(true);
        startConnWatcher();
        connHelper.startConnEventChecker();
    }

    private void startConnWatcher() {
        // The null check keeps repeated configuration loads from starting a second watcher thread
        // while one still exists.
        if (connWatcher == null) {
            if (trace.verbose) {
                trace.info(" Starting the the connection watcher thread");
            }
            connWatcher =  new BACnetIPServicePortConnectionWatcher(this, getPort());
            connWatcher.getThread().start();
        }
    }


    @Override
    protected void validateStartConditions(CoreNode node) throws ConnectionInitializationException {
        if (trace.on) {
            trace.info("In the validateStartConditions method");
        }
        List<CoreNode> connPoints = findMyConnectionPoints(node.getSession());
        if (connPoints.isEmpty()) {
            throw new ConnectionInitializationException("Connection is not used.");
        }
    }

    @Override
    protected void initializeServices() throws ConnectionInitializationException {
        if (trace.on) {
            trace.info("In the initializeServices method");
        }
        // Set up UDP Stack for both discovery & accept
        synchronized (initializationLock) {
            if (ServiceManager.lookupProcessor(getName() + " Client") == null) {
                // only initialize the services if they don't already exist
                synchronized (servicePortRoutingInfoLock) {
                    // Clears an interruption left by an earlier shutdown, so the next routing wait
                    // on these new services can proceed.
                    connectionInterrupted = false;
                }

                // Thread count for the client service, from the bacnet.ip.threads property with
                // the Feature value as the default.
                int numThreads = Core.getIntProperty("bacnet.ip.threads", Feature.BacnetIPThreads.intValue());

                // start the server service
                BACnetServerServiceFactory sf = new BACnetServerServiceFactory(getName() + " Server", 1, ec, getDisableFieldEvents());
                ServiceManager.addService(sf);

                try {
                    BACnetDataLinkIP dataLink = new BACnetDataLinkIP(port, getMyAddress());
                    myProtocol = new BACnetProtocol(getTuningParameter(TuningParameter.TIMEOUT), getTuningParameter(TuningParameter.RETRIES), false, 0, MAX_INVOKE_ID);
                    // Address bindings start with the configured network number hint;
                    // waitForServicePortResponse later calls setMyNetwork with the number the
                    // router returns.
                    AddressBindingTable addrBinding = new AddressBindingTable(networkNumber, null);
                    addrBinding.setReplaceBindings(true);

                    // Set up known devices and addresses we can talk to here
                    BACnetMinDeviceSpec myDevice
                            = new BACnetMinDeviceSpec(deviceInstance, CJProduct.getDistName() + " " + deviceInstance, CJProduct.getVendorId(), addrBinding);
                    // fill in some more device properties
                    myDevice.setDesc(CommEnvironment.getDeviceDescription());
                    myDevice.setVendorName(CommEnvironment.getVendorNameInSystemLanguage());
                    myDevice.setModelName(CommEnvironment.getModelName());
                    myDevice.setSoftwareVersion(CommEnvironment.getSoftwareVersion());

                    // The stack starts with the hinted network number, because the real one is
                    // learned only after protocolConnect asks the router.
                    myProtocol.start(myDevice, getName(),dataLink, getName() + " Server", deviceInstance, networkNumber, false);


                } catch (CommException ce) {
                    String msg = "Could not start protocol stack.  Reason: ";
                    if (trace.general) {
                        trace.error(msg, ce);
                    }
                    stopPartialStart();
                    throw new CJRuntimeException(msg + ce.getMessage());
                } catch (Exception ex) {
                    String msg = "Exception in InitializeServices.  Reason: ";
                    if (trace.general) {
                        trace.error("In InitializeServices Exception: " + msg, ex);
                    }
                    if (trace.general) {
                        trace.error(msg, ex);
                    }
                    ex.printStackTrace();
                    stopPartialStart();
                    throw new ConnectionInitializationException(msg + ex.getMessage());

                }

                // Registered last because its name is the marker that initializeServices and
                // shutdownServices check.
                BACnetClientServiceFactory csf = new BACnetClientServiceFactory(getName() + " Client", numThreads, myProtocol);
                ServiceManager.addService(csf);


                //Register stack listener

                myProtocol.getNetLayer().registerStackListener(this);

                myProtocol.getServer().registerConfirmedServiceHandler(BACnetServicesSupported.WRITE_PROPERTY, new WritePropertyServiceExecute());

            }
        }
            if (trace.verbose) {
                trace.info("exiting initializeServices");
            }
    }

    /**
     * Only the stack and the server service exist at this point, because the client service is
     * registered after the stack starts.
     */
    private void stopPartialStart() {
        if (myProtocol != null) {
            myProtocol.stop();
        }
        myProtocol = null;
        ServiceManager.stop(getName() + " Server");
    }

    @Override
    protected void protocolConnect(UserSession user) throws ConnectionException {
        if (trace.on) {
            trace.info("In the protocolConnect method");
        }

        // setup NetworkNumber
        getNetworkNumberFromRouter();
        setState(Connection.CONNECTED);
        setFirstTimeThru(false);
        try {
            // setup Host Connection
            webConnection = new WebCTRLAddOnConnection(this); // Wrapper around ourself
            BACnetServer server = BACnetServerFactory.createServer(webConnection);
            // register server as provider of connection...
            WebCTRLHostServerProvider.getProvider().notifyConnected(webConnection, server);
            attachNetworkPortObject(server);
        } catch (IllegalStateException ex) {
            System.out.println("Host Server was not setup, cannot establish server connection information.");
        }
    }

    @Override
    public void attachNetworkPortObject(BACnetServer server) {
        // attach to network port object
        BACnetIpv4NetworkPortObject networkPort = new BACnetIpv4NetworkPortObject(networkPortInstance, getName(), false);
        networkPort.setPort(port);

        byte[] ipAddress = new byte[4];
        BACnetIPServicePortConnectionInfo connInfo =  connHelper.getConnInfo();
        byte[] macAddress = connInfo.getAssignedAddress().getMacAddress();
        System.arraycopy(macAddress, 0, ipAddress, 0, 4);
        networkPort.setIpAddress(ipAddress);
        networkPort.setIpSubnetMask(connInfo.getSubnetMask());
        networkPort.setIpDefaultGateway(new byte[4]);
        networkPort.setNetworkNumber(getNetworkNumber());
        networkPort.setApduLength(getMaxApdu());
        networkPort.setBACnetIpMode(getFdMode());

        networkPortListener = new MyNetworkPortListener(getName(), networkPort, server);

        NetworkPortChangeNotifier.INSTANCE.registerListener(networkPortListener);
        NetworkPortChangeNotifier.INSTANCE.sendAddNotification(networkPort); //register and add Web interface objects
    }

    /**
     * Does nothing and returns false when no client service exists. Otherwise it sends the routing
     * request with the current network number and port. A timeout or an error reply becomes
     * ConnectionInitializationException 4028 and an interruption becomes 4029, so a normal return
     * with a client service always means true.
     */
    boolean getNetworkNumberFromRouter() throws ConnectionInitializationException {
        if (trace.verbose) {
            trace.info("In getNetworkNumberFromRouter");
        }
        boolean servicePortResponded = false;
        if(getClientService() != null) {
            try {
                getProcessor().getClientHelper().sendRequestServicePortRouting(getNetworkNumber(), getPort());
                try {
                    servicePortResponded = waitForServicePortResponse();
                } catch (ConnectionException e) {
                    throw new ConnectionInitializationException(4028, e.getMessage());
                }
                if (!servicePortResponded) {
                    throw new ConnectionInitializationException(4028, "");
                }
            } catch (InterruptedException e) {
                if (trace.verbose) {
                    trace.info("Get InterruptedException while getting network number from router.");
                }
                throw new ConnectionInitializationException(4029, "");
            }
        }
       return servicePortResponded;
    }


    @Override
    protected void shutdownServices() {
        if (trace.on) {
            trace.info("In the shutdownServices method");
        }

        // clean up UDP Stack for both Discovery & Accept
        synchronized (initializationLock) {
            if (getClientService() != null) {
                interruptWaitForServicePortResponse();
                ServiceManager.stop(getName() + " Client");
                if (myProtocol != null) {
                    myProtocol.stop();
                }
                myProtocol = null;
                ServiceManager.stop(getName() + " Server");
            }
        }
    }

    @Override
    protected void protocolDisconnect() {
        setState(Connection.NOT_CONNECTED); // Set to disconnected before removing host server
        WebCTRLHostServerProvider.getProvider().notifyDisconnected(webConnection);
        detachNetworkPortObject();
    }

    @Override
    public boolean isMonitored() {
        return true;
    }

    @Override
    public String getParamDescription() {
        try {
            return ((getProcessor().toString() + " MAC Address=" + getMyAddress().toString() + " DisableFieldEvents=" + disableFieldEvents));
        } catch (Throwable e) {
            if (trace.verbose) {
                trace.info("Unable to get the toString() due to NPE");
            }
             return("");
        }
    }

    /**
     * Called by the protocol stack; other event types are ignored. notify wakes one thread waiting
     * on the lock, which is waitForServicePortResponse.
     */
    public void stackEvent(int type, Object argument)  {
        // 10 = service port routing info received
        if (type == 10) {
           synchronized (servicePortRoutingInfoLock) {
               receivedServicePortRoutingInfo = true;
               setRoutingInfo((ALCServicePortRoutingInfo) argument);
               if (trace.verbose) {
                   trace.info("In stackEvent - device instance = " + routingInfo.getDeviceInstance());
               }
               servicePortRoutingInfoLock.notify();
           }
        }
    }

    /**
     * Loops under the lock: stop with false once the timer has expired, throw if shutdown set
     * connectionInterrupted, otherwise wait on the lock through the timer. Because the flag is
     * tested after each wait, a reply that landed between sending the request and taking the lock
     * is still picked up. A thread interrupt is only logged, so only a timeout, a shutdown or a
     * reply ends the wait.
     */
    private boolean waitForServicePortResponse() throws InterruptedException, ConnectionException {
        synchronized(servicePortRoutingInfoLock) {
          CJTimer timer = new CJTimer(NETWORK_NUMBER_RESPONSE_TIMEOUT, TimeUnit.SECONDS);
          do {
              if (timer.expired()) {
                  return false;
              }
              if (connectionInterrupted) {
                  throw new InterruptedException();
              }
              try {
                  timer.waitUntilExpired(servicePortRoutingInfoLock);
              } catch (InterruptedException e) {
                  if (trace.on) {
                      trace.error(" Connection process interrupted while waiting on service port response", e);
                  }
                  if (trace.verbose) {
                      trace.info("Did not receive network number in expected time");
                  }
              }
          } while (!receivedServicePortRoutingInfo);
          // Throws ConnectionException when the reply carries an error code; otherwise it stores
          // the returned network number.
          processResponseFromConnectionDevice(routingInfo);
          // Moves the stack from the hinted network number to the one the router returned.
          myProtocol.setMyNetwork(getNetworkNumber());
          receivedServicePortRoutingInfo = false;
          if (trace.verbose) {
              trace.info("Network number returned from the router is: " + getNetworkNumber());
          }
          return true;
        }
    }

    private void interruptWaitForServicePortResponse() {
        synchronized(servicePortRoutingInfoLock) {
            // The flag stays set until initializeServices creates new services, so the waiter
            // sees it when it re-acquires the lock.
            connectionInterrupted = true;
            servicePortRoutingInfoLock.notify();
        }
    }

    /**
     * An error code above zero is logged, with extra text for code 1. The connection is then
     * disconnected, added to the ConnectionManager check-timer list, set NOT_CONNECTED, and
     * ConnectionException 4033 is thrown. A code of zero or below is success, and the reply's
     * service port network becomes the network number.
     */
    private void processResponseFromConnectionDevice(ALCServicePortRoutingInfo argument) throws ConnectionException {
        ALCServicePortRoutingInfo routingInfo =  argument;
        int errorCode = routingInfo.getErrorCode();
        if (errorCode > 0) {
            if (trace.on) {
                trace.error("Error code:" + errorCode + " returned when processing service port connection response.");
            }
            String msg = "Error processing service port connection response when trying to establish connection.";
            if (errorCode == 1) {
               msg = msg + "  Failed to assign network number - no available network numbers for auto assignment process.";
            }
            CommEnvironment.logError(errorCode, msg);
            disconnect(null, true);
            ConnectionManager.addToCheckTimerList(this);
            setState(Connection.NOT_CONNECTED);
            throw new ConnectionException(4033, "Error Code:" + errorCode);
        }
        setNetworkNumber(routingInfo.getServicePortNetwork());
    }

    /**
     * Sets error code 4027 on the connection info only while CONNECTED; in any other state the
     * info is left unchanged.
     */
    public void forceServicePortToCheckCommunicationsToModule() {
            if (trace.verbose) {
                trace.info("In forceServicePortToCheckCommunicationsToModule");
            }
            if (getState() == Connection.CONNECTED) {
                if (trace.verbose) {
                    trace.info("In forceServicePortToCheckCommunicationsToModule - setting up a connection restart when module is back up ");
                }
                connHelper.getConnInfo().setErrorCode(4027);
            }
    }

    @Override
    public void stop(int waitTime) {
        if (trace.on) {
            trace.info("In the stop method");
        }
        super.stop(waitTime);
        connectionLock.lock();
        try {
            setFirstTimeThru(true);
            stopWatcher();
            connHelper.stopConnEventChecker();
        } finally {
            connectionLock.unlock();
        }
    }


    /**
     * Only interrupts the watcher thread and drops the reference, without waiting for the thread
     * to end.
     */
    protected void stopWatcher() {
        if (trace.verbose) {
            trace.info("Stopping the Watcher thread");
        }
        if (connWatcher != null) {
            if (trace.verbose) {
                trace.info("Stopping watcher thread id=" + connWatcher.getThread().getId());
            }
            connWatcher.getThread().interrupt();
            connWatcher = null;
        }
    }
    /**
     * Rebuilds the connection under connectionLock. If service initialization fails, services are
     * shut down before the error propagates, and a CJRuntimeException is wrapped as
     * ConnectionInitializationException. During connect, only ConnectionInitializationException,
     * such as a failed network number request, reaches the caller; any other ConnectionException
     * is ignored.
     */
    void subsequentStart() throws ConnectionInitializationException {
        if (trace.on) {
            trace.info("In the subsequentStart method");
        }
        connectionLock.lock();
        try {
            loadConfiguration();

            try {
                initializeServices();
            } catch (ConnectionInitializationException e) {
                shutdownServices();
                throw e;
            } catch (CJRuntimeException e) {
                shutdownServices();
                throw new ConnectionInitializationException(e.getMessage());
            }

            try {
                connect(null);
            } catch (ConnectionInitializationException e) {
                throw e;
            } catch (ConnectionException e) {
            }
        } finally {
            connectionLock.unlock();
        }
    }

    /**
     * Does nothing when STOPPED. An in-progress connect is interrupted before connectionLock is
     * taken. Sessions are then saved, the connection is disconnected and the method waits up to
     * waitTime for a disconnected state. Services are shut down even if that wait times out, and
     * the state ends as NOT_CONNECTED with firstTimeThru reset.
     */
    public void subsequentStop(int waitTime) {
        if (trace.on) {
            trace.info("In the subsequentStop method");
        }
        if (getState() == STOPPED) {
            return;
        }
        if (getState() == CONNECTING) {
            interruptConnect();
        }
        connectionLock.lock();
        try {
            temporarilySaveUserSessions();
            if (trace.on) {
                trace.info("In the subsequentStop method - getting ready to disconnect");
            }
            disconnect(null, true);
            State curState = getState();
            CJTimer waitTimer = new CJTimer(waitTime);
            while (!waitTimer.expired() && !isDisconnectedState(curState)) {
                curState = waitForStateChange(curState, waitTimer.remaining());
            }
            if (!isDisconnectedState(curState)) {
                if (trace.general) {
                    trace.info("Could not disconnect connection. Shutting down anyway.");
                }
            }
            if (trace.on) {
                trace.info("In the subsequentStop method - getting ready to shut down services");
            }
            shutdownServices();
            setFirstTimeThru(true);
            setState(NOT_CONNECTED);
        } finally {
          connectionLock.unlock();
        }
    }

    /**
     * A new list is made on every call, so with no current sessions the saved list ends up empty
     * rather than keeping users from an earlier stop.
     */
    private void temporarilySaveUserSessions() {
        savedUserSessions = new ArrayList<UserSession>();
        if (!getSessions().isEmpty()) {
            if (trace.verbose) {
                trace.info("In temporarilySaveUserSessions - saving " + getSessions().size() + " user sessions");
            }
            Iterator iter = getSessions().iterator();
            while (iter.hasNext()) {
                ConnectionSession session = (ConnectionSession) iter.next();
                savedUserSessions.add(session.getUser());
            }
        }
    }

    /**
     * Reconnects saved users only while the connection has no sessions, so a call made after
     * sessions already exist does nothing. The saved list itself is not cleared.
     */
    public void connectSavedUserSessions(CoreNode connectionPoint) throws ConnectionException {
        if (!savedUserSessions.isEmpty() && getSessions().isEmpty()) {
            if (trace.verbose) {
                trace.info("In connectSavedUserSessions - connecting " + savedUserSessions.size() + " user sessions to the connection");
            }
            Iterator iter = savedUserSessions.iterator();
            while (iter.hasNext()) {
                UserSession userSession = (UserSession) iter.next();
                ConnectionManager.connectTo(connectionPoint, userSession);
            }
        }
    }

    /**
     * Each round flags the connection with forceServicePortToCheckCommunicationsToModule and then
     * polls every 30 seconds for up to RESTART_CONNECTION_TIMEOUT. It returns true on CONNECTED;
     * on STOPPED it clears the error code and restarts. After a round it pauses 15 seconds and
     * restarts once more. With the defaults, round one ends near 195 seconds, and round two still
     * runs because 360 has not passed, so false comes near 390 seconds. Exceptions, including
     * interrupts during sleep, are logged and the loop goes on.
     */
    public boolean isServicePortConnectionCommunicating() {
        if (trace.verbose) {
            trace.info("Lost comms to the device.  The adapter may go down or toggle from unplugged to identifying to plugged. The Service Port will try to reestablish.  This may take a few minutes. ");
        }
        CJTimer USB_Service_Port_Timer = new CJTimer(USB_STARTUP_TIMEOUT, TimeUnit.SECONDS);
        long startTime = System.currentTimeMillis();
        if (trace.verbose) {
            trace.info("At beginning of isServicePortConnectionCommunicating - time=" + startTime/1000);
        }
        while (!USB_Service_Port_Timer.expired()) {
            if (trace.verbose) {
                trace.info("In 6 min loop USB - for sec = " + (System.currentTimeMillis() - startTime)/1000);
            }
            try {
                if (trace.verbose) {
                    trace.info("Attempting to reestablish the service port.  Poll time remaining:" + USB_Service_Port_Timer.remaining());
                }
                // Flag the connection so it gets restarted once the module is back up
                forceServicePortToCheckCommunicationsToModule();
                CJTimer restartServicePortConnTimer =  new CJTimer(RESTART_CONNECTION_TIMEOUT, TimeUnit.SECONDS);
                while(!restartServicePortConnTimer.expired()) {
                    if (trace.verbose) {
                        trace.info("In 3 min loop Restart - for sec = " + (System.currentTimeMillis() - startTime)/1000);
                    }
                    if (getState() == Connection.CONNECTED) {
                        return true;
                    }
                    if (getState() == Connection.STOPPED) {
                        if (trace.verbose) {
                            trace.info("In the STOPPED condition -  restarting");
                        }
                        // The error code is cleared before the restart so the restarted connection
                        // does not carry the flag set by
                        // forceServicePortToCheckCommunicationsToModule.
                        connHelper.getConnInfo().setErrorCode(0);
                        connHelper.reStartConnection();
                    }
                    Thread.sleep(30*1000);
                }
                 // Try startConnection 1 more time here
                if (trace.verbose) {
                    trace.info("Lost connection probably because the USB adapter wasn't quite ready for the handshake. Try 1 more time to start connection.");
                }
                Thread.sleep(15*1000);
                // This restart runs whether or not the state is STOPPED, after the 15-second
                // pause.
                connHelper.reStartConnection();
            } catch (Exception exception) {
                trace.error("Error trying to reestablish the service port after module reboot." + exception.getMessage());
            }
        }
        // Reached only once the outer timer has expired without any round seeing CONNECTED.
        trace.error("Could not reestablish the service port after module reboot. Timed out. ");
        if (trace.verbose) {
            trace.info("At end of isServicePortConnectionCommunicating - time is " +  (System.currentTimeMillis() - startTime)/1000);
        }
        return false;
    }
}
