/*
 * Contract for a component that initiates a BACnet service. It has a start and stop lifecycle,
 * reports its required and optional property ids and whether a property is supported, and encodes,
 * decodes and edits list properties on packets.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.commbase.api.CommException;

public interface IBACnetServiceInitiator {
	public void start();
	public void stop();

	public int[]getRequiredPropids();
	public int[]getOptionalPropids();
	
	public boolean isPropertySupported(int propid);
	public void encodeProperty(BACnetPacket pkt, int propid, int index) throws CommException;
	public void decodeProperty(BACnetPacket pkt, int propid, int index, int len) throws CommException;
	
	public void decodeAddListElement(BACnetPacket pkt, int propid, int index) throws CommException;
	public void decodeRemoveListElement(BACnetPacket pkt, int propid, int index) throws CommException;
}
