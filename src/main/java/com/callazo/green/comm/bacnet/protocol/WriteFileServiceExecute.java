package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.objects.FileObject;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJTrace;

/**
 * Implements the WriteFileExecuter
 * Supports the stream access method of the Write_File service, returning a Write_File_Ack
 * Other access methods are rejected with an invalid file access method error
 */
public class WriteFileServiceExecute implements IBACnetServiceExecutor
    {
    private static final CJTrace trace =
        new CJTrace(WriteFileServiceExecute.class);

    @Override
    public void execute(BACnetServer server,BACnetPacket inp) throws CommException
        {   	
        // The request is decoded from a clone so that the read cursor of the caller's packet is
        // left unchanged.
        BACnetPacket p = (BACnetPacket) inp.clone();
        
        // decode object id and make sure is properly configured
        int objid = p.decodeObjectId(-1);
        int object_type = BACnet.getObjidType(objid);
        // 10 is the file object type
        if(object_type != 10)
            {
            throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES,
                                           BACnetErrorException.ERROR_INCONSISTENT_OBJECT_TYPE,
                                           "Write File failed because object identifier "
                                               + BACnet.intToDisplayString(objid)
                                               + " is not of type file.");
            }

        // get object from server
        IBACnetObject object = server.getDevice().getLocalObject(objid);
        if(trace.detail)
            {
            trace.info(
                "Object was : " + (object == null
                                  ? "(not found)"
                                  : "(found)"));
            }

        // if object doesn't exist, return unknown object error
        if(object == null)
            {
            throw new BACnetErrorException(BACnetErrorException.ERROR_OBJECT,
                                           BACnetErrorException.ERROR_UNKNOWN_OBJECT,
                                           null,
                                           -1, objid, -1, -1, -1);
            }

        // cast object to file
        FileObject fobj = (FileObject) object;
        int startPosition = 0;
        byte data[] = null;
        
        // check for stream access method
        if(p.isContext(0))
        	p.decodeOpen(0);
        else
        	{
        	throw new BACnetErrorException(BACnetErrorException.ERROR_OBJECT,
                    BACnetErrorException.ERROR_INVALID_FILE_ACCESS_METHOD,
                    null,
                    -1, objid, -1, -1, -1);
        	}
        // decode stream access method parameters
        startPosition = p.decodeInteger(-1);
        data = p.decodeOctetString(-1);

        // call local objects write method
        int resultStartPosition = fobj.writeFile(startPosition, data);

        // send result
        sendResult(server, p, resultStartPosition);
        }


	/**
	 * Sends a standard BACnet Write File Ack response
	 *
	 * @param server device sending the request
	 * @param p Packet information that of the original request
	 * @param result start position returned by the write
	 * @throws CommException if there was a communication problem
	 */
	private void sendResult(
			BACnetServer server,
			BACnetPacket p,
			int result
	) throws CommException
		{
		BACnetPacket response = p.createResponsePacket();
		response.resetWritePointers();

		// send response: atomic-write-file
		response.setServiceChoice(p.receivedServiceChoice);

		// write out the response portion
		response.encodeInteger(0, result);

		// send the complex ack
		server.confirmed_response(response, (byte) 48);
		}
	}
