package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJTrace;

/**
 * Serves a single ReadProperty; any missing object, extra argument or encode failure is thrown to
 * the caller instead of being encoded in the response.
 */
public class ReadPropertyServiceExecute implements IBACnetServiceExecutor {

	private static final CJTrace trace = new CJTrace(ReadPropertyServiceExecute.class);

	public ReadPropertyServiceExecute() { }
	
		
	@Override
	public void execute(BACnetServer server, BACnetPacket p) throws CommException {
		int index = -1;
		
		int objid = p.decodeObjectId(0);
		int propid = p.decodeEnumerated(1);

		if (p.isContext(2))
			index = p.decodeUnsigned(2);

		if (trace.detail) trace.info("Read Property Request for: objid=" + 
				BACnetDebug.tsObjid(objid) + 
				" propid=" + BACnetDebug.tsPropid(propid) + ( (index != -1) ? "index=" + index : "") + " ");

		IBACnetObject object = server.getDevice().getLocalObject(objid);
		// Network port object with instance -1 refers to the port the request came in on
		if (BACnet.OBJTYPE_NETWORK_PORT == BACnet.getObjidType(objid) &&
				-1 == BACnet.getObjidInstance(objid)) {
			
			/* Use the network number we received the request from, if it was
			 * sent with an NPCI.
			 */
			int portNetwork = server.myProtocol.getNetworkNumber();
			if (p.receivedSource != null) {
				portNetwork = p.receivedSource.getNetwork();
			}
			object = server.getDevice().findNetworkPortObject(portNetwork);
		}
		if (trace.detail) trace.info("Object was : " + ( (object == null) ? "(not found)" : "(found)"));
		if (object == null)
			throw new BACnetErrorException(BACnetErrorException.ERROR_OBJECT, 
					BACnetErrorException.ERROR_UNKNOWN_OBJECT, null, -1, objid, propid, index, -1);
		
		// over-write objid with normal values, not 'this device'
		objid = object.getObjid();
		
		// if there is more data to the readProperty packet, i.e. it did not end after objectID
		if (p.hasMore()) {
			if (trace.detail) trace.info("Packet has extra data on end!");
			throw new BACnetRejectException(BACnetRejectException.REJECT_TOO_MANY_ARGUMENTS, objid, propid, index);
		}
		
		// -- Construct the response
		BACnetPacket response = p.createResponsePacket();

		// Property 42 of a file object: disable the request timeout for this response
		if (propid == BACnet.PROPID_FILE_SIZE && (BACnet.OBJTYPE_FILE == BACnet.getObjidType(objid))) {
			server.disableRequestTimeout(response);
		}
		// The response gets a new 480-byte buffer, so the encoded property must fit within it.
		response.setBuffer(new ASNBuffer(480));

		response.resetWritePointers();
		response.setServiceChoice(p.receivedServiceChoice);
		response.encodeObjectId(0, objid);
		response.encodeEnumerated(1, propid);
		if (index != -1)
			response.encodeUnsigned(2, index);
		
		response.encodeOpen(3);

		object.encodeProperty(response, propid, index);

		response.encodeClose(3);
		
		if (trace.detail) trace.info("         value=" + object.tsProperty(propid, index));
		server.confirmed_response(response, (byte)0x30);
	}


}
