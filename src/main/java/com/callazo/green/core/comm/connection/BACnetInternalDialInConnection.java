package com.callazo.green.core.comm.connection;

import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.protocol.AddressBindingTable;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetClientHelper;
import com.callazo.green.comm.bacnet.protocol.BACnetDataLinkPTP;
import com.callazo.green.comm.bacnet.protocol.BACnetRouterAddress;
import com.callazo.green.comm.bacnet.service.BACnetClientRequestProcessor;
import com.callazo.green.commbase.StackListener;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.commbase.api.TuningParameter;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.comm.StaticBindingUtility;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.core.utility.ErrorManager;
import com.callazo.green.serviceframework.ServiceManager;

import gnu.io.SerialPort;

/**
 * A BACnet PTP connection that allows only dialin and is internal, i.e., using an internal modem.
 */
public class BACnetInternalDialInConnection extends Connection implements IDialInConnection, StackListener
{
    /**
     * Guards the serial port, its reader thread and the protocol teardown so that listening,
     * stealing and shutdown do not interleave.
     */
    private static final CJTrace trace = new CJTrace(BACnetInternalDialInConnection.class);
    private Object lock = new Object();
    private BACnetEventConsumer ec;
    private SerialPort serialPort;
    private DialInSerialPortThread serialPortThread;
    private boolean dialInOnly;
    private String portName = "COM1";
    private String password;
    private int deviceInstance = 249999;
    private int networkNumber = 1234;
    private int establishmentTimeout = 60;
    private int serviceTimeout = 100;
    private int modemResetInterval = 10*60*1000; // 10 minutes
    private byte[] myMac = new byte[]{(byte)1};
    private BACnetAddress myAddress;
    /**
     * Network number learned from the first I_AM_ROUTER of the current call; -1 means none learned
     * yet.
     */
    private int netNumber = -1;
    /**
     * Keeps the last learned network number after a disconnect resets netNumber, so the audit
     * entry can still name the network.
     */
    private int previousNetNumber = -1;
    private BACnetDataLinkPTP dataLink;
    private BACnetProtocol protocol;


    public BACnetInternalDialInConnection(CoreNode connNode)
    {
        super(connNode);
        ModemManager.initialize();
    }

    private BACnetClientRequestProcessor getProcessor()
    {
        return (BACnetClientRequestProcessor) getClientService().getRequestProcessor();
    }

    @Override
    protected boolean isMonitored()
    {
        return false;
    }

    @Override
    public boolean needsTimeSyncOnConnect()
    {
        return true;
    }

	/**
	 * Initializes the BACnet services.
	 *
	 * @throws ConnectionInitializationException if services could not be initialized
	 */
    protected void initializeServices() throws ConnectionInitializationException {
		// Runs only once per connection: a non-null client service means the stack is already
		// started.
		if (getClientService() == null) {
			ec = new BACnetEventConsumer(this);
			BACnetServerServiceFactory ssf = new BACnetServerServiceFactory(getName() + " Server", 1, ec, disableFieldEvents);
			ServiceManager.addService(ssf);
			boolean logBindingConflicts = StaticBindingUtility.isLogBindingConflictsEnabled();
			boolean use_NAT = StaticBindingUtility.isNatEnabled();
			try {
				dataLink = new BACnetDataLinkPTP(myAddress);
				protocol = new BACnetProtocol(getTuningParameter(TuningParameter.TIMEOUT),
						getTuningParameter(TuningParameter.RETRIES), false, 0, 255);
				// The stack must be started before the client service is registered, because the
				// client factory wraps this protocol.
				protocol.start(getName(), dataLink, getName() + " Server", deviceInstance, -1, use_NAT, logBindingConflicts, useBACnetSegmentation);

				BACnetClientServiceFactory csf = new BACnetClientServiceFactory(getName() + " Client", 1, protocol);
				ServiceManager.addService(csf);
			} catch (CommException ce) {
				String msg = "Could not start protocol stack.  Reason: ";
				if (trace.general){
					trace.error(msg, ce);
				}
				throw new CJRuntimeException(msg + ce.getMessage());
			}
			// Receive stack layer events of this connection.
			protocol.getNetLayer().registerStackListener(this);
			// Answering begins only once the client service exists, since listenForDialIn does
			// nothing without it.
			listenForDialIn();
		}
	}

	/**
	 * Shuts down the BACnet services.
	 */
    protected void shutdownServices()
    {
        if (ec != null){
            ec.close();
        }
        // Order matters: the client stops before the protocol, and the port is closed before the
        // server stops.
        if (getClientService() != null) {
            synchronized (lock){
                ServiceManager.stop(getName() + " Client");
                if (protocol != null){
                    protocol.stop();
                }
                protocol = null;
                if (serialPortThread != null){
                    serialPortThread.stopThread();
                }
                if (serialPort != null){
                    serialPort.close();
                    serialPort = null;
                }
                ServiceManager.stop(getName() + " Server");
            }
        }
    }

	/**
	 * Makes sure conditions are sufficient to start the connection.
	 *
	 * @throws ConnectionInitializationException if the connection has been disabled
	 */
    @Override
	protected void validateStartConditions(CoreNode node) throws ConnectionInitializationException
	{
		if (node.getBooleanAttribute(CoreNode.DISABLED, false)){
			throw new ConnectionInitializationException("Connection has been disabled.");
		}
	}

	/**
	 * Obtains connection configuration from connection database node's properties.
	 */
	protected void loadConfiguration(CoreNode connNode) throws ConnectionException
	{
		serviceTimeout = Core.getIntProperty("connection.bacnetdialin.timeout", serviceTimeout);
		modemResetInterval = Core.getIntProperty("modem.reset.interval", modemResetInterval);
		deviceInstance = ConnectionUtility.getDeviceInstance(connNode, deviceInstance);
		establishmentTimeout = ConnectionUtility.getEstablishmentTimeout(connNode, establishmentTimeout);
		portName = ConnectionUtility.getPortName(connNode, portName);
		dialInOnly = ConnectionUtility.getDialInOnly(connNode, false);
		networkNumber = ConnectionUtility.getNetworkNumber(connNode, networkNumber);
		password = ConnectionUtility.getPassword(connNode, password);

		// The local address is rebuilt on every load so that a changed network number reaches the
		// next data link created.
		myAddress = new BACnetAddress(networkNumber, myMac);
	}

	/**
	 * Performs the protocol-level (i.e., BACnet) connection to a remote device. We treat it as connected.
	 */
	protected void protocolConnect(UserSession user) throws ConnectionException
	{
		// Since we just do a dialIn connection we can safely assume it is established. We sleep for a bit 
		// to make sure our serial link layer is ready to process incoming frames
		
		try {
			// No handshake is done for dial-in; the pause gives the serial data link time to be
			// ready for the first incoming frames.
			Thread.sleep(500);
		}catch (InterruptedException e){
			//ignore
		}
	}

	protected void protocolDisconnect()
	{
		BACnetConnection.BACnetProtocolDisconnect(this, protocol, establishmentTimeout);
	}

	/**
	 * Attaches the data link to the serial port of the answered call.
	 */
	protected synchronized int physicalConnect(UserSession user) throws ConnectionException
	{
		// The port thread is told which connection owns the answered call before the data link is
		// attached.
		serialPortThread.setModemConnection(this);
		
		try {
    		dataLink.init(serialPort);

			// Returns 1 on success and 2 on failure, with no exception, so a failed attach on
			// dial-in is only reported through the code.
			return 1;
		}
		catch(CommException ce) {
			dataLink.uninitializeDataLink();
			return 2;
		}
	}

	/**
	 * Detaches the data link from the modem serial connection.
	 */
	protected synchronized void physicalDisconnect()
	{
	    // Also holds lock, because stealPort and shutdown may null serialPort while this runs.
	    synchronized (lock) {

		    // With no open port, the data link is already detached, so there is nothing to undo.
		    if (serialPort != null) {
			    serialPortThread.setModemConnection(null);				
			    dataLink.uninitializeDataLink();
	        }
	    }
	}

    /**
     * A very short description of this type of only dialin connection.
     *
     * @return the very short description of this type of only dialin connection
     */
    @Override
    public String getParamDescription() {
        return " Port=" + portName + ", WebCTRL Network=" + networkNumber +
                " Exclusive=" + dialInOnly;
    }

    /**
     * Makes the connection open up a serial port on a separate thread to listen for dial in messages.
     */
    @Override
    public void listenForDialIn() {
        synchronized (lock){
            if (getClientService() != null) {
                // Start the check timer to keep track of state of the modem connection. Used to find
                // dropped dial in connections that have answered by existing modems.
                ConnectionManager.addToCheckTimerList(this);

                // Get the serial port connection to the modem
                serialPort = ModemManager.initializeSerialPort(portName, getName());

                // Register this connection as the user of the port
                ModemManager.addToConnectionMap(this, portName);
                ModemManager.getModemAtPort(serialPort);

                if (trace.detail) {
                    trace.info("Starting InternalDialInConnection thread...");
                }

                // Initialize the appropriate thread for this connection as well as the needed variables.
                serialPortThread = new DialInSerialPortThread(this, serialPort, portName, dialInOnly, modemResetInterval);
                serialPortThread.start();
            }
        }
    }

    /**
     * Sets the state of the connection.
     *
     * @param newState the new state of the connection
     * @see com.callazo.green.core.comm.connection.Connection.State
     */
    @Override
    protected void setState(State newState)
    {
        State saved = getState();
        super.setState(newState);
        // After a failed connection settles back to NOT_CONNECTED, the port is reopened so the
        // modem can answer the next call.
        if (saved == CONNECTION_FAILED && newState == NOT_CONNECTED){
            listenForDialIn();
        }
    }

    /**
     * Steals this modem from the connection when the modem needs to make a dial out type of connection.
     */
    @Override
    public void stealPort()
    {
        synchronized (lock){
            // The thread is stopped before the port is closed, so it does not read from a closed
            // port. Assumes listenForDialIn has run, since there is no null check.
            serialPortThread.stopThread();
            serialPort.close();
            serialPort = null;
        }
    }

    private void removeAllBindings()
    {
        AddressBindingTable addressBindingTable = getProcessor().getAddressBindingTable();
        addressBindingTable.resetNetworkBindings();
        addressBindingTable.resetAddressBindings();
    }

    @Override
    protected void auditMe(UserSession user, String msg)
    {
		Operator me = null;
		if (user != null){
			me = user.getOperator();
		}
        // Copy the current network into previousNetNumber before logging; after a disconnect
        // netNumber is -1 and the earlier value is kept.
        if (netNumber != -1) {
            previousNetNumber = netNumber;
        }
        CoreDataSession session = null;
        try {
            session = CoreDataSession.open();
            CoreNode net = CoreNetwork.getNetworkNodeFromNumber(session, (short) 202, previousNetNumber);
            AuditLog.logComment(me, net, msg, "");
        } catch (CoreDatabaseException e) {
            // If the database is unavailable, the comment is still logged without a network node.
            AuditLog.logComment(me, null, msg, "");
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }

    /**
     * Interface to get stack layer events.
     *
     * The handled events are:<br>
     * 2 (I_AM_ROUTER) - argument is the BACnetRouterAddress of the router found.<br>
     * 4 (network state normal) - a global I-Am broadcast is sent.<br>
     * 5 (disconnected) - argument is true if WebCTRL initiated the disconnect.
     */

    public void stackEvent(int type, Object argument)
    {
        switch (type) {
            case 2: {
                BACnetRouterAddress address = (BACnetRouterAddress) argument;
                getProcessor().getAddressBindingTable().addNetBinding(address, false);
                // Make sure the connection has a network number.
                if (netNumber == -1) {
                    // Only the first router reported on a call sets the network number; later
                    // routers do not replace it.
                    netNumber = address.getNetwork();
                    previousNetNumber = netNumber;
                }
                if (StaticBindingUtility.isNatEnabled()){
                    try {
                         new StaticBindingUtility(this).establishDeviceBindings(address.getNetwork());
                    } catch (Exception e) {
                        String msg = "Can't statically bind. ";
                        if (trace.general){
                            trace.error(msg, e);
                        }
                        ErrorManager.logError(4903, msg + e);
                    }
                }
                if (trace.detail){
                    trace.info("Received I_AM_ROUTER for " + address.getNetwork());
                }
                break;
            }

            case 4: {
                // Network is back to normal: fire off a global I-Am broadcast.
                previousNetNumber = -1;
                getClient().sendIAmBroadcast(-1);
                break;
            }

            case 5:{
                Boolean webCTRLInitiated = (Boolean) argument;
                // Bindings from the dropped call are cleared in every case, so a later call cannot
                // route through stale addresses.
                removeAllBindings();
                netNumber = -1;
                // A disconnect started locally needs no further handling; only a remote drop
                // detaches the link and reports the drop.
                if (webCTRLInitiated){
                    break;
                }
                physicalDisconnect();
                handleDroppedConnection();
                break;
            }

        }
    }

    @Override
    public int getBACnetSystemNetworkNumber()
    {
        return networkNumber;
    }

    private BACnetClientHelper getClient()
    {
        return getProcessor().getClientHelper();
    }
}
