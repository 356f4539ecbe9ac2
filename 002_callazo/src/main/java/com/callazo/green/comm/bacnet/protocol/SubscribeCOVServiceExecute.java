package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJTrace;

public class SubscribeCOVServiceExecute implements IBACnetServiceExecutor {

    private static final CJTrace trace = new CJTrace(SubscribeCOVServiceExecute.class);

    public SubscribeCOVServiceExecute()
    {
		super();
	}

    /**
     * Decodes optional tags 0 to 3 and checks the object exists. Trailing data is rejected. The
     * reply is an empty response carrying the received service choice.
     */
    public void execute(BACnetServer server, BACnetPacket p) throws CommException
    {
    	int devid = -1;
        int pid = 0;
        boolean conf_req = false;
        int lifetime = 0;

        if (p.isContext(0)) pid = p.decodeUnsigned(0);
        if (p.isContext(1)) devid = p.decodeObjectId(1);
        if (p.isContext(2)) conf_req = p.decodeBoolean(2);
		if (p.isContext(3)) lifetime = p.decodeUnsigned(3);

		if (trace.detail) trace.info("Subscribe COV: pid=" + pid + " devid=" + BACnetDebug.tsObjid(devid) + " ");

        IBACnetObject object = server.getDevice().getLocalObject( devid );
        if (trace.detail) trace.info("Object was " + (object == null ? "(not found)" : "(found)"));

        //get the object and make sure it exists
        if (object == null)
            throw new BACnetErrorException(BACnetErrorException.ERROR_OBJECT, BACnetErrorException.ERROR_UNKNOWN_OBJECT, null, -1, devid, -1, -1, -1);

        //make sure the data buffer is empty
        //if there is any leftover data, we have a problem
        p.getReadCursor();
        // Any bytes left after tag 3 cause a reject.
        if (p.hasMore()) {
            if (trace.detail) trace.info("Packet has extra data on end!");
            throw new BACnetRejectException(BACnetRejectException.REJECT_TOO_MANY_ARGUMENTS, devid, -1, -1);
        }

        //get a reply packet setup.
        BACnetPacket response = p.createResponsePacket();
        response.resetWritePointers();
       	response.setServiceChoice(p.receivedServiceChoice);
        //send the resp
        server.confirmed_response(response, (byte) 32);
        // A new unconfirmed subscription gets an initial notification of the current value
        // (present value and status flags) at once.
        if (!conf_req) {
            BACnetPacket notification = new BACnetPacket();
            notification.setDestinationAddress(p.getSourceAddress());
            notification.setSourceInterface(p.getSourceInterface());
            notification.setServiceChoice(BACnetServicesSupported.UNCONFIRMED_COV_NOTIFICATION.getServiceChoice());
            notification.encodeUnsigned(0, pid);
            notification.encodeObjectId(1, server.getDevice().getObjid());
            notification.encodeObjectId(2, devid);
            notification.encodeUnsigned(3, lifetime);
            notification.encodeOpen(4);
            for (int propid : new int[]{BACnet.PROPID_PRESENT_VALUE, BACnet.PROPID_STATUS_FLAGS}) {
                notification.encodeEnumerated(0, propid);
                notification.encodeOpen(2);
                object.encodeProperty(notification, propid, -1);
                notification.encodeClose(2);
            }
            notification.encodeClose(4);
            server.sendUnconfirmed(notification);
        }
    	return;
    }

}
