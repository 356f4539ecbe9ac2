package com.callazo.green.comm.connection;

import com.callazo.green.comm.bacnet.BACnetDataLink;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.BACnetVirtualDataLink;
import com.callazo.green.comm.bacnet.protocol.AddressBindingTable;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJNamedIntValue;
import com.callazo.green.common.CJTrace;

public class BACnetVirtualConnection extends ConnectionBase {
	private final static CJTrace trace = new CJTrace(BACnetVirtualConnection.class);

	private final BACnetVirtualDataLink dataLink;
	private VirtualConnectionParameters myConnPars;

	public static class VirtualConnectionParameters {
		/**
		 * Defaults apply until a caller changes them; only logBindingConflicts has a setter, so
		 * serviceTimeout stays at 100.
		 */
		private int serviceTimeout = 100;
		private boolean logBindingConflicts = false;
		private byte address = 1;
		private int network = 0;

		public VirtualConnectionParameters(int network, byte[] address) {
			this.network = network;
			// Only the first byte of the address array is kept, so a multi-byte MAC is truncated
			// to one byte and an empty array throws ArrayIndexOutOfBoundsException.
			this.address = address[0];
		}

		public void setLogBindingConflicts(boolean val) {
			logBindingConflicts = val;
		}

		public String getName() {
			return "Virtual Connection";
		}

		public boolean getLogBindingConflicts() {
			return logBindingConflicts;
		}

		public int getServiceTimeout() {
			return serviceTimeout;
		}

		public int getNetwork() {
			return network;
		}

		public byte getAddress() {
			return address;
		}
	}

	/**
	 * Creates a BACnetVirtualConnection with a VirtualConnectionParameters instance that specifies all configurable connection properties.
	 *
	 * @param pars the connection parameters to use when establishing connection
	 */
	public BACnetVirtualConnection(VirtualConnectionParameters pars) {
		myConnPars = pars;

		// The data link address is a one-byte MAC on the configured network, built once here;
		// later changes to the parameters do not reach the data link.
		byte[] mac = new byte[1];
		mac[0] = myConnPars.getAddress();
		BACnetAddress myAddress = new BACnetAddress(myConnPars.getNetwork(), mac);
		dataLink = new BACnetVirtualDataLink(myAddress);
	}

	/**
	 * Returns the name of this connection.
	 *
	 * @return the name of this connection
	 */
	@Override
	public String getName() {
		return myConnPars.getName();
	}

	/**
	 * Starts the protocol stack for this virtual connection. The current connection state is
	 * updated as this happens.
	 *
	 * @throws ConnectionException if the protocol stack cannot be started
	 * @see ConnectionBase.State
	 */
	@Override
	public void connect() throws ConnectionException {
		try {
			setState(ConnectionBase.State.CONNECTING);
			initializeServices();
			setState(ConnectionBase.State.CONNECTED);
		} catch (CommException e) {
			// State goes to UNABLE_TO_CONNECT before the cleanup, and shutdownServices clears the
			// protocol so a later connect builds a fresh stack instead of skipping initialization.
			setState(ConnectionBase.State.UNABLE_TO_CONNECT);
			shutdownServices();
			throw new ConnectionException(e.getMessage());
		}
	}

	/**
	 * Stops the protocol stack for this virtual connection and sets the state to stopped.
	 */
	@Override
	public void disconnect() {
		shutdownServices();
		setState(ConnectionBase.State.STOPPED);
	}

	@Override
	public BACnetDataLink getDatalink() {
		return dataLink;
	}

	private void initializeServices() throws CommException {
		// Does nothing when a protocol already exists, so calling connect twice does not start a
		// second stack.
		if (protocol == null) {
			CJNamedIntValue timeout = new CJNamedIntValue("timeout", 3000);
			CJNamedIntValue retries = new CJNamedIntValue("retries", 1);
			try {
				protocol = new BACnetProtocol(timeout, retries, false, 0, 255);
				AddressBindingTable addrBinding = new AddressBindingTable(myConnPars.getNetwork(), null);
				// A device set through setDevice is kept; otherwise a placeholder device is
				// created using the current instance number.
				if (myDevice == null) {
					myDevice = new NonActiveDevice(instance, "non-active-device", addrBinding);
				}
				// The server name "<name> Server" pairs with the "<name> Client" key used by
				// getClient to look up the client service.
				protocol.start(myDevice, myConnPars.getName(), dataLink, getName() + " Server", myDevice.getInstance(), -1, myConnPars.getLogBindingConflicts());
			} catch (CommException ce) {
				String msg = "Could not start protocol stack.  Reason: ";
				if (trace.general) trace.error(msg, ce);
				throw (ce);
			}
		}
	}

	protected void shutdownServices() {
		// Setting protocol to null even when it was already null lets this run safely more than
		// once.
		if (protocol != null) protocol.stop();
		protocol = null;
	}
}
