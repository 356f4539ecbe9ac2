package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.service.IPTServiceConsumer;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJTrace;

import java.util.ArrayList;
import java.util.List;

/**
 * Simulated handler for private-transfer service 13, read file multiple: reads several pieces of
 * one file object of the local device in one request.
 * <p>
 * Request parameters: the file instance [0], then [1] a list of pieces, each [1], [2] or [4]
 * (offset of a piece of that many bytes) or [5] (size, then offset, application tagged).
 * Answer: [2] holds [1] a list with one octet string per piece, or an Error instead of the
 * octet string for a piece that cannot be read; [0] Error when the file itself is missing.
 */
public class ptConsumer_13 implements IPTServiceConsumer {

    private static final CJTrace trace = new CJTrace(ptConsumer_13.class);

    private final BACnetProtocol myProtocol;

    public ptConsumer_13(BACnetProtocol protocol) {
        myProtocol = protocol;
    }

    @Override
    public int getServiceNumber() { return SERVICE_NUM_READ_FILE_MULTI; }

    @Override
    public boolean useDeadList() { return false; }

    @Override
    public void process(BACnetPacket p) {
        try {
            int instance = p.decodeUnsigned(0);
            // Each piece is {size, offset}; readFile below takes them as (offset, size).
            List<int[]> pieces = new ArrayList<int[]>();   // {size, offset}
            p.decodeOpen(1);
            while (!p.isClose(1)) {
                // An opening tag [1] is not a piece, so it falls through to the reject.
                if (p.isContext(1) && !p.isOpen(1)) {
                    pieces.add(new int[]{1, p.decodeUnsigned(1)});
                } else if (p.isContext(2)) {
                    pieces.add(new int[]{2, p.decodeUnsigned(2)});
                } else if (p.isContext(4)) {
                    pieces.add(new int[]{4, p.decodeUnsigned(4)});
                } else if (p.isOpen(5)) {
                    p.decodeOpen(5);
                    // In the [5] form the size comes before the offset, both application tagged.
                    int size = p.decodeUnsigned(-1);
                    int offset = p.decodeUnsigned(-1);
                    // The closing [5] is consumed only when present.
                    if (p.isClose(5))
                        p.decodeClose(5);
                    pieces.add(new int[]{size, offset});
                } else {
                    throw new BACnetRejectException(BACnetRejectException.REJECT_INVALID_TAG, "Unknown file piece in read file multiple");
                }
            }
            p.decodeClose(1);

            BACnetPacket response = p.createResponsePacket();
            response.resetWritePointers();
            response.setServiceChoice(p.receivedServiceChoice);
            response.encodeUnsigned(0, myProtocol.getDevice().getPrivateVendorIdentifier());
            response.encodeUnsigned(1, getServiceNumber());
            response.encodeOpen(2);

            // The file is looked up only after the whole request is parsed; anything that is not
            // an IFileHandler, null included, is answered with the [0] Error.
            IBACnetObject object = myProtocol.getDevice().getLocalObject(BACnet.makeObjid(BACnet.OBJTYPE_FILE, instance));
            if (!(object instanceof IFileHandler)) {
                response.encodeError(0, BACnetErrorException.buildReason(BACnetErrorException.ERROR_OBJECT, BACnetErrorException.ERROR_UNKNOWN_OBJECT));
            } else {
                IFileHandler file = (IFileHandler) object;
                response.encodeOpen(1);
                for (int[] piece : pieces) {
                    // A piece that fails gets an Error in its place and the rest are still read,
                    // so the list keeps one entry per piece, in request order.
                    try {
                        byte[] data = file.readFile(piece[1], piece[0]).getByteStream();
                        response.encodeOctetString(-1, data, data.length);
                    } catch (BACnetException e) {
                        response.encodeError(-1, e.getReason());
                    }
                }
                response.encodeClose(1);
            }
            response.encodeClose(2);
            myProtocol.getAppLayer().confirmed_response(response, 0x30);
        } catch (CommException ex) {
            // A request that cannot be parsed or answered gets no answer and is only traced.
            if (trace.general) trace.error("Read file multiple request could not be processed", ex);
        }
    }
}
