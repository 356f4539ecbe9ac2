/*
 * Reads BACnet properties over a connection and rebuilds arrays that cannot be read in one reply.
 * The readProperty overloads take the client service and the DOSYNC tuning parameter from the
 * connection and add the index to any error. readArrayProperty first asks for the whole array. If
 * the device aborts for segmentation-not-supported or buffer overflow, it reads the size from
 * index 0 and fetches the elements in chunks. If that request is rejected as an unrecognized
 * service, it reads one index at a time. mergeBuffer then joins the elements in index order.
 */
package com.callazo.green.core.comm;

import com.callazo.green.comm.bacnet.BACnetServiceUtility;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnetAbortException;
import com.callazo.green.comm.bacnet.protocol.BACnetException;
import com.callazo.green.comm.bacnet.protocol.BACnetRejectException;
import com.callazo.green.comm.bacnet.service.BACnetMultiplePropertyContainer;
import com.callazo.green.commbase.api.TuningParameter;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.serviceframework.Service;

import java.util.Map;
import java.util.TreeMap;

public class RPUtility {
    private static final CJTrace trace = new CJTrace(RPUtility.class);

    /**
     * Adds a noRetries flag that is passed straight through to BACnetServiceUtility.
     */
    public static ASNBuffer readProperty(Connection conn, String devId, String objId, int propId, int index, boolean logError, boolean noRetries) throws CJException {
        TuningParameter waitTime = conn.getTuningParameter(TuningParameter.DOSYNC);

        Service service = conn.getClientService();
        try {
            return BACnetServiceUtility.readProperty(service, waitTime, devId, objId, propId, index, logError, noRetries);
        } catch (CJException e) {
            // An index of -1 means the whole property, so only a real element index is added to
            // the error.
            if (index != -1)
                e.addInfo(" Index=" + index);
            throw e;
        }
    }

    public static ASNBuffer readProperty(Connection conn, String devId, String objId, int propId, int index, boolean logError) throws CJException {
        TuningParameter waitTime = conn.getTuningParameter(TuningParameter.DOSYNC);

        Service service = conn.getClientService();
        try {
            return BACnetServiceUtility.readProperty(service, waitTime, devId, objId, propId, index, logError);
        } catch (CJException e) {
            if (index != -1)
                e.addInfo(" Index=" + index);
            throw e;
        }
    }

    public static ASNBuffer readProperty(Connection conn, String devId, String objId, int propId, int index) throws CJException {
        // Errors are logged by default through logError true.
        return RPUtility.readProperty(conn, devId, objId, propId, index, true);
    }

    public static String readPropertyAsString(Connection conn, String devId, String objId, int propId, int index) throws CJException {
        ASNBuffer buffer = RPUtility.readProperty(conn, devId, objId, propId, index);
        // Decodes the value using context -1 and returns it as text.
        return buffer.decodeAnyIntoString(-1);
    }


    public static ASNBuffer readArrayProperty(CommContext commContext, String devid, String objid, int propid) throws CJException {
        Map<Integer, ASNBuffer> asnBufferArray = new TreeMap<Integer, ASNBuffer>();

        // Returned unchanged, and empty, when the whole read fails and no elements are collected
        // later.
        ASNBuffer completeBuffer = new ASNBuffer(100);

        boolean read = false;

        try {
            try {     // read the whole array first
                completeBuffer = commContext.readProperty(devid, objid, propid, -1);
                read = true;
            } catch (BACnetException ex) {
                // Only these two abort reasons fall through to element-wise reading; every other
                // BACnetException is rethrown with the object named.
                if (ex.getReason() != BACnetAbortException.ABORT_SEGMENTATION_NOT_SUPPORTED.getValue() &&
                        ex.getReason() != BACnetAbortException.ABORT_BUFFER_OVERFLOW.getValue())  //TODO expand on this into a better way of handling, also re-read if we get a segmentnotsupported
                {
                    ex.addInfo("Array could not be read for " + objid);
                    throw ex;
                }
            }

            int size = 0;
            if (!read) {
                try {
                    // Index 0 gives the element count. Example: 4 leads to requests for positions
                    // 1 through 4.
                    size = getNumberOfEntries(commContext, devid, objid, propid);
                    Map<BACnetMultiplePropertyContainer.PropertyData, Object> results = commContext.getPropertyInChunks(devid, objid, propid, 1, size, true);
                    // Only ASNBuffer values are kept, keyed by their element index.
                    for (BACnetMultiplePropertyContainer.PropertyData keys : results.keySet()) {
                        Object buf = results.get(keys);
                        if (buf instanceof ASNBuffer) {
                            asnBufferArray.put(keys.index, (ASNBuffer) buf);
                        }
                    }

                } catch (BACnetRejectException ex) {
                    // Only an unrecognized-service rejection falls back to single-index reads,
                    // using the size already fetched. Other rejections are rethrown.
                    if (ex.getReason() == BACnetRejectException.REJECT_UNRECOGNIZED_SERVICE.getValue()) { // RPM is not supported
                        for (int i = 1; i <= size; i++) {
                            ASNBuffer buffer = readArrayByIndex(commContext, devid, objid, propid, i);
                            asnBufferArray.put(i, buffer);
                        }
                    } else {
                        throw ex;
                    }
                }
            }

        } catch (CJException e) {
            // Failures from either phase are logged and tagged with this message before being
            // rethrown.
            String msg = "Array failed to read.  Error ";
            if (trace.general) {
                trace.error(msg, e);
            }
            e.addInfo(msg);
            throw e;
        }

        // A non-empty map means the element-wise path ran and its pieces must be joined.
        if (asnBufferArray.size() > 0) { // we had to read array object by index so we will need to put object back together again.
            completeBuffer = mergeBuffer(asnBufferArray);
        } // else use completeBuffer

        return completeBuffer;
    }

    /**
     * The keys must run from 1 to the map size with no gaps. Example: three entries have the bytes
     * of 1, 2 and 3 appended in that order.
     */
    private static ASNBuffer mergeBuffer(Map<Integer, ASNBuffer> schedArray) throws CJException {
        ASNBuffer completeBuffer = new ASNBuffer(300);
        for (int i = 1; i < schedArray.size() + 1; i++) {
            ASNBuffer buf = schedArray.get(i);
            int size = buf.getBufferSize();
            completeBuffer.writeBytes_fast(buf.getData(), 0, size);
        }
        return completeBuffer;
    }


    private static int getNumberOfEntries(CommContext commContext, String devid, String objid, int propid) throws CJException {
        ASNBuffer buffer = null;
        try {
            // Index 0 of a BACnet array holds its length. A null reply counts as 0.
            buffer = commContext.readProperty(devid, objid, propid, 0);
        } catch (CJException e) {
            String msg = "Failed to read size of Array (" + propid + ").  Error ";
            if (trace.general) {
                trace.error(msg, e);
            }
            throw e;
        }

        if (buffer == null)
            return 0;

        return buffer.decodeUnsigned(-1);
    }

    /**
     * Reads one element and tags any failure with its index before rethrowing it.
     */
    private static ASNBuffer readArrayByIndex(CommContext commContext, String devid, String objid, int propId, int index) throws CJException {
        ASNBuffer buffer = null;
        try {
            buffer = commContext.readProperty(devid, objid, propId, index);
        } catch (CJException e) {
            String msg = "Index #" + index + " failed to read.  Error ";
            if (trace.general) {
                trace.error(msg, e);
            }
            e.addInfo(msg);
            throw e;
        }

        return buffer;
    }

}
