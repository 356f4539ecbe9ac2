/*
 * Defines what a BACnet object exposes: its identifier and name, its property id lists, and
 * property encoding, decoding and list-element add and remove on BACnetPackets.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.commbase.api.CommException;

public interface IBACnetObject {
    public int getObjid();

    public String getName();

    public int[] getAllPropids();

    public int[] getRequiredPropids();

    public int[] getOptionalPropids();

    public void encodeProperty(BACnetPacket p, int propid, int index) throws CommException;

    public void decodeProperty(BACnetPacket p, int propid, int index, int len) throws CommException;

    public void decodeAddListElement(BACnetPacket p, int propid, int index) throws CommException;

    public void decodeRemoveListElement(BACnetPacket p, int propid, int index) throws CommException;

    public String tsProperty(int propid, int arrayIndex);
    
    /**
     * Scans the required list and then the optional list; getAllPropids is not consulted, so an id
     * found only there returns false.
     */
    default public boolean supportsProperty(int propid){
    	int[] requiredPropertyIds = getRequiredPropids();
    	for(int property : requiredPropertyIds){
    		if (propid == property){
    			return true;
    		}
    	}
    	int[] optionalPropertyIds = getOptionalPropids();
    	for(int property : optionalPropertyIds){
    		if (propid == property){
    			return true;
    		}
    	}
    	return false;
    }
}
