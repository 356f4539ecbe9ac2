package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJTrace;

public class WritePropertyServiceExecute implements IBACnetServiceExecutor
    {
    private static final CJTrace trace =
        new CJTrace(WritePropertyServiceExecute.class);

    /**
     * Handles the reading of a WriteProperty request and the sending
     * of the response.
     */
    @Override
    public void execute(BACnetServer server,BACnetPacket p) throws CommException
        {

        int index = -1;
        int priority = -1;
	    int objid = p.decodeObjectId(0);
	    int propid = p.decodeEnumerated(1);
        if(p.isContext(2))
			{
	    	index = p.decodeUnsigned(2);
			}

        if(trace.detail)
            {
            trace.info(
                "Write-Property: objid=" + BACnetDebug.tsObjid(objid)
                + " propid=" + BACnetDebug.tsPropid(propid)
                + (index != -1? "index=" + index: "") + " ");
            }
 
        IBACnetObject object = server.getDevice().getLocalObject(objid);
        if(trace.detail)
            {
            trace.info("Object was " + (object != null? "(found)": "(not found)"));
            }

        // if object doesn't exist, return unknown object
        if(object == null)
            {
            throw new BACnetErrorException(BACnetErrorException.ERROR_OBJECT,
                                           BACnetErrorException.ERROR_UNKNOWN_OBJECT,
                                           null,
                                           -1,
                                           objid, propid, index, -1);
            }
        
        // get the current cursor position
        int cursor = p.getReadCursor();      
        // skip the property value. this is to verify the packet doesn't have extra data
        p.skipContext(3);
        if (p.isContext(4))
		    {
			priority = p.decodeUnsigned(4);
		    }

        // A priority is optional, but when one is given it must be in the range 1 to 16;
        // out-of-range values get a parameter out of range error.
        if ((priority != -1 && (priority < 1 || priority > 16)))
        	{
            if(trace.detail)
                trace.info("Packet has extra data on end!");
        	
        	throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES,
                    BACnetErrorException.ERROR_PARAMETER_OUT_OF_RANGE,
                    null,
                    -1, objid, propid, index, priority);
        	}
	    // Any data after the optional priority is rejected as too many arguments before the
	    // property is changed.
	    if(p.hasMore())
	        {
	        if(trace.detail)
	            {
	            trace.info("Packet has extra data on end!");
	            }
	
	        // packet has extra data on the end.  return bad request.
	        throw new BACnetRejectException(BACnetRejectException.REJECT_TOO_MANY_ARGUMENTS, objid,
	                propid, index);
	        }
	    // reset the read cursor to the previous location
	    p.setReadCursor(cursor);
	
	    if(trace.detail)
	        {
	        trace.info(
	            "         old_value=" + object.tsProperty(propid, index) + " ");
	        }
	               
	    // The value is decoded only after every check has passed, so a bad request never changes
	    // the object.
	    p.decodeOpen(3);
	    // set the property
	    object.decodeProperty(p, propid, index, priority);

        p.decodeClose(3);
	    if(trace.detail)
	        {
	        trace.info(
	            "new_value=" + object.tsProperty(propid, index));
	        }
	
	    // create response simple ACK
	    BACnetPacket response = p.createResponsePacket();
	    response.resetWritePointers();
	    response.setServiceChoice(p.receivedServiceChoice);
	    
	    // The response carries only the service choice; it is sent with type byte 32.
	    server.confirmed_response(response, (byte) 32);
        }
    }
