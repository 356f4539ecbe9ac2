/*
 * Declares what a BACnet object provides: its identifier and name, and its property ids split into
 * required and optional sets. It also encodes, decodes and edits list elements of one property at
 * an array index against a BACnetPacket, and gives a text form of a property.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.commbase.api.CommException;

public interface IBACnetObject {
	public int getObjid();
	public String getName();
	
	public int[] getAllPropids();
	public int[]getRequiredPropids();
	public int[]getOptionalPropids();
	
	public void encodeProperty(BACnetPacket pkt, int propid, int index) throws CommException;
	public void decodeProperty(BACnetPacket pkt, int propid, int index, int len) throws CommException;
	
	public void decodeAddListElement(BACnetPacket pkt, int propid, int index) throws CommException;
	public void decodeRemoveListElement(BACnetPacket pkt, int propid, int index) throws CommException;
	
	public String tsProperty(int propid, int index);	
}
