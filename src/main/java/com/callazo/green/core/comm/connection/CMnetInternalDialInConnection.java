/*
 * Runs CMnet over a serial modem line that waits for remote devices to call in. initializeServices
 * starts the event consumer, server service, serial data link, protocol stack and a single-thread
 * client service, establishes bindings, and then calls listenForDialIn. listenForDialIn opens the
 * port through ModemManager and starts a DialInSerialPortThread. physicalConnect attaches the data
 * link to that port, checks the caller's site and system name, and rebinds; any failure hangs up.
 * physicalDisconnect hangs up and resets the site. The lock object serializes changes to the
 * serial port and listener thread across shutdown, disconnect, listening and stealPort.
 */
package com.callazo.green.core.comm.connection;

import com.callazo.green.comm.cmnet.CMnetProtocol;
import com.callazo.green.comm.cmnet.protocol.CMnetDataLinkSerial;
import com.callazo.green.comm.cmnet.service.CMnetClientRequestProcessor;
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
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.core.utility.ErrorManager;
import com.callazo.green.serviceframework.ServiceManager;

import gnu.io.SerialPort;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CMnetInternalDialInConnection extends Connection implements CMnetConnectionInterface, IDialInConnection {
    private static final CJTrace trace = new CJTrace(CMnetInternalDialInConnection.class);

    /**
     * Guards serialPort, serialPortThread and protocol teardown so they are not closed and
     * reopened concurrently.
     */
    private Object lock = new Object();
    private CMnetEventConsumer ec;

    /**
     * Set by validateConnection from the calling device and reset to 0 by physicalDisconnect.
     * previousConnectedSite keeps the last nonzero value for auditing.
     */
    private int site;

    private int previousConnectedSite;
    private String connSystem;

    private boolean dialInOnly;

    private int serviceTimeout = 100;
    /**
     * 10 * 60 * 1000 = 600000 ms, overridable through the modem.reset.interval property and handed
     * to the listener thread.
     */
    private int modemResetInterval = 10 * 60 * 1000;

    /**
     * Passed as the default argument when loadConfiguration reads the port name from the node.
     */
    private String portName = "COM1";

    private SerialPort serialPort = null;
    private DialInSerialPortThread serialPortThread = null;
    private CMnetDataLinkSerial dataLink;
    private CMnetProtocol protocol;

    public CMnetInternalDialInConnection(CoreNode connNode) {
        super(connNode);
        // Called for every new instance, before any port is opened through ModemManager.
        ModemManager.initialize();
    }

    @Override
    protected boolean isMonitored() {
        return false;
    }

    @Override
    public boolean needsTimeSyncOnConnect() {
        return true;
    }

    protected void initializeServices() throws ConnectionInitializationException {
        if (getClientService() == null) {
            ec = new CMnetEventConsumer(this);
            CMnetServerServiceFactory ssf = new CMnetServerServiceFactory(getName()+" Server", 1, ec);
            ServiceManager.addService(ssf);
            try {
                dataLink = new CMnetDataLinkSerial();
                protocol = new CMnetProtocol(getTuningParameter(TuningParameter.TIMEOUT),
                        getTuningParameter(TuningParameter.RETRIES),
                        getTuningParameter(TuningParameter.CMNET_GRABNET));

                // The station is fixed at 0 here, whereas the IP connection uses its configured
                // station.
                protocol.start(getName(), dataLink, getName()+" Server", 0);
                // The client service gets exactly one thread and the non-IP flag.
                CMnetClientServiceFactory csf = new CMnetClientServiceFactory(getName() + " Client", 1, protocol, false);
                ServiceManager.addService(csf);
            }  catch (CommException ce) {
                String msg = "Could not start protocol stack.  Reason: ";
                if (trace.general) {
                    trace.error(msg, ce);
                }
                throw new CJRuntimeException(msg + ce.getMessage());
            }

            try {
                CMnetBindingUtility.establishBindings(this);
            } catch (CJException e) {
                String msg = "Binding table could not be established for this connection "+this+". Reason: ";
                if (trace.general)
                    trace.error(msg, e);
                throw new CJRuntimeException(msg + e.getMessage());
            }

            // Must follow the client service registration, because listenForDialIn does nothing
            // while getClientService is null.
            listenForDialIn();

        }
    }

    /**
     * Inside the lock, the client and protocol stop first, then the listener thread is stopped
     * before its port is hung up and closed. Hang-up failures are swallowed so the port still
     * closes and the server service still stops.
     */
    protected void shutdownServices() {
        if(ec != null)
            ec.close();
        if (getClientService() != null) {
          synchronized (lock) {
            ServiceManager.stop(getName() + " Client");
            if(protocol != null)
                protocol.stop();

            protocol = null;

            if (serialPortThread != null)
                serialPortThread.stopThread();

            // cleanup this modem
            if (serialPort != null) {
                try {
                    sendHangUpCommand();
                }
                catch (Exception e) {
                    // ignored; the port is closed below anyway
                }
                serialPort.close();
                serialPort=null;
            }
            ServiceManager.stop(getName()+" Server");
          }
        }
    }

    protected void validateStartConditions(CoreNode node)
            throws ConnectionInitializationException {

        // The base class check is not called here; only the license and the node's DISABLED
        // attribute (default false) are tested.
        if(!CJProduct.doesCMnetProtocol())
            throw new ConnectionInitializationException("License does not support the CMnet Protocol.  Cannot start this connection.");

        if(node.getBooleanAttribute(CoreNode.DISABLED, false))
            throw new ConnectionInitializationException("Connection has been disabled.");
    }

    protected void loadConfiguration(CoreNode connNode) throws ConnectionException {
        portName = ConnectionUtility.getPortName(connNode, portName);
        dialInOnly = ConnectionUtility.getDialInOnly(connNode, false);
        serviceTimeout = CJProduct.getIntProperty("connection.cmnetdialin.timeout", serviceTimeout);
        modemResetInterval = CJProduct.getIntProperty("modem.reset.interval", modemResetInterval);
        // "CHK" is the default argument; validateConnection later compares the caller's system
        // name against this value, ignoring case.
        connSystem = ConnectionUtility.getSystemName(connNode, "CHK");
    }

    /**
     * Each failure path releases the data link and hangs up before returning 2; only full success
     * returns 1. Bindings are re-established per call, so they reflect the device that just called
     * in.
     */
    protected synchronized int physicalConnect(UserSession user) throws ConnectionException {
        serialPortThread.setModemConnection(this);
        try{
            dataLink.init(serialPort);
        } catch (CommException ce)
        {
            // Same cleanup as the other failure paths, so the line is never left open to an
            // unbound caller.
            dataLink.uninitializeDataLink();
            sendHangUpCommand();
            return 2;
        }
        if (!validateConnection()){
           dataLink.uninitializeDataLink();
            sendHangUpCommand();
            return 2;
        }

        // clear anything in the serial device address book
        if (getClientService() != null)
            ((CMnetClientRequestProcessor) getClientService().getRequestProcessor()).getDevice().clearAddressBook();

        try {
            CMnetBindingUtility.establishBindings(this);
        } catch (CJException e) {
            String msg = "Binding table could not be established for this connection "+this+". Reason: ";
            if (trace.general) {
                trace.error(msg, e);
            }
            dataLink.uninitializeDataLink();
            sendHangUpCommand();
            return 2;
        }
        return 1;
    }

    /**
     * Does nothing when the port is already gone, for example after stealPort. Otherwise it hangs
     * up, detaches the thread from this connection, releases the data link and zeroes the site, in
     * that order.
     */
    protected synchronized void physicalDisconnect() {
        if (trace.detail)
            trace.info("Disconnecting "+getName());
        synchronized (lock) {
            if (serialPort != null) {
                sendHangUpCommand();
                serialPortThread.setModemConnection(null);
                dataLink.uninitializeDataLink();
                site = 0;
            }
        }
    }

    protected void protocolConnect(UserSession user) throws ConnectionException {
        ec.registerForEventsAndTrends();
    }

    protected void protocolDisconnect() {
      // nothing to do
    }

    /**
     * Callers must hold an open serialPort, since even the trace reads its name. The command is
     * written only while carrier detect is set, and write failures are logged with ErrorManager
     * rather than thrown.
     */
    private void sendHangUpCommand() {

        if (trace.general)
            trace.info("Sending CMnet hangup command {0A=} to serial port "+serialPort.getName()+".");
        try {
            String msg = "{0A=}";
            // only send while carrier is detected
            if (serialPort.isCD())
                serialPort.getOutputStream().write(msg.getBytes());
        } catch (IOException e) {
            String exMsg = "Exception while writing CMnet hangup command to serial port "+serialPort.getName()+" :" +e;
            if (trace.general)
                trace.error(exMsg,e);
            ErrorManager.logError(4022, exMsg);
        }
    }

    public String getParamDescription() {
        String service = "";
        if (getClientService() == null)
            service = "Service not running.";
        else
            service = getClientService().getRequestProcessor().toString();
        // Site shows 0 whenever no caller is connected.
        return service + " Port=" + portName + " System Name=" + connSystem + " Site=" + site;
    }

    public void listenForDialIn() {
    synchronized (lock) {
        // Before the first initializeServices or after shutdown, no client service exists, so no
        // port is opened.
        if (getClientService() != null) {
            ConnectionManager.addToCheckTimerList(this);

            serialPort = ModemManager.initializeSerialPort(portName, getName());
            ModemManager.addToConnectionMap(this, portName);

            // Queries the modem on the just-opened port before the listener thread takes it over.
            ModemManager.getModemAtPort(serialPort);

            if (trace.detail)
                trace.info("Starting CMnetInternalDialInConnection thread..");
            // start the thread that listens for incoming calls
            serialPortThread = new DialInSerialPortThread(this, serialPort, portName, dialInOnly, modemResetInterval);
            serialPortThread.start();
        }
    }
    }

    @Override
    protected void setState(State newState) {
        // The old state must be read before super.setState replaces it. This lets a transition
        // from CONNECTION_FAILED to NOT_CONNECTED reopen the port and restart listening.
        State saved = getState();
        super.setState(newState);

        if (saved == CONNECTION_FAILED && newState == NOT_CONNECTED)
            listenForDialIn();
    }

    public void stealPort() {
        synchronized (lock) {
            // The thread is stopped before the port it reads is closed. Nulling serialPort makes
            // later disconnects skip the hang-up.
            serialPortThread.stopThread();
            serialPort.close();
            serialPort = null;
        }
    }

    public List findPollableGateways() {
        List gateways = new ArrayList();
        // Uses the current site, which is 0 when no caller is connected; the empty list created
        // above is discarded.
        gateways = CMnetPollUtility.findPollableGateways(site);
        return gateways;
    }

    public boolean isPollingContinuous() {
        return false;
    }

    public int getPollingInterval() {
        // Dial-in connections do not poll on a timer, so the interval is 0.
        return 0;
    }

    public boolean areTrendsEnabled() {
        return !getDisableFieldEvents();
    }

    public boolean areEventsEnabled() {
        return !getDisableFieldEvents();
    }

    public int getSite() {
        return site;
    }

    public void registerForEventsAndTrends() {
        ec.registerForEventsAndTrends();
    }

    public void unregisterForEventsAndTrends() {
        ec.unregisterForEventsAndTrends();
    }

    /**
     * Audits are filed against the last nonzero site, so a message logged after disconnect has set
     * site to 0 still names the site. A database error falls back to a null location, and the
     * session is closed in finally.
     */
    @Override
    protected void auditMe(UserSession user, String msg) {
        Operator me = null;
        if (user != null)
            me = user.getOperator();

        if (site != 0)
          previousConnectedSite = site;

        CoreDataSession session = null;
        try {
            session = CoreDataSession.open();
            CoreNode location = CoreSiteNode.getSiteFromNumber(session, previousConnectedSite);
            AuditLog.logComment(me, location, msg, "");
        } catch (CoreDatabaseException e) {
            AuditLog.logComment(me, null, msg, "");
        } finally {
            if (session != null)
                session.close();
        }
    }

    /**
     * Site and system name come from the device itself. The site is stored before the checks run,
     * so it keeps the caller's value even when validation fails. Both check failures are caught
     * locally, logged with ErrorManager, and turned into false.
     */
    private boolean validateConnection() {
        try {
            CMnetWRUContainer wruc = CMnetPollUtility.getInfoFromDevice(this);
            site = wruc.getWruSite();
            String system = wruc.getSystemName();
            if (!CMnetPollUtility.doesSiteExist(site)) {
                String msg = "Site of device that called us does not exist in our database. ";
                throw new ConnectionException(msg);
            }
            if (!system.equalsIgnoreCase(connSystem)) {
                String msg = "System of device that called us does not match our system name. ";
                throw new ConnectionException(msg);
            }
            return true;
        } catch (ConnectionException e) {
            String msg = "Can not validate incoming connection. ";
            if(trace.general)
                trace.error(msg, e);
            ErrorManager.logError(4024, msg + e.getMessage());
            return false;
        }
    }
}
