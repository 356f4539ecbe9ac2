package com.callazo.green.comm.connection;

import com.callazo.green.comm.IStackStatisticsFactory;
import com.callazo.green.comm.bacnet.BACnetDataLink;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.protocol.BACnetClientHelper;
import com.callazo.green.comm.bacnet.protocol.BACnetDevice;
import com.callazo.green.comm.bacnet.service.BACnetClientRequestProcessor;
import com.callazo.green.commbase.Buffer;
import com.callazo.green.commbase.IDLNotify;
import com.callazo.green.commbase.IEventConsumer;
import com.callazo.green.commbase.Packet;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJObservableValue;
import com.callazo.green.common.CJObservableValueImpl;
import com.callazo.green.serviceframework.Service;
import com.callazo.green.serviceframework.ServiceManager;

/**
 * Base connection class that implements basic connection state behavior.
 */
public abstract class ConnectionBase implements IDLNotify, IConnection, IEventConsumer {

	/**
	 * Null whenever the stack is not running; subclasses create it on connect and clear it on
	 * disconnect.
	 */
	protected BACnetProtocol protocol;   // not 'final' since it can be created/destroyed/recreated
	/**
	 * Kept in step with myDevice by setDevice; stays 0 until a device is set.
	 */
	protected int instance = 0;
	BACnetDevice myDevice = null;
	private final CJObservableValueImpl<State> stateObservable = new CJObservableValueImpl<State>(State.STOPPED);

	public BACnetProtocol getProtocol() {
		return protocol;
	}

	public BACnetClientHelper getHelper() {
		// Assumes the client service exists and that its request processor is a
		// BACnetClientRequestProcessor; otherwise this throws a NullPointerException or
		// ClassCastException.
		return ((BACnetClientRequestProcessor) getClient().getRequestProcessor()).getClientHelper();
	}

	public Service getClient() {
		// The lookup key is derived from the connection name, so two connections with the same
		// name share one client service; the result is null when nothing is registered.
		String key = getName() + " Client";
		Service clientService = ServiceManager.lookup(key);
		return clientService;
	}

	/**
	 * Returns the name of this connection.
	 * @return the name of this connection
	 */
	public abstract String getName();

	/**
	 * Does nothing by default.
	 *
	 * @param stats factory type
	 */
	public void setStackStatisticsFactory(IStackStatisticsFactory stats) {
	}

	/**
	 * Sets the device object implementation that is the logical representation of devices on the connection.
	 *
	 * @param device BACnetDevice instance representing device on connection
	 */
	public void setDevice(BACnetDevice device) {
		// The device must not be null, because its instance number is read right away; set this
		// before connecting so the device is used when the stack starts.
		myDevice = device;
		instance = device.getInstance();
	}

	/**
	 * Initiates the establishment of a device connection to a BACnet device.
	 *
	 * @throws ConnectionException generic communication error
	 * @see #getDatalink()
	 */
	public abstract void connect() throws ConnectionException;

	/**
	 * Terminates the device connection from a BACnet device.
	 */
	public abstract void disconnect();

	/**
	 * Returns the data link used at the lower layer.
	 *
	 * @return data link associated with connection.
	 */
	public abstract BACnetDataLink getDatalink();

	/**
	 * Does nothing by default.
	 *
	 * @param results data
	 */
	public void setResults(Object results) {

	}

	/**
	 * Does nothing by default.
	 *
	 * @param packet received packet
	 * @throws CommException
	 */
	public void processCMnetEvent(Packet packet) throws CommException {

	}

	@Override
	public void processBACnetEvent(Buffer buffer) {

	}


	/**
	 * toString gives the display name with spaces, while getKey gives an underscore form with no
	 * spaces, for use as an identifier.
	 */
	public static enum State {
		NOT_CONNECTED("Not Connected", "Not_Connected"),
		CONNECTING("Connecting", "Connecting"),
		CONNECTED("Connected", "Connected"),
		STOPPED("Stopped", "Stopped"),
		UNABLE_TO_CONNECT("Unable To Connect", "Unable_To_Connect"),
		ACCESS_DENIED("Access Denied", "Access_Denied"),
		UNCONFIGURED("Unconfigured", "Unconfigured");

		private String name;
		private String key;

		private State(String name, String key) {
			this.name = name;
			this.key = key;
		}

		public String toString() {
			return name;
		}

		public String getKey() {
			return key;
		}
	}

	protected void setState(State state) {
		// Observers and threads waiting in waitForState or waitForStateChange are notified through
		// this observable; the state starts as STOPPED.
		stateObservable.setValue(state);
	}

	public CJObservableValue<State> getStateObservable() {
		return stateObservable;
	}

	/**
	 * Wait for a state change away from the specified value.
	 * @param oldState the state to wait on
	 * @param timeout maximum amount of time to wait in milliseconds
	 * @return state after the wait
	 */
	public State waitForStateChange(State oldState, long timeout) {
		// Returns the state once it differs from oldState, or when the timeout runs out; check the
		// result, since it may still equal oldState.
		return stateObservable.waitForValueChange(oldState, timeout);
	}

	/**
	 * Wait for a state change to a particular value.
	 * @param newState the new state to wait for
	 * @param timeout maximum amount of time to wait in milliseconds
	 * @return state after the wait
	 */
	public State waitForState(State newState, long timeout) {
		// The returned state may differ from newState when the timeout expires first.
		return stateObservable.waitForValue(newState, timeout);
	}
}
