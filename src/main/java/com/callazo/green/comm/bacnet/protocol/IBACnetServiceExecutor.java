/*
 * Single entry point through which a server handles the service request carried in a received
 * packet, failing with CommException.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.commbase.api.CommException;

public interface IBACnetServiceExecutor {
	public abstract void execute(BACnetServer server, BACnetPacket pkt) throws CommException;
}
