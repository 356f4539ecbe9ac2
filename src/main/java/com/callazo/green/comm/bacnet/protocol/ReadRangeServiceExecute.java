package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.objects.ReadRangeBehavior;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJTimeStamp;
import com.callazo.green.common.CJTrace;

/**
 * Serves the ReadRange confirmed service for trend log, trend log multiple and event log objects.
 * The reply is a ReadRange-ACK, trimmed to fit the APDU limits of both ends when segmentation
 * cannot carry the whole answer.
 */
public class ReadRangeServiceExecute implements IBACnetServiceExecutor {
    private static final CJTrace trace = new CJTrace(ReadRangeServiceExecute.class);

    /**
     * Executes this confirmed service
     *
     * @param server the BACnetServer executing this service
     * @param inp    the incoming packet requesting this service
     * @throws CommException if a problem executing this service
     */
    @Override
    public void execute(final BACnetServer server, BACnetPacket inp) throws CommException {

        int objid = -1;
        int propid;
        int index = -1;
        CJTimeStamp startTimeStamp = null;
        CJTimeStamp endTimeStamp = null;
        int count = -1;
        int refindex = -1;
        boolean useSeq = false;
        // All decoding below reads from this clone of the incoming packet.
        BACnetPacket p = (BACnetPacket) inp.clone();

        objid = p.decodeObjectId(0);

        IBACnetObject object = server.getDevice().getLocalObject(objid);
        if (trace.detail) {
            trace.info("Object was : " + (object == null ? "(not found)" : "(found)"));
        }

        // check the object id
        if (object == null)
            throw new BACnetErrorException(BACnetErrorException.ERROR_OBJECT, BACnetErrorException.ERROR_UNKNOWN_OBJECT,
                    null, -1, objid, -1, -1, -1);

        // get the property identifier
        propid = p.decodeEnumerated(1);

        // get the [optional] index
        if (p.isContext(2))
            index = p.decodeUnsigned(2);

        if (trace.detail) {
            trace.info("Read Range Request for: objid=" + BACnetDebug.tsObjid(objid) + " propid=" +
                    BACnetDebug.tsPropid(propid) + ((index != -1) ? "index=" + index : "") + " ");
        }

        // check if property defined
        if (!isPropertySupported(object, propid)) {
            throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                    BACnetErrorException.ERROR_UNKNOWN_PROPERTY, "This property " + propid +
                    " is not supported in this object " + BACnet.intToDisplayString(objid));
        }

        // only object types 20, 27 and 25 are accepted for ReadRange
        if (((BACnet.getObjidType(objid) != BACnet.OBJTYPE_TRENDLOG)) &&
                (BACnet.getObjidType(objid) != BACnet.OBJTYPE_TREND_LOG_MULTIPLE) &&
                (BACnet.getObjidType(objid) != BACnet.OBJTYPE_EVENT_LOG)) {
            throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                    BACnetErrorException.ERROR_READ_ACCESS_DENIED,
                    "This property" + propid + " is not read accessible at this time via ReadRange Service.");
        }

        // Passing the type check is not enough: the object must also implement ReadRangeBehavior,
        // which supplies the entries for each range form.
        if (!(object instanceof ReadRangeBehavior)) {
            throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                    BACnetErrorException.ERROR_READ_ACCESS_DENIED,
                    "This property" + propid + " is not read accessible at this time via ReadRange Service.");
        } else {
            ReadRangeBehavior tlobj = (ReadRangeBehavior) object;
            ReadRangeResult resultBuffers;
            // The range form is picked by the first context tag found, tested in the order 3, 5,
            // 6, 7, then 4. With none of them present, every entry is returned.
            if (p.isContext(3)) {      // reference by position
                p.decodeOpen(3);
                refindex = p.decodeUnsigned(-1);
                count = p.decodeInteger(-1);
                resultBuffers = tlobj.getResultsByPosition(refindex, count);
            } else if (p.isContext(5)) { // by time range
                p.decodeOpen(5);
                startTimeStamp = p.getAsnBuffer().decodeDateTime(-1);
                endTimeStamp = p.getAsnBuffer().decodeDateTime(-1);
                resultBuffers = tlobj.getResultsByRange(startTimeStamp, endTimeStamp);
            } else if (p.isContext(6)) { // by sequence
                p.decodeOpen(6);
                refindex = p.decodeUnsigned(-1);
                count = p.decodeInteger(-1);
                // Reads by sequence number put the result's sequence number into the ACK as
                // context 6.
                useSeq = true;
                resultBuffers = tlobj.getResultsBySequence(refindex, count);
            } else if (p.isContext(7)) { // by time
                p.decodeOpen(7);
                startTimeStamp = p.getAsnBuffer().decodeDateTime(-1);
                count = p.decodeInteger(-1);
                // A read by time carries the sequence number only when the count is positive. A
                // count of zero or less leaves it out.
                if (count > 0) {
                  useSeq = true;
                }
                resultBuffers = tlobj.getResultsByTime(startTimeStamp, count);
            } else if (p.isContext(4)) {  // unknown type
                resultBuffers = tlobj.getResultsUnknown();
            } else {
                resultBuffers = tlobj.getResultsAll();
            }

            sendResult(server, objid, p, resultBuffers, useSeq);
        }
    }

    /**
     * Resize the response by removing entries from the response within the result parameter until we are within the
     * desired max size.
     *
     * @throws CommException
     */
    private ReadRangeResult resizeResponse(final int maxSize, ReadRangeResult result) throws CommException {
        // Assumes every item encodes to the size of the first, and needs at least one item, since
        // get(0) throws on an empty list. Example: 10 items of 40 bytes with maxSize 300 give
        // responseSize 400 and itemsToRemove (100 / 40) + 1 = 3, leaving 7 items (280 bytes).
        final int itemDataSize = result.getData().get(0).getASNBuffer().getBufferSize();
        final int responseSize = result.getData().size() * itemDataSize;
        final int itemsToRemove = ((responseSize - maxSize) / itemDataSize) + 1;
        if (itemsToRemove > 0) {
            int last = result.getData().size();
            for (int i = 0; i < itemsToRemove; i++) {
                result.getData().remove(last - 1);
                last--;
            }

            // A trimmed result is flagged as having more items and as not holding the last item,
            // so the requester can read the rest.
            result.setHasMore(true);
            result.setIsLast(false);
        }
        return result;
    }

    /**
     * Determine if it is necessary to truncate the response message and create a fully populated ReadRangeResult object.
     *
     * @param server the server being used.
     * @param p the packet being responded to
     * @param result the initial result that needs and will be modified.
     * @throws CommException
     */
    private ReadRangeResult analyzePacketSize(final BACnetServer server, final BACnetPacket p, ReadRangeResult result)
            throws CommException {
        // Both limits are looked up in the same translation table, indexed by the encoded max-APDU
        // value of each side.
        int myMaxAPDU = BACnet.maxResponseTranslationArray[server.getDevice().getMaxApduLengthAccepted()];
        int dest_maxAPDU = BACnet.maxResponseTranslationArray[p.receivedMaxResp];
        p.getReceivedMaxSegs();
        boolean dest_segAccepted = p.receivedSA;
        // 3 = no segmentation
        final boolean mySegmentationSupported = server.getDevice().getSegmentationSupported() != 3;


        // 25 bytes are reserved from each limit for headers before comparing them with the item
        // data size.
        myMaxAPDU    -= 25; // subtract header length
        dest_maxAPDU -= 25; // subtract header length

        // An empty result is sent unchanged; the sizing below reads the first item.
        if (result.getData().size() > 0) {

            final int itemDataSize = result.getData().get(0).getASNBuffer().getBufferSize();
            final int responseSize = result.getData().size() * itemDataSize;

            // Trimming happens only where segmentation cannot help. If neither side segments, the
            // smaller limit applies. If only the requester refuses segments, its limit applies. If
            // only this device cannot segment, its own limit applies.
            if (!dest_segAccepted && !mySegmentationSupported) {

                final int maxSize = Math.min(myMaxAPDU, dest_maxAPDU);

                if (responseSize > maxSize) {
                    result = resizeResponse(maxSize, result);
                }

            } else if (!dest_segAccepted && (dest_maxAPDU < responseSize)) {
                result = resizeResponse(dest_maxAPDU, result);
            } else if (!mySegmentationSupported && (myMaxAPDU) < responseSize) {
                result = resizeResponse(myMaxAPDU, result);
            }
        }
        return result;
    }

    /**
     * Create an appropriate BACnet packet to send to the requestor with all the readRangeResult
     * data populated.
     *
     * @throws CommException
     */
    public BACnetPacket getReadRangeResultACK(final BACnetPacket p, final ReadRangeResult result,
                                              final boolean useSeq) throws CommException {
        BACnetPacket response = p.createResponsePacket();
        response.setBuffer(new ASNBuffer(480));
        response.resetWritePointers();

        // add service to APCI
        response.setServiceChoice(p.receivedServiceChoice);
        response.encodeObjectId(0, p.getObjid());
        response.encodeEnumerated(1, 131); // log buffer property

        // Result flags: 0x01 the first item is included, 0x02 the last item is included, 0x04 more
        // items exist.
        byte resultFlags = 0;
        if (result.isFirst()) {
            resultFlags |= (byte) 0x01;
        }

        if (result.isLast()) {
            resultFlags |= (byte) 0x02;
        }

        if (result.isHasMore()) {
            resultFlags |= (byte) 0x04;
        }

        response.encodeBitString(3, new byte[]{resultFlags}, 3);

        // The item count must equal the number of buffers written inside context 5 below.
        response.encodeUnsigned(4, result.getData().size());
        response.encodeOpen(5);
        for (ReadRangeData data : result.getData()) {
            response.putBuffer(data.getASNBuffer());
        }

        response.encodeClose(5);

        if (useSeq) {
            response.encodeUnsigned(6, result.getSequenceNumber());
        }
        return response;
    }

    /**
     * Send a readRangeResult packet.
     *
     * @throws CommException
     */
    private void sendResult(final BACnetServer server, final int objid, final BACnetPacket p,
                            ReadRangeResult result, final boolean useSeq)
            throws CommException {

        // Sizing must come before encoding, because the flags and item count in the ACK are taken
        // from the trimmed result.
        result = analyzePacketSize(server, p, result);
        // getReadRangeResultACK encodes the object id from p, so it is set here first.
        p.setObjid(objid);
        final BACnetPacket response = getReadRangeResultACK(p, result, useSeq);
        // 0x30 is the BACnet Complex-ACK PDU type.
        server.confirmed_response(response, (byte) 0x30);
    }

    /**
     * Checks to ensure that the specified property associated with the specified object
     * is supported.
     *
     * @param object IBACnetObject to check
     * @param propid property id to check
     * @return true if the specified property is supported otherwise false
     */
    private boolean isPropertySupported(final IBACnetObject object, final int propid) {
        // Linear scan of the object's property ids. An empty list means no property is supported.
        final int[] supportedProps = object.getAllPropids();
        boolean supported = false;

        for (int prop : supportedProps) {
            if (prop == propid) {
                supported = true;
                break;
            }
        }
        return supported;
    }
}
