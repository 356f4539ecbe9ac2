/*
 * Contract for the server side of a device. It hands out invoke ids, queues and dispatches
 * packets, sends confirmed requests (returning the reply packet) and unconfirmed ones, and answers
 * confirmed requests by invoke id.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.commbase.api.CommException;

public interface IDeviceServer {
	
	public BACnetDevice getDevice();
	public byte getNextInvokeID();
	
	public void addPacketToProcess(BACnetPacket pkt);
	
	public void handle_dispatched(BACnetPacket pkt);
	public BACnetPacket sendConfirmed(BACnetPacket pkt) throws CommException;
	public void sendUnconfirmed(BACnetPacket pkt) throws CommException;
	public void confirmed_response(BACnetPacket response_pkt, byte invoke_id);
}
