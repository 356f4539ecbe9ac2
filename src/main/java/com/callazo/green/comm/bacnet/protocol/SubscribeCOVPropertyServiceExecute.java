/*
 * Handles a SubscribeCOVProperty request. It decodes the request's context tags and checks that
 * the named object exists on the local device. It then rejects the request if more data follows,
 * and otherwise sends a parameterless acknowledgement with the received service choice.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJTrace;

public class SubscribeCOVPropertyServiceExecute implements IBACnetServiceExecutor
{

    private static final CJTrace trace = new CJTrace(SubscribeCOVPropertyServiceExecute.class);


    public SubscribeCOVPropertyServiceExecute()
	{
		super();
	}

    public void execute(BACnetServer server, BACnetPacket p) throws CommException
    {
    	// Tags 0, 1, 2, 3 and 5 are optional; any that are missing keep these defaults.
    	int devid = -1;
        int pid = 0;
        boolean conf_req = false;
        int lifetime = 0;
        float cov_increment = -1;

        if (p.isContext(0)) pid = p.decodeUnsigned(0);
        if (p.isContext(1)) devid = p.decodeObjectId(1);
        if (p.isContext(2)) conf_req = p.decodeBoolean(2);
		if (p.isContext(3)) lifetime = p.decodeUnsigned(3);
		// Unlike the other tags, tag 4 is decoded without an isContext check, and its value is not
		// kept.
		p.decodeUnsigned(4);
		if ( p.isContext(5) ){
			cov_increment = p.decodeReal(5);
		}
		if (trace.detail) trace.info("Subscribe COV Property: pid=" + pid + " devid=" + BACnetDebug.tsObjid(devid) + " ");

        // The lookup uses the decoded object id, which stays -1 when tag 1 is absent.
        IBACnetObject object = server.getDevice().getLocalObject( devid );
        if (trace.detail) trace.info("Object was " + (object == null ? "(not found)" : "(found)"));

        //get the object and make sure it exists
        if (object == null)
            throw new BACnetErrorException(BACnetErrorException.ERROR_OBJECT, BACnetErrorException.ERROR_UNKNOWN_OBJECT, null, -1, devid, -1, -1, -1);

        //make sure the data buffer is empty
        //if there is any leftover data, we have a problem
        p.getReadCursor();
        // Leftover bytes cause a too-many-arguments reject. This check comes after the object
        // lookup, so an unknown object is reported first.
        if (p.hasMore()) {
            if (trace.detail) trace.info("Packet has extra data on end!");
            throw new BACnetRejectException(BACnetRejectException.REJECT_TOO_MANY_ARGUMENTS, devid, -1, -1);
        }

        //get a reply packet setup.
        BACnetPacket response = p.createResponsePacket();
        // The write pointers are reset so that the acknowledgement carries only the received
        // service choice and no parameters.
        response.resetWritePointers();
       	response.setServiceChoice(p.receivedServiceChoice);
        //send the resp
        
        server.confirmed_response(response, (byte) 32);
    	return;
    }

}
