/*
 * Contract for sending one network-layer message type. Every method except getMessageType has a
 * default that does nothing, and the default sendReject returns false, so implementers override
 * only what their message needs.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.commbase.api.CommException;

public interface INetworkServiceInitiator {

	int getMessageType();
	
	default boolean sendReject(BACnetPacket pkt, NetworkRejectReason reason) throws CommException {
		return false;
	}
	default void start() {}
	default void stop() {}	
	
	default void send(BACnetPacket pkt, int network, int destNetwork, int destDLNetwork) throws CommException {
		
	}
	/**
     * called when the datalink reports the network has been bounced.
     */
    default void sendForNetworkChange(BACnetDataLinkManager.DataLinkInfo dataLinkInfo) throws CommException {	

    }    
}
