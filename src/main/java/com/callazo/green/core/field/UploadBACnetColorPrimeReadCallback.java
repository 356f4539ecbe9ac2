/*
 * Handles completion of a BACnet color/prime read by walking the reply buffer in step with the
 * list of ColorPrimeProgEntry requests. Each decoded device id, program number and value is
 * checked against the next entry before it is used. A matching value is logged through a
 * ColorPrimeRecorder and classified into a TrendResponseStatus. It is then stored on the entry
 * with transitionSample and folded into the entry's statistics by ColorPrimeProgEntryResults. A
 * decode error is traced and ends the callback early; otherwise the session gets a temporary
 * dirty-data notification.
 */
package com.callazo.green.core.field;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.service.BACnetColorPrimeReadContainer;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.FileLogger;
import com.callazo.green.common.service.CJServiceCallback;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.timemachine.ColorPrimeProgEntry;
import com.callazo.green.core.timemachine.ColorPrimeProgEntryResults;
import com.callazo.green.trendframework.TrendResponseStatus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 *
 * Class for decoding the result of a color/prime read from a BACnet device
 *
 */

public class UploadBACnetColorPrimeReadCallback implements CJServiceCallback {
    private final static CJTrace trace = new CJTrace(UploadBACnetColorPrimeReadCallback.class);
    CoreDataSession session=null;

    /**
     * ColorPrimeProgEntry requests in the order the reply is expected to answer them, because
     * decode pairs list and buffer by position.
     */
    List colorPrimeRequestList;
    ASNCacheCoder coder;

    public UploadBACnetColorPrimeReadCallback(CoreDataSession session, List colorPrimeRequestList)
    {
        this.colorPrimeRequestList = colorPrimeRequestList;
        this.session = session;
    }

    public void serviceCompleted(CJServiceRequest originalRequest) {
        if(trace.detail)
            trace.info("UploadBACnetCacheCallback result = " + originalRequest);

        try {
            if(session != null)
                session.checkHealth();//force exception to be thrown if not healthy.
            if (!originalRequest.failed())
            {
                BACnetColorPrimeReadContainer container = (BACnetColorPrimeReadContainer) originalRequest.getArgs();
                ASNBuffer buffer = (ASNBuffer) container.getBuffer();

                // An empty request list returns before decoding and before the dirty-data
                // notification.
                if(colorPrimeRequestList.size() == 0)
                    return;

                try {
                    decode(colorPrimeRequestList, buffer);
                } catch (CJException e) {
                    if (trace.detail) {
                        trace.error("Exception decoding color response into ColorPrimeProgEntry.", e);
                    }
                    // A decode failure returns here, so the dirty-data notification below is not
                    // sent for this reply.
                    return;
                }
            }
            session.doTemporaryDirtyDataNotification();
        } catch (CoreDataSession.ZombieException e) {
            // A session found unusable is not treated as an error here; the request is only traced
            // at general level.
            if(trace.general)
                trace.info("Attempting to decode BACNET color/prime response:" + originalRequest , e);
        } catch (RuntimeException e) {
            // With no session to ask about its health, the exception is always rethrown. With a
            // session, it is rethrown while the session is healthy and logged otherwise.
            if(session == null)
                throw e;
            if(session.isHealthy())
                throw e;
            // otherwise ignore it
            CJProduct.logFault("Ignoring exception because session has been closed..",e);
        }
    }

    /**
     * Sink for each matched sample, given the device id, program number, value text and request
     * type number.
     */
    public interface ColorPrimeRecorder {
        void captureColorPrime(int deviceId, int fb, String value, int attrType);
    }

    public static class LogFileColorPrimeRecorder implements ColorPrimeRecorder {
        private final static CJTrace trace = new CJTrace(LogFileColorPrimeRecorder.class);
        @Override
        public void captureColorPrime(int deviceId, int fb, String value, int attrType) {
            // Logging happens only at verbose trace level. If opening the time-machine log throws
            // IOException, the message, current time and current stack go to standard error
            // instead.
            if(trace.verbose) {
                String msg = "devid=" + deviceId + " fb=" + fb + " value=" + value + " attrType=" + attrType;
                try {
                    FileLogger logger = FileLogger.getLogger(FileLogger.TIMEMACHINE);
                    logger.println(msg);
                } catch (IOException e) {
                    System.err.println("\nSYSTEM WARNING - Cannot log download failure:" + e.getMessage() + "\n");
                    System.err.println("FAULT: " + new Date() + " " + msg);
                    System.err.println(CJIO.traceToString(new Throwable()));
                }
            }
        }
    }

    /**
     * Returns the entries whose value came back null or as the text NULL. Each entry consumes one
     * object id, one unsigned and one value from the buffer. A mismatched entry is therefore
     * skipped together with its reply record, and later records stay paired by position.
     */
    public List decode(List myList, ASNBuffer buffer) throws CJException {
        List unsatisfiedList = new ArrayList();

        for (Iterator iter = myList.iterator(); iter.hasNext();) {
            // If the buffer runs out first, the loop stops and the remaining entries are left
            // untouched, not even marked unsatisfied.
            if (!buffer.hasMore()) {
                if(trace.general)
                    trace.error("Buffer emptied before our accessList did.");
                break;
            }

            ColorPrimeProgEntry nextEntry = (ColorPrimeProgEntry) iter.next();
            // Every entry that is reached is first marked unsatisfied, and the mismatch branches
            // below leave it that way.
            nextEntry.setSatisfied(false);


            // The three reads follow the record layout of the reply: object id, then unsigned
            // program number, then the value as a string.
            int devid =  buffer.decodeObjectId(-1);
            int fb = buffer.decodeUnsigned(-1);
            String value = buffer.decodeAnyIntoString(-1);

            int orgDevid = nextEntry.getDeviceId();
            if(orgDevid != devid)
            {
                if(trace.general)
                    trace.error("Owner node device id "+BACnet.intToString(nextEntry.getDeviceId())+" does not match device id (" + BACnet.intToString(devid) + ") returned in list.  Items might not be in the same order as our list. ");
                continue;
            }
            if(nextEntry.getProgNumber() != fb)
            {
                if(trace.general)
                    trace.error("Fb " + fb + " does not match equipment on list.  Items might not be in the same order as our list. ");
                continue;
            }

            // A new log-file recorder is created for every matched entry.
            ColorPrimeRecorder recorder = new LogFileColorPrimeRecorder();
            recorder.captureColorPrime(devid, fb, value, nextEntry.getType().getTypeNumber());

            TrendResponseStatus trendResponseStatus = TrendResponseStatus.NULL;

            // A null value or the text NULL puts the entry in the returned list with
            // UNKNOWN_VALUE. A value beginning with the prefix DE AD gives DEAD, and any other
            // text gives GOOD. Every matched entry, including NULL ones, still goes through
            // transitionSample.
            if(value==null || value.equals("NULL"))
            {
                unsatisfiedList.add(nextEntry);
                trendResponseStatus = TrendResponseStatus.UNKNOWN_VALUE;
            }
            else {
                if (value.startsWith("DE AD")) {
                    trendResponseStatus = TrendResponseStatus.DEAD;
                }
                else {
                    trendResponseStatus = TrendResponseStatus.GOOD;
                }
            }

            nextEntry.transitionSample(value, trendResponseStatus);
            ColorPrimeProgEntryResults.updateResults(nextEntry.getStats(), nextEntry);

        }
        return unsatisfiedList;
    }
}
