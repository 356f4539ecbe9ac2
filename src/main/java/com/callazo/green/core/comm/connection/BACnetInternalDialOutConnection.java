/*
 * Dials a remote BACnet PTP network through a modem taken from ModemManager and runs a BACnet
 * protocol stack over that modem's serial port. loadConfiguration builds the local address, and
 * initializeServices uses it to create the PTP data link, the protocol stack and the client and
 * server services. physicalConnect then dials and attaches the data link to the modem, and
 * protocolConnect performs the BACnet-level establishment. Network-layer stack events delivered to
 * stackEvent set the connection state, and physicalDisconnect undoes the dial-out binding and
 * hangs up.
 */
package com.callazo.green.core.comm.connection;

import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetClientHelper;
import com.callazo.green.comm.bacnet.protocol.BACnetDataLinkPTP;
import com.callazo.green.comm.bacnet.protocol.BACnetRouterAddress;
import com.callazo.green.comm.bacnet.service.BACnetClientRequestProcessor;
import com.callazo.green.commbase.StackListener;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.commbase.api.TuningParameter;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.comm.DeviceBindingListener;
import com.callazo.green.core.comm.StaticBindingUtility;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.serviceframework.ServiceManager;

/**
 * Implements dial out over an internal modem to a remote BACnet PTP network.
 */
public class BACnetInternalDialOutConnection extends Connection implements StackListener
{
	private static final CJTrace trace = new CJTrace(BACnetInternalDialOutConnection.class);
	private BACnetEventConsumer ec;
	private Modem modem;
	private DeviceBindingListener deviceBindingListener;
	private int deviceInstance = 249999;
	private int networkNumber = 1234;
	private String password;
	private String dialNumber = "5551234";
	private int serviceTimeout = 100;
	private int establishmentTimeout = 60;
	/**
	 * Single-byte MAC that loadConfiguration combines with networkNumber to form myAddress.
	 */
	private byte[] myMac = new byte[]{(byte)1};
	private BACnetAddress myAddress;
    private BACnetDataLinkPTP dataLink;
	private BACnetProtocol protocol;

	public BACnetInternalDialOutConnection(CoreNode connNode)
	{
		super(connNode);
		ModemManager.initialize();
	}

	/**
	 * Each setting falls back to the field's current value when the node lacks it; serviceTimeout
	 * comes from a product-wide property rather than from the connection node.
	 */
	protected void loadConfiguration(CoreNode connNode) throws ConnectionException
	{
		dialNumber = ConnectionUtility.getDialNumber(connNode, dialNumber);
		serviceTimeout = CJProduct.getIntProperty("connection.bacnetdialout.timeout", serviceTimeout);
		establishmentTimeout = ConnectionUtility.getEstablishmentTimeout(connNode, establishmentTimeout);
		deviceInstance = ConnectionUtility.getDeviceInstance(connNode, deviceInstance);
		networkNumber = ConnectionUtility.getNetworkNumber(connNode, networkNumber);
		password = ConnectionUtility.getPassword(connNode, password);
		
		// myAddress is set only here, and initializeServices hands it to the PTP data link, so
		// configuration has to be loaded before services are initialized.
		myAddress = new BACnetAddress(networkNumber, myMac);
	}

	/**
	 * Returns 1 when the modem is dialed and the data link is attached. Returns 2 without throwing
	 * when no user is given or no modem is free. A failed dial, a modem that is not left
	 * CONNECTED, or a data link init failure throws instead.
	 */
	protected synchronized int physicalConnect(UserSession user) throws ConnectionException
	{
		if (user == null) {
			CJProduct.logFault("User can not be null when establishing a physical connection. " + this);
			return 2;
		}
		try {
			modem = ModemManager.getModemForDialOut();
		} catch (ModemNotAvailableException e) {
			return 2;
		}
		try {
			user.notifyUser(4100, "Dialing remote network (" + dialNumber + ") through modem on serial port " + modem.getPortName());
			modem.establishConnection(dialNumber, establishmentTimeout);
		} catch (ConnectionException e) {
			if (trace.general){
				trace.error(e.getMessage(), e);
			}
			// Detaches and hangs up before rethrowing, so a failed dial does not leave this
			// connection holding the modem.
			physicalDisconnect();
			modem = null;
			throw e;
		}

		// establishConnection can return without throwing and still leave the modem unconnected;
		// that case is reported as error 4022.
		if(modem.getState() != Modem.CONNECTED) {
			String msg = "Could not establish connection to remote modem at (" + dialNumber + ") through modem on serial port " + modem.getPortName();
			physicalDisconnect();
            throw new ConnectionNotEstablishedException(4022, msg);
		}
		// Ties the modem to this connection before the data link starts using its port;
		// physicalDisconnect clears this link again.
		modem.setConnection(this);
		try {
    		dataLink.init(modem.getSerialPort());
		}
		catch(CommException ce) {
			String msg = "Could not establish connection to remote modem at (" + dialNumber + ") through modem on serial port " + modem.getPortName();
			physicalDisconnect();
            throw new ConnectionNotEstablishedException(4022, msg + ". " + ce.getMessage());
		}
		user.notifyUser(4102, "Modem Connected.");
		return 1;
	}

	/**
	 * Disconnects this modem.
	 */
	protected synchronized void physicalDisconnect()
	{
		// The null check makes repeated calls harmless. The data link is released before the modem
		// hangs up, and the hangup string is reset before the modem is dropped.
		if (modem != null){
	        dataLink.uninitializeDataLink();
	        modem.setConnection(null);
			modem.disconnect();
	        modem.setHangupString(null);
			modem = null;
		}
	}

	/**
	 * The BACnet establishment is delegated to shared helper code and bounded by
	 * establishmentTimeout, the same limit used for dialing.
	 */
	protected void protocolConnect(UserSession user) throws ConnectionException
	{
		BACnetConnection.BACnetProtocolConnect(this, protocol, establishmentTimeout);
	}

	public int getBACnetSystemNetworkNumber()
	{
		return this.networkNumber;
	}

	protected void protocolDisconnect()
	{
		BACnetConnection.BACnetProtocolDisconnect(this, protocol, establishmentTimeout);
	}

	public boolean needsTimeSyncOnConnect()
	{
		return true;
	}

    private BACnetClientRequestProcessor getProcessor()
    {
        return (BACnetClientRequestProcessor) getClientService().getRequestProcessor();
    }

    public String getParamDescription() {
		return "WebCTRL Network=" + networkNumber + ", Phone Number=" + dialNumber +", Establishment Timeout=" + establishmentTimeout +", Idle Disconnect Time=" + idleDisconnectTime;
	}

	protected boolean isMonitored()
	{
		return false;
	}

	/**
	 * Runs only while no client service exists, so repeated calls create no second stack. The
	 * server factory is registered before the protocol starts, and the client factory after,
	 * because it needs the started protocol. A stack start failure is rethrown as an unchecked
	 * CJRuntimeException.
	 */
	protected void initializeServices() throws ConnectionInitializationException
	{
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
				protocol.start(getName(), dataLink, getName() + " Server", deviceInstance, -1, use_NAT, logBindingConflicts, useBACnetSegmentation);

				BACnetClientServiceFactory csf = new BACnetClientServiceFactory(getName() + " Client", 1, protocol);
				ServiceManager.addService(csf);
				// Listen for device binding changes on this connection.
				deviceBindingListener = new DeviceBindingListener(this);
				deviceBindingListener.init();
			} catch (CommException ce) {
				String msg = "Could not start protocol stack.  Reason: ";
				if (trace.general){
					trace.error(msg, ce);
				}
				throw new CJRuntimeException(msg + ce.getMessage());
			}
			// Registration happens only after the stack has started successfully; from then on
			// stackEvent receives its layer events.
			protocol.getNetLayer().registerStackListener(this);
		}
	}

	/**
	 * Tears down roughly in reverse of initializeServices. The stack listener is unregistered
	 * first, so no stack event reaches this connection while the client service and protocol stop.
	 * The modem's serial port is closed directly, and the server service is stopped last.
	 */
	protected void shutdownServices()
	{
		if (ec != null){
			ec.close();
		}
		if (getClientService() != null) {
			if(protocol != null){
				protocol.getNetLayer().unregisterStackListener(this);
			}
			ServiceManager.stop(getName() + " Client");
			if (protocol != null){
				protocol.stop();
			}
			protocol = null;
			if (deviceBindingListener != null){
				deviceBindingListener.close();
			}
			deviceBindingListener = null;
            if (this.modem != null && this.modem.getSerialPort() != null)
                this.modem.getSerialPort().close();
            this.modem = null;
			ServiceManager.stop(getName() + " Server");
		}
	}

    /**
     * Interface to get stack layer events.
     *
     * The handled events are:<br>
     * 2 (I_AM_ROUTER) - argument is the BACnetRouterAddress of the router found.<br>
     * 4 (connected) - this connection has been connected to the WebCTRL system<br>
     * 5 (disconnected) - argument is true if WebCTRL initiated the disconnect
     *
     * @param type the type of layer event received
     * @param argument the information required about the event
     */
	public void stackEvent(int type, Object argument)
	{
		switch (type) {

			case 2: {
				BACnetRouterAddress address = (BACnetRouterAddress) argument;
				// Records the router that answered, so requests to its network can be routed
				// through it.
				getProcessor().getAddressBindingTable().addNetBinding(address, false);
				if (trace.detail){
                    trace.info("I_AM_ROUTER");
                }
				break;
			}

            case 4:{
                if (trace.general) {
                    trace.info("SL_CONNECTED received");
                }
                // The state becomes CONNECTED before the global I-Am broadcast is sent over the
                // new link.
                setState(CONNECTED);
                getClient().sendIAmBroadcast(-1);
				break;
			}

            // A disconnect this side asked for only sets NOT_CONNECTED. Otherwise the current
            // state decides: while CONNECTED, bindings are removed and the drop is handled, and
            // while CONNECTING, the attempt is marked CONNECTION_FAILED. In any other state the
            // event is ignored.
            case 5:{
                Boolean webCTRLInitiated = (Boolean) argument;
                if (trace.general) {
                    trace.info("SL_DISCONNECTED received with " + webCTRLInitiated);
                }
                if (webCTRLInitiated){
                    setState(NOT_CONNECTED);
                }else{
                    if (getState() == CONNECTED){
                        BACnetConnection.removeBindings(this);
                        handleDroppedConnection();
                    }else if (getState() == CONNECTING){
                        setState(Connection.CONNECTION_FAILED);
                    }
                }
				break;
			}
		}
	}

	private BACnetClientHelper getClient()
	{
		return getProcessor().getClientHelper();
	}

	/**
	 * Marks this connection as a dial-up link for the base Connection class.
	 */
	protected boolean isDialup()
	{
		return true;
	}
}
