package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJTrace;

/**
 * Executes the AddListElement service on a local object's property.
 */
public class AddListElementServiceExecute implements IBACnetServiceExecutor {
    private static final CJTrace trace = new CJTrace(AddListElementServiceExecute.class);

    /**
     * Decodes the ObjectId and PropertyId from a BACnetPacket, adds the
     * list element and sends the response packet.
     *
     * @param server  BACnetServer handling this service request.
     * @param packet  request packet.
     * @throws CommException if the request cannot be decoded or is rejected.
     */
    @Override
    public void execute(BACnetServer server, BACnetPacket packet) throws CommException {
        // -1 means no array index was sent.
        int index = -1;
        // The tags must be decoded in order: object id, property, then an optional array index in
        // tag 2.
        int objid = packet.decodeObjectId(0);
        int propid = packet.decodeEnumerated(1);
        if (packet.isContext(2)) {
            index = packet.decodeUnsigned(2);
        }

        if (trace.detail)
            trace.info("AddListElement Request for: objid=" + BACnetDebug.tsObjid(objid) + " propid=" + BACnetDebug.tsPropid(propid) + (index != -1 ? "index=" + index : "") + " ");

        IBACnetObject object = server.getDevice().getLocalObject(objid);
        if (trace.detail)
            trace.info("Object was : " + (object == null ? "(not found)" : "(found)"));
        // An unknown object becomes an error PDU sent to the client, not an exception.
        if (object == null) { // Object was not found on this device... let client know
            BACnetErrorException unknownObject = new BACnetErrorException(
                    BACnetErrorException.ERROR_OBJECT,
                    BACnetErrorException.ERROR_UNKNOWN_OBJECT, null, -1, objid, propid, index, -1);
            BACnetPacket response = createErrorResponse(packet, unknownObject);
            server.confirmed_response(response, (byte) 80); // error PDU
            return;
        }

        // The request may name the object with an alias, so later error reports use the object's
        // own id.
        objid = object.getObjid();  // Get the "real" object id to use in rest of this method

        packet.decodeOpen(3);
        try {
            object.decodeAddListElement(packet, propid, index);
        } catch (CommException e) {
            BACnetPacket response = createErrorResponse(packet, e);
            server.confirmed_response(response, (byte) 80); // error PDU
            return;
        }
        packet.decodeClose(3);
        // Data left after the closing tag is rejected. This is thrown to the caller rather than
        // encoded here.
        if (packet.hasMore()) {
            if (trace.detail) trace.info("Packet has extra data on end!");
            throw new BACnetRejectException(BACnetRejectException.REJECT_TOO_MANY_ARGUMENTS, objid, propid, index);
        }

        BACnetPacket response = packet.createResponsePacket();
        response.setBuffer(new ASNBuffer(480));
        response.resetWritePointers();
        response.setServiceChoice(packet.receivedServiceChoice);
        server.confirmed_response(response,
                (byte) 32 // simple ack PDU
        );
    }

    /**
     * Creates a response packet in an error state.
     */
    private BACnetPacket createErrorResponse(BACnetPacket originalp, CommException e) {
        BACnetPacket response = originalp.createResponsePacket();
        response.setBuffer(new ASNBuffer(480));
        response.resetWritePointers();
        try {
            response.setServiceChoice(originalp.receivedServiceChoice);
            // Abort and reject exceptions carry no error class or code, so they are reported as an
            // invalid-datatype property error.
            if (e instanceof BACnetAbortException || e instanceof com.callazo.green.comm.bacnet.protocol.BACnetRejectException) {
                response.encodeError(0, BACnetErrorException.buildReason(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_INVALID_DATATYPE));
            } else {
                response.encodeError(0, e.getReason());
            }

            // The first failed element defaults to 0 when the exception gives no index. A reject
            // exception's value is checked after the error one, so it wins.
            int firstFailedElement = 0;
            if ((e instanceof BACnetErrorException) && ((BACnetErrorException) e).getOptionalAdditionalData().isPresent()) {
                firstFailedElement = (Integer) ((BACnetErrorException) e).getOptionalAdditionalData().get();
            }
            if (e instanceof BACnetRejectException && ((BACnetRejectException) e).getOptionalAdditionalData().isPresent()) {
                firstFailedElement = (Integer) ((BACnetRejectException) e).getOptionalAdditionalData().get();
            }
            response.encodeUnsigned( 1, firstFailedElement);


        } catch (CommException ex) {
            System.out.println("Could not encode ALE error response: "+ex.getMessage());
        }
        return response;
    }
}
