package com.callazo.green.core.comm.connection;

import com.callazo.green.comm.cmnet.CMnetProtocol;
import com.callazo.green.comm.cmnet.protocol.CMnetDataLinkSerial;
import com.callazo.green.comm.cmnet.service.CMnetClientServiceFactory;
import com.callazo.green.comm.cmnet.service.CMnetServerServiceFactory;
import com.callazo.green.comm.cmnet.service.CMnetWRUContainer;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.commbase.api.TuningParameter;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.comm.CMnetBindingUtility;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.serviceframework.ServiceManager;

import java.util.List;

/**
 * This is the implementation of the Gateway Dial Out connection.  A Dial-out Gateway Connection
 * uses an internal modem for dialing out to the connection.
 * <p/>
 * On connect, the system name and the site number reported by the gateway are validated against
 * the system name and site number of the connection to find out if it is connected to the correct gateway.
 */
public class CMnetInternalDialOutConnection extends Connection implements CMnetConnectionInterface {
    private static final CJTrace trace = new CJTrace(CMnetInternalDialOutConnection.class);
    private int establishmentTimeout = 30;
    private String dialNumber="5551234";
    private Modem modem;
    private Thread statusChecker;
    private int connSite;
    private String connSystem;
    private int pollInterval = 60;
    private boolean overrideConnect = false;
    private CMnetDataLinkSerial dataLink;
    private CMnetProtocol protocol;
    private CMnetEventConsumer ec;

    /**
     * Calls ModemManager.initialize() on every construction, so the modem pool must be ready
     * before any physical connect asks it for a dial-out modem.
     */
    public CMnetInternalDialOutConnection(CoreNode connNode) {
        super(connNode);
        ModemManager.initialize();
    }

    @Override
    protected void validateStartConditions(CoreNode node) throws ConnectionInitializationException {
        super.validateStartConditions(node);
        if (!CJProduct.doesCMnetProtocol())
            throw new ConnectionInitializationException("License does not support the CMnet Protocol.  Cannot start this connection.");
    }

    @Override
    protected void loadConfiguration(CoreNode connNode) throws ConnectionException {
        // Each getter takes the field's current value as its default, so an unset attribute leaves
        // the initial value in place (for example a 30 second establishment timeout and a 60
        // second poll interval).
        dialNumber = ConnectionUtility.getDialNumber(connNode, dialNumber);
        establishmentTimeout = ConnectionUtility.getEstablishmentTimeout(connNode, establishmentTimeout);
        pollInterval = ConnectionUtility.getPollInterval(connNode, pollInterval);
        overrideConnect = ConnectionUtility.getOverrideConnect(connNode, overrideConnect );
        connSystem = ConnectionUtility.getSystemName(connNode, "CHK");
        // Throws unless exactly one connection point uses this connection, so loading fails for a
        // connection that is unused or is shared across sites.
        connSite = CMnetPollUtility.getSiteFromConnection(this, connNode.getSession());
    }

    /**
     * Returns true indicating that a time sync is done when this connection is established.
     */
    @Override
    public boolean needsTimeSyncOnConnect() {
        return true;
    }
    /**
     * physical connect for outbound dial up
     * @throws ConnectionException
     */
    @Override
    protected synchronized int physicalConnect(UserSession user) throws ConnectionException {
        // A null user is logged as a fault and reported through the return code 2, the same code
        // used when no modem is free, instead of throwing.
        if (user == null) {
            CJProduct.logFault("User can not be null when establishing a physical connection. " + this);
            return 2;
        }
        try {
            // Holds the modem for the rest of the connection; every later failure path in this
            // method has to hand it back through physicalDisconnect().
            modem = ModemManager.getModemForDialOut();
        } catch (ModemNotAvailableException e) {
            return 2;
        }

        try {
            user.notifyUser(4100, "Dialing remote network (" + dialNumber + ") through modem on serial port "
                    + modem.getPortName());
            modem.establishConnection(dialNumber, establishmentTimeout);
        } catch (ConnectionException e) {
            e.addInfo(
                    "Could not establish modem connection to " + getName());
            if (trace.general) {
                trace.error(e.getMessage(), e);
            }
            // Hangs up and releases the modem before rethrowing; modem is then cleared so a later
            // physicalDisconnect() does nothing.
            physicalDisconnect();
            modem = null;
            throw e;
        }

        // establishConnection() can return without throwing and still leave the modem unconnected,
        // so the state is checked separately.
        if (modem.getState() != Modem.CONNECTED) {
            String msg =
                    "Could not establish connection to remote modem at (" + dialNumber + ") through modem on serial port "
                            + modem.getPortName();
            physicalDisconnect();
            throw new ConnectionNotEstablishedException(4022, msg);
        }

        // Binds the modem to this connection until physicalDisconnect() clears it; the hang-up
        // string is also reset to null there.
        modem.setConnection(this);
        modem.setHangupString("{0A=}"); // custom hang-up command

        try {
            // dataLink is created in initializeServices(), so services must already be initialized
            // before a physical connect.
            dataLink.init(modem.getSerialPort());
        } catch (CommException ce) {
            String msg =
                    "Could not establish connection to remote modem at (" + dialNumber + ") through modem on serial port "
                            + modem.getPortName();
            physicalDisconnect();
            throw new ConnectionNotEstablishedException(4022, msg);
        }

        // check that the site and system of the connected gateway match those of the connection
        try {
            // Needs the data link to be running, because validation queries the gateway over the
            // client service.
            validateConnection();
        } catch (ConnectionException e) {
            if (trace.general) {
                trace.error("Error validating the connection ", e);
            }

            // an error in validation can be due to a site in the DB not
            // matching the site in the device.  We need to disconnect and
            // report it as a failed connection establishment.
            e.setErrorNumber(4022);

            physicalDisconnect();
            throw e;
        }
        // register for events
        ec.registerForEventsAndTrends();
        user.notifyUser(4102, "Connection established.");

        // start the status checking task
        startStatusChecker();
        // Success is reported as 1; failures either return 2 or throw.
        return 1;
    }

    /**
     * Site must match exactly; the system name is compared without regard to case. With override
     * enabled a mismatch is only traced and the connection goes ahead.
     */
    private void validateConnection() throws ConnectionException {
        CMnetWRUContainer wruc = CMnetPollUtility.getInfoFromDevice(this);
        int site = wruc.getWruSite();
        String system = wruc.getSystemName();

        if ((site != connSite) || (!system.equalsIgnoreCase(connSystem))) {
            String msg = "Gateway system (" + system + ") and site (" + site + ")  do not match connection system (" + connSystem + ") and site (" +
                    connSite + ").";
            if (!overrideConnect) {
                String errormsg = "Connection failed: " + msg + " Change the connection to use 'override connect' if you need to connect anyway.";
                throw new ConnectionException(errormsg);
            } else {
                if (trace.general) {
                    trace.error(msg);
                }
                if (trace.general) {
                    trace.error("Override enabled...Connecting to gateway with site " + site + " and system " + system);
                }
            }
        }
    }


    /**
     * Physical disconnect cleans up anything physical about the connection - e.g. modem, tcp connection etc.
     */
    @Override
    protected synchronized void physicalDisconnect() {
        // The null check makes repeated calls harmless. Events are unregistered and the hang-up
        // command is sent while the modem and data link are still up, and only then is the link
        // torn down.
        if (modem != null) {
            ec.unregisterForEventsAndTrends();
            modem.sendHangUpCommand();
            modem.setHangupString(null);
            dataLink.uninitializeDataLink();
            modem.setConnection(null); // release modem so it can be used by other connections too.
            modem.disconnect();
            modem = null;
        }
    }

    /**
     * protocol level connect is done after a connection is successfully established at a lower level and is
     * ready for the protocol to start exchanging packets.  Nothing to do here
     *
     * @throws ConnectionException
     */
    @Override
    protected void protocolConnect(UserSession user) throws ConnectionException {

    }

    /**
     * protocol level disconnect is done here.  Nothing to do here
     */
    @Override
    protected void protocolDisconnect() {
    }

    /**
     * This connection is not monitored.
     */
    @Override
    protected boolean isMonitored() {
        return false;
    }

    /**
     * Shut down all the protocols and services running below going
     * from top to bottom.
     */
    @Override
    protected void shutdownServices() {
        // Services are stopped from the top down: the event consumer, then the client, protocol
        // and serial port, and the server last.
        if (ec!=null)
            ec.close();

        // The client service acts as the marker that services are running, and
        // initializeServices() tests the same marker.
        if (getClientService() != null) {
            ServiceManager.stop(getName() + " Client");
            if (protocol != null)
                protocol.stop();
            protocol = null;
            if(modem != null && modem.getSerialPort() != null)
                modem.getSerialPort().close();
            modem = null;
            ServiceManager.stop(getName() + " Server");
        }
    }

    /**
     * Creates a description of the inner workings of the particular connection.
     * such as the protocol stack running and what protocol etc.
     */
    @Override
    public String getParamDescription() {
        String service;
        if (getClientService() != null) {
            service = getClientService().getRequestProcessor().toString();
        } else {
            service = "Service not running.";
        }
        return service + " DisableFieldEvents=" + disableFieldEvents + " pollInterval=" + pollInterval + " override=" + overrideConnect +
                " System Name=" + connSystem + " Site=" + connSite;
    }

    /**
     * This method finds all the gateways in the site of the connection.
     *
     * @return List of the gateways' address info
     */
    @Override
    public List findPollableGateways() {

        List gateways = CMnetPollUtility.findPollableGateways(connSite);
        return gateways;
    }

    /**
     * Polling is always continuous for this connection.
     */
    @Override
    public boolean isPollingContinuous() {
        return true;
    }

    /**
     * Polling interval for this connection.  This is interpreted in
     * milliseconds
     */
    @Override
    public int getPollingInterval() {
        // Stored in seconds and returned in milliseconds, so the default of 60 becomes 60000.
        return pollInterval * 1000;
    }

    /**
     * Tells the CMnet connection whether trends are enabled.  Trends are enabled
     * if the CMnet connection is not marked with the disableFieldEvents flag.
     */
    @Override
    public boolean areTrendsEnabled() {
        return !getDisableFieldEvents();
    }

    @Override
    public boolean areEventsEnabled() {
        return !getDisableFieldEvents();
    }

    /**
     * get the site number for the connection
     */
    @Override
    public int getSite() {
        return connSite;
    }

    /**
     * This method registers for events for the CMnet connection
     */
    @Override
    public void registerForEventsAndTrends() {
        ec.registerForEventsAndTrends();
    }

    /**
     * This method unregisters for the events for the CMnet connection.
     */
    @Override
    public void unregisterForEventsAndTrends() {
        ec.unregisterForEventsAndTrends();
    }

    /**
     * Starts the services and protocol stack of the connection if they are not running yet.
     */
    @Override
    protected void initializeServices() throws ConnectionInitializationException {

        // if the client service is already there, look no further
        if (getClientService() != null) {
            return;
        }

        // The server service name built here has to match the name handed to protocol.start()
        // below and the name stopped in shutdownServices().
        ec = new CMnetEventConsumer(this);
        CMnetServerServiceFactory ssf = new CMnetServerServiceFactory(getName() + " Server", 1, ec);
        ServiceManager.addService(ssf);

        // start up the protocol and the client service
        try {
            dataLink = new CMnetDataLinkSerial();
            protocol = new CMnetProtocol(getTuningParameter(TuningParameter.TIMEOUT),
                    getTuningParameter(TuningParameter.RETRIES),
                    getTuningParameter(TuningParameter.CMNET_GRABNET));
            protocol.start(getName(), dataLink, getName() + " Server", 0);

            CMnetClientServiceFactory csf =
                    new CMnetClientServiceFactory(getName() + " Client", 1, protocol, false);
            ServiceManager.addService(csf);
        } catch (CommException ce) {
            String msg = "Could not start protocol stack.  Reason: ";
            if (trace.general) {
                trace.error(msg, ce);
            }
            // Failures are rethrown as unchecked exceptions, even though the method declares
            // ConnectionInitializationException.
            throw new CJRuntimeException(msg + ce.getMessage());
        }

        //Now establish bindings
        try {
            CMnetBindingUtility.establishBindings(this);
        } catch (CJException e) {
            String msg = "Binding table could not be established for this connection " + this + ". Reason: ";
            if (trace.general) {
                trace.error(msg, e);
            }
            throw new CJRuntimeException(msg + e.getMessage());
        }

    }

    private void startStatusChecker() {
        statusChecker = new Thread() {
            @Override
            public void run() {
                if (trace.general) {
                    trace.info("Current thread is :" + Thread.currentThread().getName());
                }

                // check modem status..we should still have a carrier
                while (((getConnState() == CONNECTING) || (getConnState() == CONNECTED)) && modem.getSerialPort().isCD()) {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        // nothing to do
                    }
                }

                // Only a carrier loss while the state is CONNECTED counts as a dropped connection;
                // a deliberate disconnect changes the state first and so skips this cleanup.
                if (getConnState() == CONNECTED) {
                    if (trace.general) {
                        trace.info("Dial-out connection was dropped! Cleaning up connection resources.." );
                    }

                    handleDroppedConnection();
                }
                if (trace.detail) {
                    trace.info("CMnetInternalDialOutConnection status checker thread ending..");
                }
            }

            private Connection.State getConnState() {
                return CMnetInternalDialOutConnection.this.getState();
            }
        };

        if (trace.detail) {
            trace.info("Starting CMnetInternalDialOutConnection status checker thread..");
        }
        statusChecker.start();
    }

    /**
     * Disconnects the LRU connection and then waits for 5 seconds
     * for the resources to be freed.
     * @throws OutOfConnectionResources
     */
    @Override
    protected void disconnectLRUConnection(UserSession user) throws OutOfConnectionResources {
        // The 5 second pause gives the released modem time to become free before this connection
        // asks for one; an interrupt just cuts the wait short.
        super.disconnectLRUConnection(user);
        // wait for 5 seconds for the resources to be freed up
        try {
            Thread.sleep(5000);
        } catch (InterruptedException e) {

        }
    }


    @Override
    protected boolean isDialup() {
        return true;
    }  


}
