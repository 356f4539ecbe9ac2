/*
 * Runs the DeleteObject service. It decodes a single object identifier and rejects any extra
 * arguments. It checks that the object exists and is a file, deletes it from the device, and
 * answers with an acknowledgement that carries only the service choice.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.commbase.api.CommException;

/**
 * Handles DeleteObject, the inverse of CreateObject: only file objects (type 10) may be deleted;
 * an unknown object is an unknown-object error, any other object is not deletable.
 */
public class DeleteObjectServiceExecute implements IBACnetServiceExecutor
{
    @Override
    public void execute(BACnetServer server, BACnetPacket request) throws CommException
    {
        BACnetPacket packet = (BACnetPacket) request.clone();
        int objid = packet.decodeObjectId(-1);
        // Anything after the object identifier is rejected. The identifier is still passed so the
        // reject can name it.
        if (packet.hasMore())
            throw new BACnetRejectException(BACnetRejectException.REJECT_TOO_MANY_ARGUMENTS, objid, -1, -1);
        IBACnetObject object = server.getDevice().getLocalObject(objid);
        // The existence check comes before the type check, so an unknown file identifier reports
        // unknown-object rather than deletion-not-permitted.
        if (object == null)
            throw new BACnetErrorException(BACnetErrorException.ERROR_OBJECT,
                    BACnetErrorException.ERROR_UNKNOWN_OBJECT, null, -1, objid, -1, -1, -1);
        if (BACnet.getObjidType(objid) != BACnet.OBJTYPE_FILE)
            throw new BACnetErrorException(BACnetErrorException.ERROR_OBJECT,
                    BACnetErrorException.ERROR_OBJECT_DELETION_NOT_PERMITTED, null, -1, objid, -1, -1, -1);
        server.getDevice().deleteLocalObject(objid);

        BACnetPacket response = packet.createResponsePacket();
        // With the write pointers reset, the acknowledgement carries no parameters.
        response.resetWritePointers();
        response.setServiceChoice(packet.receivedServiceChoice);
        server.confirmed_response(response, (byte) 32);
    }
}
