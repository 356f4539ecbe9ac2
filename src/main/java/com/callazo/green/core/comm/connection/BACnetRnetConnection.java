package com.callazo.green.core.comm.connection;

import com.callazo.green.addonsupport.bacnet.api.BACnetServer;
import com.callazo.green.addonsupport.bacnet.api.BACnetServerFactory;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.protocol.BACnetDataLinkRnet;
import com.callazo.green.comm.bacnet.service.BACnetClientRequestProcessor;
import com.callazo.green.commbase.IDLNotify;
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
import com.callazo.green.core.main.WebCTRLAddOnConnection;
import com.callazo.green.core.main.WebCTRLHostServerProvider;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.core.utility.ErrorManager;
import com.callazo.green.serviceframework.ServiceManager;

import gnu.io.SerialPort;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class BACnetRnetConnection extends Connection implements IDLNotify, NetworkPort
{
    private static final CJTrace trace = new CJTrace(BACnetRnetConnection.class);

    private BACnetProtocol protocol;
    private DeviceBindingListener deviceBindingListener;
    private int serviceTimeout = 100;
    private String portName = "COM1";
    private int baudRate    = 115200;
    private int dataBits    = 8;
    private int stopBits    = SerialPort.STOPBITS_1;
    private int parity      = SerialPort.PARITY_NONE;
    private WebCTRLAddOnConnection webConnection = null;
    private SerialPort serialPort;
    private MyNetworkPortListener networkPortListener;
    private int instance = 0;
    private int networkPortInstance = 1;
    
    /**
     * Construct a new RNet Connection
     *
     * @param connNode the Core tree node representing this connection
     */
    public BACnetRnetConnection(CoreNode connNode)
    {
        super(connNode);
        if (trace.general)
        {
            trace.info("Created BACnetRnetConnection object :"+this);
        }
    }

    public BACnetProtocol getProtocol()
    {
        return protocol;
    }

    private BACnetClientRequestProcessor getProcessor()
    {
        return (BACnetClientRequestProcessor) getClientService().getRequestProcessor();
    }

    /**
     * Returns true -- this connection object is capable of monitoring the status
     * of the connected field devices.
     *
     * @return true, this connection supports monitoring.
     */
    protected boolean isMonitored()
    {
        return true;
    }

    /**
     * Determine whether a field device connected to this connection
     * requires clock synchronization after connecting (i.e. if the
     * {@link #protocolConnect(com.callazo.green.core.ui.UserSession)} method takes some time to run,
     * the clock of the field device may need to be resynchronized).
     *
     * @return true if a clock sync should be attempted after {@link #protocolConnect}
     */
    public boolean needsTimeSyncOnConnect()
    {
        return false;
    }

    /**
     * Performs any protocol specific connection establishment needed by this connection.
     *
     * @param userSession   the user session on whose behalf this method is being called.
     *                      This method should throw an appropriate {@link com.callazo.green.core.comm.connection.ConnectionException}
     *                      if the an ActiveUserSessionCommPrivilege is needed to perform this operation but
     *                      is not available.
     * @throws com.callazo.green.core.comm.connection.ConnectionException on any error.
     */
    protected void protocolConnect(UserSession userSession) throws ConnectionException
    {
        try {
            webConnection = new WebCTRLAddOnConnection(this);
            BACnetServer server = BACnetServerFactory.createServer(webConnection);
            WebCTRLHostServerProvider.getProvider().notifyConnected(webConnection, server);
            attachNetworkPortObject(server);
        } catch (IllegalStateException ex) {
            System.out.println("Host Server was not setup, cannot establish server connection information.");
        }        
    }

    @Override
    public void attachNetworkPortObject(BACnetServer server)
    {
        // The link speed is taken from baudRate at attach time, so it shows the configured rate,
        // or 115200 when auto was mapped at port start.
        BACnetPTPNetworkPortObject networkPort = new BACnetPTPNetworkPortObject(networkPortInstance, getName());
        networkPort.setLinkSpeed(baudRate);
        networkPortListener =  new MyNetworkPortListener(getName(), networkPort, server);
        NetworkPortChangeNotifier.INSTANCE.registerListener(networkPortListener);
        NetworkPortChangeNotifier.INSTANCE.sendAddNotification(networkPort);
    }
    
    /**
     * Performs any protocol specific disconnection needed by this connection.
     */
    protected void protocolDisconnect()
    {
        // The network port is detached only if protocolConnect attached it; if that attach was
        // skipped, networkPortListener is null here.
        WebCTRLHostServerProvider.getProvider().notifyDisconnected(webConnection);
        if (networkPortListener != null)
        {
            detachNetworkPortObject();
            networkPortListener = null;
        }
    }

    @Override
    public void detachNetworkPortObject()
    {
        // The remove notification goes out before the listener is unregistered, so the listener
        // still sees its own port being removed.
        NetworkPortChangeNotifier.INSTANCE.sendRemoveNotification(networkPortListener.getMyNetworkPort());
        NetworkPortChangeNotifier.INSTANCE.removeListener(networkPortListener);
    }
    
    /**
     * Establish a connection to the physical medium.
     *
     * @param userSession the user session on whose behalf this method is being called.
     * @return  always 1 for this connection
     * @throws com.callazo.green.core.comm.connection.ConnectionException
     *          on any error
     */
    protected int physicalConnect(UserSession userSession) throws ConnectionException
    {
        return 1;
    }

    /**
     * Disconnect from the physical medium. Nothing to do for this connection.
     */
    protected void physicalDisconnect()
    {
    }

    /**
     * Initialize any client services needed by this connection
     * @throws ConnectionInitializationException if services can not be initialized.
     */
    protected void initializeServices() throws ConnectionInitializationException
    {
        // Services are built only once; a second call while a client service exists does nothing,
        // and shutdownServices must run before they can be rebuilt.
        if (getClientService()==null)
        {
            try
            {
                initializeSerialPort();
                boolean logBindingConflicts = StaticBindingUtility.isLogBindingConflictsEnabled();
                TuningParameter timeout = getTuningParameter(TuningParameter.TIMEOUT);
                TuningParameter retries = getTuningParameter(TuningParameter.RETRIES);
                // The serial port must be open before the data link is built, which is why
                // initializeSerialPort runs first in this block.
                BACnetDataLinkRnet dataLink = new BACnetDataLinkRnet(serialPort, false, this, retries, timeout);
                // The protocol re-reads TIMEOUT and RETRIES rather than reusing the objects passed
                // to the data link; both come from the same tuning parameters of this connection.
                protocol = new BACnetProtocol(getTuningParameter(TuningParameter.TIMEOUT),getTuningParameter(TuningParameter.RETRIES),false,-64,-1);
                // The server name passed here is the one shutdownServices stops by name, so the
                // two must keep the same suffix.
                protocol.start(getName(), dataLink, getName()+" Server", instance, -1, false, logBindingConflicts, false);
                BACnetClientServiceFactory csf = new BACnetClientServiceFactory(getName()+" Client", 1, protocol);
                ServiceManager.addService(csf);
                deviceBindingListener = new DeviceBindingListener(this);
                deviceBindingListener.init();
            }
            catch (CommException ce)
            {
                String msg = "Could not start protocol stack.  Reason: ";
                if (trace.general)
                {
                    trace.error(msg, ce);
                }
                if (serialPort != null)
                {
                    serialPort.close();
                }
                serialPort = null;
                throw new CJRuntimeException(msg+ce.getMessage());
            }
            // Bindings are set up only after the protocol and client service are registered, since
            // they need a running stack; any failure here is rethrown unchecked like a stack start
            // failure.
            try
            {
                setNeedNetworkBindings(true);
                new StaticBindingUtility(this).establishCacheAndBindings();
            }
            catch (Exception e)
            {
                String msg = "Binding table could not be established for this connection "+this+". Reason: ";
                if (trace.general)
                {
                    trace.error(msg, e);
                }
                throw new CJRuntimeException(msg + e.getMessage());
            }
        }
    }

    /**
     * A one-byte zero MAC used as the destination when no device address is given, which
     * setDestination treats as a broadcast.
     */
    private static byte[] emptyAddress = new byte[]{0};

    public void setDestination(int net, byte[] mac, boolean ignoreRealAddress) throws CommException, ConnectionException
    {
        // Before initializeServices has run, or after shutdownServices, there is no data link, so
        // routing requests are dropped silently.
        if (protocol==null){
            return; 
        }
        BACnetDataLinkRnet myProtocol = (BACnetDataLinkRnet)protocol.getDataLink();
        // A broadcast always clears ignoreRealAddress, whatever the caller passed; only a unicast
        // destination honours the flag.
        if(mac==null){  //broadcast
            myProtocol.setNetwork(net);
            myProtocol.setDestination(emptyAddress);
            myProtocol.setIgnoreRealAddress(false);
        }
        else{
            myProtocol.setNetwork(net);
            myProtocol.setDestination(mac);
            myProtocol.setIgnoreRealAddress(ignoreRealAddress);
        }
    }

    public void setSuppressBroadcasts(boolean suppress){
        // Any failure, including a missing client service or a data link of another type, leaves
        // the broadcast setting unchanged without raising an error.
        try {
            BACnetDataLinkRnet rnetDatalink = (BACnetDataLinkRnet)getProcessor().getProtocol().getDataLink();
            rnetDatalink.setSuppressBroadcasts(suppress);
        } catch (Exception e) {
            //ignored when the data link is not available
        }
    }
    
    public void notifyUnconfigured()
    {
        Collection usersessions = getSessions();

        Iterator iter = usersessions.iterator();
        while (iter.hasNext())
        {
            ConnectionSession session = (ConnectionSession) iter.next();
            // Every session on this connection gets the same message under code 4025; with no
            // sessions nothing is sent.
            session.getUser().notifyUser(4025, "Until the host is downloaded you can not communicate with other devices on the RNet.");
        }
    }

    /**
     * Shutdown any client services needed by this connection
     */
    protected void shutdownServices()
    {
        // The shutdown order is client service, protocol, binding listener, serial port, then
        // server; fields are nulled even when the object was already null so a later
        // initializeServices starts fresh.
        if (getClientService()!=null){
            ServiceManager.stop(getName()+" Client");
            if (protocol != null) protocol.stop();
            protocol=null;
            if (deviceBindingListener != null) deviceBindingListener.close();
            deviceBindingListener = null;
            // The port is closed only after the protocol stops, so the data link is not left using
            // a closed port.
            if(serialPort != null){
                serialPort.close();
            }
            serialPort=null;
            ServiceManager.stop(getName()+" Server");
        }
    }

    protected void loadConfiguration(CoreNode connNode) throws ConnectionException
    {
        // Field events stay disabled for this connection each time its configuration is loaded.
        disableFieldEvents = true;
        portName = ConnectionUtility.getPortName(connNode, portName);
        baudRate = ConnectionUtility.getRnetBaudRate(connNode, baudRate);
        instance = ConnectionUtility.getDeviceInstance(connNode, instance);
        serviceTimeout = CJProduct.getIntProperty("connection.bacnetrnet.timeout", serviceTimeout);
        // The network port object instance comes from the node sort order, so two RNet connections
        // with different sort values get distinct network port instances.
        networkPortInstance = connNode.getSort();
    }

    @Override
    public int getBACnetSystemNetworkNumber()
    {
        return -1;
    }

    public String getParamDescription()
    {
        StringBuffer buf = new StringBuffer();
        if(getClientService() == null) {
            buf.append("No Client Service running. ");
        } else {
            // -1 is shown as AUTO, though initializeSerialPort replaces -1 before services start.
            buf.append(getProcessor().toString() + " Baudrate="+(baudRate==-1?"AUTO":""+baudRate));
        }
        return buf.toString();
    }

    private void initializeSerialPort() {
        //-1 means auto baud rate; open the port at the default rate
        if(baudRate == -1) 
            baudRate=115200;
        try {
            serialPort = SerialPortManager.initializeSerialPort(portName, baudRate, dataBits, stopBits, parity);
        } catch (SerialPortException e)
        {
            if (trace.general)
            {
                trace.error(e.getMessage(), e);
            }
            System.out.println(e.getMessage());
            ErrorManager.logError(4021, e.getMessage());
            throw new CJRuntimeException(e.getMessage());
        }
    }

    public List getStatistics()
    {
        // Before the protocol exists, or after shutdown, the base connection statistics are
        // returned instead.
        if (protocol == null) return super.getStatistics();
        return protocol.getStatistics();
    }

    public void setResults(Object resultData)
    {
         // Any result data is ignored; each call only tells the connected users that the host must
         // be downloaded.
         notifyUnconfigured();
    }

}
