/*
 * Runs a BACnet connection over a serial point-to-point link. loadConfiguration reads the port,
 * line settings, network number and device instance from the connection node. initializeServices
 * opens the port and starts a BACnet stack, plus client and server services registered with
 * ServiceManager; shutdownServices tears them down. Connecting hands the protocol to the
 * BACnetConnection helpers and, when a host server is available, publishes a network port object
 * that disconnect withdraws. Stack events arriving through stackEvent drive the connection state,
 * the bindings and the I-Am broadcast.
 */
package com.callazo.green.core.comm.connection;

import com.callazo.green.addonsupport.bacnet.api.BACnetServer;
import com.callazo.green.addonsupport.bacnet.api.BACnetServerFactory;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetDataLinkPTP;
import com.callazo.green.comm.bacnet.protocol.BACnetRouterAddress;
import com.callazo.green.commbase.StackListener;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.commbase.api.SerialPortException;
import com.callazo.green.commbase.api.SerialPortManager;
import com.callazo.green.commbase.api.TuningParameter;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.comm.DeviceBindingListener;
import com.callazo.green.core.comm.StaticBindingUtility;
import com.callazo.green.core.comm.connection.netport.BACnetPTPNetworkPortObject;
import com.callazo.green.core.comm.connection.netport.MyNetworkPortListener;
import com.callazo.green.core.comm.connection.netport.NetworkPort;
import com.callazo.green.core.comm.connection.netport.NetworkPortChangeNotifier;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.ServiceUserSession;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.main.WebCTRLAddOnConnection;
import com.callazo.green.core.main.WebCTRLHostServerProvider;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.core.utility.ErrorManager;
import com.callazo.green.serviceframework.ServiceManager;

import gnu.io.SerialPort;

import java.util.List;

public class BACnetSerialConnection
        extends Connection
        implements StackListener, NetworkPort {

    private static final CJTrace trace = new CJTrace(BACnetSerialConnection.class);

    private BACnetProtocol protocol;
    private BACnetEventConsumer ec;
    private DeviceBindingListener deviceBindingListener;
    /**
     * loadConfiguration passes each of these current values to ConnectionUtility along with the
     * node, and stores what comes back.
     */
    private int deviceInstance = 249999;
    private int networkNumber = 1234;
    private boolean monitored = true;
    private int serviceTimeout = 100;
    private String portName = "COM1";
    private int baudRate = 19200;
    private int dataBits = 8;
    private int stopBits = 1;
    private int parity = 0;
    private SerialPort serialPort;
    private String password;
    /**
     * Single-byte MAC used as this end's PTP address; myAddress pairs it with the network number.
     */
    private final byte[] myMac = {(byte) 1};
    /**
     * Built here from the default network number 1234; initializeServices rebuilds it after
     * loadConfiguration may have changed networkNumber.
     */
    private BACnetAddress myAddress = new BACnetAddress(networkNumber, myMac);
    /**
     * Instance number of the published network port object; loadConfiguration sets it to the
     * node's sort value.
     */
    private int networkPortInstance = 1;
    private MyNetworkPortListener networkPortListener;
    @SuppressWarnings({"MismatchedQueryAndUpdateOfCollection", "UnusedDeclaration"})
    private WebCTRLAddOnConnection webConnection = null;
    /**
     * Passed to BACnetConnection's protocol connect and disconnect helpers.
     */
    private int establishmentTimeout = 60;



    public BACnetSerialConnection(CoreNode connNode)
    {
        super(connNode);
        if (trace.general)
            trace.info("Created BACnetSerialConnection object :" + this);
    }

    @Override
    protected boolean isMonitored() {
        return monitored;
    }

    @Override
    public boolean needsTimeSyncOnConnect() {
        return false;
    }

    @Override
    protected void initializeServices() throws ConnectionInitializationException {
        // A non-null client service means the stack is already running, so a repeated call leaves
        // everything as it is.
        if (getClientService() != null)
            return;

        ec = new BACnetEventConsumer(this);

        // Registered under "<name> Server", the same service name that protocol.start receives and
        // that shutdownServices stops.
        BACnetServerServiceFactory ssf = new BACnetServerServiceFactory(getName() + " Server", 1, ec, disableFieldEvents);
        ServiceManager.addService(ssf);

        boolean logBindingConflicts = StaticBindingUtility.isLogBindingConflictsEnabled();
        boolean use_NAT = StaticBindingUtility.isNatEnabled();
        try
        {
            // A port that fails to open ends initializeServices with the CJRuntimeException thrown
            // by initializeSerialPort.
            initializeSerialPort();
            BACnetDataLinkPTP dataLink;

            // Rebuilt so the address uses the networkNumber read by loadConfiguration rather than
            // the default from the field initializer.
            myAddress = new BACnetAddress(networkNumber, myMac);
            dataLink = new BACnetDataLinkPTP(serialPort, myAddress, password);
            // Timeout and retry counts come from the connection's tuning parameters.
            protocol = new BACnetProtocol(getTuningParameter(TuningParameter.TIMEOUT),
                    getTuningParameter(TuningParameter.RETRIES), false, 0, 255);
            protocol.start(getName(), dataLink, getName() + " Server", deviceInstance, -1, use_NAT, logBindingConflicts, useBACnetSegmentation);

            // Registered under "<name> Client", the name shutdownServices stops.
            BACnetClientServiceFactory csf = new BACnetClientServiceFactory(getName() + " Client", 1, protocol);
            ServiceManager.addService(csf);

            deviceBindingListener = new DeviceBindingListener(this);
            deviceBindingListener.init();
        }
        catch (CommException ce) {
            String msg = "Could not start protocol stack.  Reason: ";
            if (trace.general) {
                trace.error(msg, ce);
            }
            // The CommException becomes an unchecked CJRuntimeException that carries only the
            // cause's message.
            throw new CJRuntimeException(msg + ce.getMessage());
        }

        // Reached only after every step above succeeded, so stackEvent receives events only from a
        // fully started stack.
        protocol.getNetLayer().registerStackListener(this);
    }

    @Override
    protected void shutdownServices()
    {
        try
        {
            // The event consumer is closed on both paths, including when the client service never
            // started.
            if (ec != null)
                    ec.close();

            // With no client service, only the serial port is closed; the server service is left as it is.
            if (getClientService() == null) {
                if (serialPort != null)
                    serialPort.close();
                return;
            }

            // unregister stack listener (only if protocol was initialized)
            if (protocol != null)
                protocol.getNetLayer().unregisterStackListener(this);

            // Teardown runs roughly in reverse of initializeServices. The client service is
            // stopped before the protocol it wraps, and the protocol before the serial port its
            // data link uses; the server service goes last.
            ServiceManager.stop(getName() + " Client");

            // shutdown the BACnet protocol stack
            if (protocol != null)
                protocol.stop();
            // Nulling protocol makes getStatistics fall back to the base statistics.
            protocol = null;

            if (deviceBindingListener != null)
                deviceBindingListener.close();
            deviceBindingListener = null;

            if (serialPort != null)
                serialPort.close();
            serialPort = null;

            ServiceManager.stop(getName() + " Server");
        }
        finally {
            serialPort = null;
        }
    }

    @Override
    protected void loadConfiguration(CoreNode connNode)
            throws ConnectionException {
        monitored = ConnectionUtility.getMonitored(connNode, monitored);
        disableFieldEvents = ConnectionUtility.getDisableFieldEvents(connNode, disableFieldEvents);
        deviceInstance = ConnectionUtility.getDeviceInstance(connNode, deviceInstance);
        portName = ConnectionUtility.getPortName(connNode, portName);
        baudRate = ConnectionUtility.getBaudRate(connNode, baudRate);
        dataBits = ConnectionUtility.getDataBits(connNode, dataBits);
        stopBits = ConnectionUtility.getStopBits(connNode, stopBits);
        parity = ConnectionUtility.getParity(connNode, parity);
        networkNumber = ConnectionUtility.getNetworkNumber(connNode, networkNumber);
        password = ConnectionUtility.getPassword(connNode, password);
        // Read from a core property rather than from the connection node.
        serviceTimeout = Core.getIntProperty("connection.cmnetserial.timeout", serviceTimeout);
        // The node's sort value becomes the network port object instance used in
        // attachNetworkPortObject.
        networkPortInstance = connNode.getSort();
    }

    @Override
    public String getParamDescription() {
        // With the defaults this yields "Port=COM1, WebCTRL Network=1234" followed by the two
        // flags; line settings and device instance are not included.
        StringBuffer buf = new StringBuffer();
        buf.append("Port=" + portName);
        buf.append(", WebCTRL Network=" + networkNumber);
        buf.append(", DisableFieldEvents=" + disableFieldEvents);
        buf.append(", Monitored=" + monitored);
        return buf.toString();
    }

    private void initializeSerialPort()
    {
        try
        {
            // Opened with the configured name and line settings, e.g. COM1 at 19200 baud, 8 data
            // bits, 1 stop bit and parity 0.
            serialPort = SerialPortManager.initializeSerialPort(portName, baudRate, dataBits, stopBits, parity);
        }
        catch (SerialPortException e)
        {
            // A failed open is traced, printed to standard output, logged through ErrorManager and
            // rethrown unchecked, which aborts initializeServices.
            if (trace.general)
                trace.error(e.getMessage(), e);
            System.out.println(e.getMessage());
            ErrorManager.logError(4021, e.getMessage());
            throw new CJRuntimeException(e.getMessage());
        }
    }

    @Override
    protected void protocolConnect(UserSession user) throws ConnectionException {
        // The protocol-level connect runs first; if it throws ConnectionException, no web
        // connection or network port object is created.
        BACnetConnection.BACnetProtocolConnect(this, protocol, establishmentTimeout);
        try {
            webConnection = new WebCTRLAddOnConnection(this);
            BACnetServer server = BACnetServerFactory.createServer(webConnection);
            WebCTRLHostServerProvider.getProvider().notifyConnected(webConnection, server);
            attachNetworkPortObject(server);
        }
        catch (IllegalStateException ex) {
            System.out.println("Host Server was not setup, cannot establish server connection information.");
        }

    }

    @Override
    protected void protocolDisconnect() { BACnetConnection.BACnetProtocolDisconnect(this, protocol, establishmentTimeout); }

    @Override
    protected int physicalConnect(UserSession user)
            throws ConnectionException
    {
        return 1; // serial communication, physical connection not required
    }

    @Override
    protected void physicalDisconnect()
    {
        // serial communication, physical connection not required
    }

    @Override
    protected void disconnect(ConnectionSession session, boolean force) {
        // The provider is told about the disconnect before the network port object is withdrawn
        // and the base class disconnects.
        WebCTRLHostServerProvider.getProvider().notifyDisconnected(webConnection);
        // Non-null only once attachNetworkPortObject has run.
        if (networkPortListener != null)
        	detachNetworkPortObject();
        super.disconnect(session, force);        
    }

    @Override
    public void attachNetworkPortObject(BACnetServer server) {
        // The link speed is the configured baud rate, e.g. 19200.
        BACnetPTPNetworkPortObject networkPort = new BACnetPTPNetworkPortObject(networkPortInstance, getName());
        networkPort.setLinkSpeed(baudRate);

        networkPortListener = new MyNetworkPortListener(getName(), networkPort, server);
        // The listener is registered before the add notification is sent, and
        // detachNetworkPortObject sends the remove notification before removing it, so the
        // listener is in place for both notifications.
        NetworkPortChangeNotifier.INSTANCE.registerListener(networkPortListener);
        NetworkPortChangeNotifier.INSTANCE.sendAddNotification(networkPort);
    }

    @Override
    public void detachNetworkPortObject() {
    	// Needs a prior attachNetworkPortObject; networkPortListener supplies the port object that
    	// was added.
    	NetworkPortChangeNotifier.INSTANCE.sendRemoveNotification(networkPortListener.getMyNetworkPort());
    	NetworkPortChangeNotifier.INSTANCE.removeListener(networkPortListener);
	}

	@Override
	public int getBACnetSystemNetworkNumber() {
		return networkNumber;
	}


    @SuppressWarnings({"LoopStatementThatDoesntLoop"})
    @Override
    public void stackEvent(int type, Object argument)
    {
        // Event types are plain integers, and the trace text names 2 as I_AM_ROUTER, 4 as
        // CONNECTED and 5 as DISCONNECTED. Every other type is ignored.
        switch (type) {
            case 2 : {
                BACnetRouterAddress address = (BACnetRouterAddress) argument;
                // The router address from the event is added as a network binding in the address
                // binding table of this connection's device.
                BACnetConnection.getDevice(this).getAddressBindingTable().addNetBinding(address, false);
                if (trace.detail)
                    trace.info("I_AM_ROUTER");
                break;
            }
            case 4 : {
                    Boolean val = (Boolean) argument;
                // A false flag is the case the log text calls a peer-initiated connection:
                // bindings are established and the connect is audited under a "system-serial"
                // session. A failure there is only logged, and the state still becomes CONNECTED.
                if (! val) {
                    try {
                        new StaticBindingUtility(this).establishCacheAndBindings();

                        // audit that we have connected
                        ServiceUserSession user = new ServiceUserSession("system-serial");
                        auditMe(user, "Connected to \"" + getName() + "\" connection.");
                    }
                    catch (Exception e)
                    {
                        CJProduct.logFault("Can not establish bindings on peer initiated connection. ", e);
                        if (trace.on)
                            trace.error("Can not establish bindings on a peer initiated connection. ", e);
                    }
                }
                setState(CONNECTED);
                if (trace.detail)
                    trace.info("CONNECTED");
                // An I-Am broadcast follows every CONNECTED event, whatever the flag.
                BACnetConnection.sendIAmBroadcast(this);

                break;
            }
            case 5 : {
                Boolean val = (Boolean) argument;
                // A true flag only sets NOT_CONNECTED. A false flag instead removes bindings and
                // runs the dropped-connection handling, without setting the state here.
                if (val)
                    setState(NOT_CONNECTED);
                else
                {
                    BACnetConnection.removeBindings(this);
                    handleDroppedConnection();
                }
                if (trace.detail)
                    trace.info("DISCONNECTED");
                break;
            }
            default:
                break;
        }
    }

    @Override
    public List getStatistics() {
        // protocol is null before initializeServices and after shutdownServices, so the base
        // statistics are returned then.
        if (protocol == null)
            return super.getStatistics();
        return protocol.getStatistics();
    }

    public BACnetProtocol getProtocol() {
        return protocol;
    }

}
