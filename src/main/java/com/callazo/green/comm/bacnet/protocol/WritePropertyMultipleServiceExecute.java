/*
 * Runs WritePropertyMultiple. For each object in the request, it reads the object identifier and
 * then each property, array index, value and priority between the opening and closing tag 1. Each
 * value is handed to the object to decode and write. Any BACnetErrorException ends the loop and is
 * answered with an error naming the last decoded object, property and index.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.commbase.api.CommException;

/**
 * Handles WritePropertyMultiple: each property is written as WriteProperty writes it, in order.
 * The first write that fails stops the service with a WritePropertyMultiple-Error naming it; the
 * writes before it stay done.
 */
public class WritePropertyMultipleServiceExecute implements IBACnetServiceExecutor
{
    @Override
    public void execute(BACnetServer server, BACnetPacket request) throws CommException
    {
        BACnetPacket p = (BACnetPacket) request.clone();
        // These are declared outside the try so the error response can name the write being
        // handled when it failed; -1 means not yet decoded or none.
        int objid = -1;
        int propid = -1;
        int index = -1;
        try
        {
            while (p.hasMore())
            {
                objid = p.decodeObjectId(0);
                // A missing object is not reported here but at its first property, so the error
                // names that property too.
                IBACnetObject object = server.getDevice().getLocalObject(objid);
                p.decodeOpen(1);
                while (!p.isClose(1))
                {
                    propid = p.decodeEnumerated(0);
                    index = p.isContext(1) ? p.decodeUnsigned(1) : -1;
                    if (object == null)
                        throw new BACnetErrorException(BACnetErrorException.ERROR_OBJECT,
                                BACnetErrorException.ERROR_UNKNOWN_OBJECT, null, -1, objid, propid, index, -1);
                    // the priority follows the value, so it is read first, as WriteProperty does
                    int cursor = p.getReadCursor();
                    // The value in context tag 2 is skipped to reach the priority. When present,
                    // the priority must be 1 to 16, so 0 or 17 fails before this property is
                    // written.
                    p.skipContext(2);
                    int priority = p.isContext(3) ? p.decodeUnsigned(3) : -1;
                    if (priority != -1 && (priority < 1 || priority > 16))
                        throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES,
                                BACnetErrorException.ERROR_PARAMETER_OUT_OF_RANGE, null, -1, objid, propid, index, priority);
                    int next = p.getReadCursor();
                    // Rewinds to the value so the object decodes it with the priority already
                    // known. It then jumps to the saved position after the priority.
                    p.setReadCursor(cursor);
                    p.decodeOpen(2);
                    object.decodeProperty(p, propid, index, priority);
                    p.decodeClose(2);
                    p.setReadCursor(next);
                }
                p.decodeClose(1);
            }
        }
        catch (BACnetErrorException e)
        {
            BACnetPacket error = p.createResponsePacket();
            // The error response gets a buffer of its own before the error and the failed write
            // are encoded.
            error.setBuffer(new ASNBuffer(100));
            error.resetWritePointers();
            error.setServiceChoice(p.receivedServiceChoice);
            error.encodeError(0, e.getReason());
            error.encodeOpen(1);
            error.encodeObjectId(0, objid);
            error.encodeEnumerated(1, propid);
            // The array index is encoded only when the request gave one.
            if (index != -1)
                error.encodeUnsigned(2, index);
            error.encodeClose(1);
            server.confirmed_response(error, (byte) 80);
            return;
        }
        BACnetPacket response = p.createResponsePacket();
        response.resetWritePointers();
        response.setServiceChoice(p.receivedServiceChoice);
        server.confirmed_response(response, (byte) 32);
    }
}
