package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJTrace;

/**
 * Serves AtomicReadFile requests with stream access only; record access is rejected with an
 * invalid-file-access-method error.
 */
public class ReadFileServiceExecute implements IBACnetServiceExecutor {

	private static final CJTrace trace = new CJTrace(ReadFileServiceExecute.class);

	public ReadFileServiceExecute() { }
	
	
	/**
	 * 
	 * @param server
	 * @param inp
	 * @throws BACnetException Throws BACnetErrorException to disrupt service response.
	 * 
	 */
	@Override
	public void execute(BACnetServer server, BACnetPacket inp) throws CommException, BACnetException {
	
		// The request is decoded from a clone, so the caller's packet keeps its read position.
		BACnetPacket p = (BACnetPacket)inp.clone();
		
		// FileObjectIdentifier: standard
		int objid = p.decodeObjectId(-1);

		// Extract the Object type
		int objectType = BACnet.getObjidType(objid);
		
		// Check to see if attempt to read a non-file type object.
		if( objectType != BACnet.OBJTYPE_FILE ) {
			// Send Error Services: InconsistentObjectType.
			throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES, 
				BACnetErrorException.ERROR_INCONSISTENT_OBJECT_TYPE, 
				"Read File attempt made to a non-file type object. ObjectIdentifier was: " + BACnet.intToDisplayString(objid));
		}
		
		// Locate the object, MUST be on this device
		IBACnetObject object = server.getDevice().getLocalObject(objid);
		if (trace.detail) trace.info("Object was : " + ( (object == null) ? "(not found)" : "(found)"));
		// The object must exist locally; there is no lookup on other devices.
		if (object == null) {
			throw new BACnetErrorException(BACnetErrorException.ERROR_OBJECT, 
				BACnetErrorException.ERROR_UNKNOWN_OBJECT, null, -1, objid, -1, -1, -1);
		}


		int startPosition = 0;
		int count = 0;

		// The ReadFile is a Complex Type, but only contains a choice between
		// RecordAccess and StreamAccess.
		if(p.isContext(0)) {
			p.decodeOpen(0);
			
			// File Stream Access
			startPosition = p.decodeInteger(-1);
			count = p.decodeUnsigned(-1);
			
			// A file-type object that is not an IFileHandler gets no response at all, neither
			// result nor error.
			if(object instanceof IFileHandler) {
				IFileHandler fobj = (IFileHandler)object;
                                AtomicReadFileResult arfr = null;
                                try {
                                    arfr = fobj.readFile(startPosition, count);
                                } catch (CommException ex) {
                                    // Any read failure is reported as an invalid start position,
                                    // whatever the cause.
                                    throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES, 
                                        BACnetErrorException.ERROR_INVALID_FILE_START_POSITION, "");
                                }
				
				sendResult(server, p, arfr);
			}
			
		} else {
                    throw new BACnetErrorException(BACnetErrorException.ERROR_OBJECT, BACnetErrorException.ERROR_INVALID_FILE_ACCESS_METHOD, null, -1, objid, -1, -1, -1);
			
		}
			
	}

		
	private void sendResult(BACnetServer server, BACnetPacket p, AtomicReadFileResult result) throws CommException {
		// -- Construct the response
		BACnetPacket response = p.createResponsePacket();
		response.resetWritePointers();
		response.setServiceChoice(p.receivedServiceChoice);


                
		// Field order is end-of-file flag, then the stream-access block [0] holding the start
		// position and the octets; peers decode the response in this order.
		response.encodeBoolean(-1, result.endOfFile);
		
                response.encodeOpen(0);

                response.encodeInteger(-1, result.fileStartPosition);
	
		response.encodeOctetString(-1, result.byteStream, result.byteStream.length);

		response.encodeClose(0);
                
                server.confirmed_response(response, (byte)0x30);
	}
}
