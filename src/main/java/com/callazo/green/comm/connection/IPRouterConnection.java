package com.callazo.green.comm.connection;

import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.protocol.AddressBindingTable;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetDataLinkIP;
import com.callazo.green.comm.bacnet.protocol.BACnetServer;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJNamedIntValue;
import com.callazo.green.common.CJTrace;

/**
 * Class IPRouterConnection
 * <p>
 * This class specializes Connection for IP Router usage.
 * </p>
 *
 */
public class IPRouterConnection extends IPConnection{
	private static final CJTrace trace	= new CJTrace(IPRouterConnection.class);

	BACnetServer myServer;
	/**
	 * Guard so the stack is started only once. It is cleared before the attempt, so a failed start
	 * is not retried on the next connect.
	 */
	boolean notInitialized = true;
	/**
	 * Shadows the inherited field with the same parameters object; this class's methods read this
	 * copy.
	 */
	IPConnectionParameters myConnPars;

	/**
	 * Constructor for class IPRouterConnection
	 *
	 * @param ipconn Connection parameters
	 * @param server Is the BACnetServer object which this connection uses to find it's objects.
	 */
	public IPRouterConnection(IPConnectionParameters ipconn, BACnetServer server) {
		super(ipconn);
		myConnPars = ipconn;
		myServer = server;
	}

	public BACnetServer getServer() {
		return myServer;
	}

    @Override
    protected void initializeServices() throws CommException {
 		if (notInitialized) {
	 		notInitialized = false;
			// Fixed 3000 and 3 are used instead of the device's APDU timeout and retry settings.
			CJNamedIntValue timeout = new CJNamedIntValue("timeout", 3000);
			CJNamedIntValue retries = new CJNamedIntValue("retries", 3);
			try {
				byte[] newAddress = createIPAddress();
				// Builds its own address with network 0 and a basic data link, ignoring the ones
				// made by the superclass constructor.
				BACnetAddress myAddress = new BACnetAddress(0, newAddress, myConnPars.getSubnetMask());
			    BACnetDataLinkIP dataLink = new BACnetDataLinkIP(myConnPars.getPort(), myAddress);

			    AddressBindingTable addrBinding = new AddressBindingTable(0, null);	// Initialize address binding with no other devices.

			    protocol = new BACnetProtocol(timeout, retries , false, 0, 255);
			    if (myDevice == null) {
					myDevice = new NonActiveDevice(instance, "non-active-device", addrBinding);
				}

			    // No server service name is passed, and the given BACnetServer is supplied
			    // instead. No client service is registered here.
			    protocol.start(myDevice, myConnPars.getName(), dataLink, null, myDevice.getInstance(), myConnPars.getNetwork(), myConnPars.getLogBindingConflicts(), myServer);	// Kick off the data link and network layers of the protocol stack
			} catch (CommException ce) {
				String msg = "Could not start protocol stack.  Reason: ";
				if (trace.general) trace.error(msg, ce);
				throw ce;
			} catch (CJException e) {
				String msg = "Could not start protocol stack.  Reason: ";
				if (trace.general) trace.error(msg, e);
				// Address errors are wrapped as CommException with code 102 so that connect's
				// handler sees them.
				throw new CommException(msg + e.getMessage(), 102);
			}
 		}
    }
}
