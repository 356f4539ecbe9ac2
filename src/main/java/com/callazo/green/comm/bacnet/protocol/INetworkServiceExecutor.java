/*
 * Handler for one network-layer message type, given the originating network and the packet;
 * returns a boolean outcome.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.commbase.api.CommException;

public interface INetworkServiceExecutor {
	int getMessageType();
	boolean execute(int originnet, BACnetPacket pkt) throws CommException;	
}
