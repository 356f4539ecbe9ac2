/*
 * Handles a received I-Have message. It decodes the device id, object id and object name, records
 * the sender's address for that device in the address binding table, stores the object binding on
 * the device and notifies the device's listeners.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJTrace;

public class IHaveServiceExecute implements IBACnetServiceExecutor {
	private final static CJTrace     trace = new CJTrace(IHaveServiceExecute.class);
	@Override
	public void execute(BACnetServer server, BACnetPacket pkt)  throws CommException {
		
    	BACnetObjectBinding objbind = new BACnetObjectBinding();
    	// The three fields are read in wire order: device id, object id, then name.
    	objbind.devid = pkt.decodeObjectId(-1);
    	objbind.objid = pkt.decodeObjectId(-1);
    	objbind.name = pkt.decodeCharacterString(-1);
    	
    	if (trace.verbose) 
    		trace.info("I-Have:  devid=" + BACnetDebug.tsObjid(objbind.devid) + " objid=" + BACnetDebug.tsObjid(objbind.objid) + " name=" + objbind.name);	

    	// The device id is set on the packet before the binding table update, which reads its
    	// binding data from the packet itself.
    	pkt.setDevid(objbind.devid);
    	pkt.receivedMaxResp = 3; // unknown, provide default value
    	pkt.receivedSA = false; // unknown, provide default value
    	server.getDevice().getAddressBindingTable().updateBindingData(pkt);	
    	
    	server.getDevice().addObjectBinding(objbind);
    	
    	// 9: I-Have event
    	server.getDevice().notifyListeners(9, objbind);    	
    }
}
