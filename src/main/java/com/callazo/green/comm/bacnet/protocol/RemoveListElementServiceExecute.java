/*
 * Carries out a RemoveListElement request: it decodes the object id, property id and optional
 * array index, finds the local object and lets that object decode and remove the listed elements
 * found inside opening and closing tag 3. Lookup failures and trailing data after the list are
 * thrown as BACnet exceptions, while a failure raised by the object itself is answered right here
 * with an error response carrying the first failed element number. Success gets an empty
 * acknowledgement.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJTrace;

public class RemoveListElementServiceExecute implements IBACnetServiceExecutor {

    private static final CJTrace trace = new CJTrace(RemoveListElementServiceExecute.class);

    /**
     * Executes this confirmed service
     *
     * @param server the BACnetServer executing this service
     * @param p      the incoming packet requesting this service
     * @throws CommException if a problem executing this service
     */
    @Override
    public void execute(final BACnetServer server, final BACnetPacket p) throws CommException {

        // get the object id
        int objid = p.decodeObjectId(0);

        // get the property identifier
        int propid = p.decodeEnumerated(1);

        // get the [optional] index
        int index = -1;
        if (p.isContext(2)) {
            index = p.decodeUnsigned(2);
        }

        if (trace.detail) {
            trace.info("RemoveListElement Request for: objid=" + BACnetDebug.tsObjid(objid) + " propid=" +
                    BACnetDebug.tsPropid(propid) + ((index != -1) ? "index=" + index : "") + " ");
        }

        // check the object id
        IBACnetObject object = server.getDevice().getLocalObject(objid);
        if (trace.detail) {
            trace.info("Object was : " + (object == null ? "(not found)" : "(found)"));
        }

        if (object == null) {
            throw new BACnetErrorException(BACnetErrorException.ERROR_OBJECT, BACnetErrorException.ERROR_UNKNOWN_OBJECT,
                    null, -1, objid, propid, index, -1);
        }

        // The object's own id replaces the decoded one, so the reject further down names the
        // object as it is stored.
        objid = object.getObjid();

        p.decodeOpen(3);

        try {
            object.decodeRemoveListElement(p, propid, index);
        } catch (CommException e) {
            final BACnetPacket response = p.createResponsePacket();
            response.setBuffer(new ASNBuffer(480));
            response.resetWritePointers();
            // add service to APCI
            response.setServiceChoice(p.receivedServiceChoice);
            // Abort and reject failures are not passed on as such; they are turned into a
            // property/invalid-datatype error in the reply.
            if ((e instanceof BACnetAbortException) || (e instanceof BACnetRejectException)) {
                response.encodeError(0, BACnetErrorException.buildReason(BACnetErrorException.ERROR_PROPERTY,
                        BACnetErrorException.ERROR_INVALID_DATATYPE));
            } else {
                response.encodeError(0, e.getReason());
            }
            // Defaults to 0 when the exception carries no additional data; for example an error
            // exception whose additional data is 3 reports element 3.
            int firstFailedElement = 0;
            if ((e instanceof BACnetErrorException) && ((BACnetErrorException) e).getOptionalAdditionalData().isPresent()) {
                firstFailedElement = (Integer) ((BACnetErrorException) e).getOptionalAdditionalData().get();
            }
            if ((e instanceof BACnetRejectException) && ((BACnetRejectException) e).getOptionalAdditionalData().isPresent()) {
                firstFailedElement = (Integer) ((BACnetRejectException) e).getOptionalAdditionalData().get();
            }
            response.encodeUnsigned(1, firstFailedElement);
            server.confirmed_response(response, (byte) 0x50);
            return;
        }

        // The closing tag 3 is read only after a successful decodeRemoveListElement, since the
        // failure path has already returned.
        p.decodeClose(3);

        // reject requests with extra data after the list of elements
        if (p.hasMore())
        {
            if (trace.detail) {
                trace.info("Packet has extra data on end!");
            }
            // This check comes after decodeRemoveListElement has already returned, so the object
            // has been handed the elements before trailing data is rejected.
            throw new BACnetRejectException(BACnetRejectException.REJECT_TOO_MANY_ARGUMENTS, objid, propid, index);
        }

        final BACnetPacket response = p.createResponsePacket();
        response.setBuffer(new ASNBuffer(480));
        response.resetWritePointers();
        // add service to APCI
        response.setServiceChoice(p.receivedServiceChoice);
        server.confirmed_response(response, (byte) 0x20);        
    }
}
