/*
 * Handles completion of a CMnet color/prime read. Every requested ColorPrimeProgEntry is first
 * marked unsatisfied, then the reply buffer is parsed record by record into a module, a function
 * block, a color digit and a scaled prime value. Each record goes to the entries with the same
 * device id and program number: Color entries receive the color and Prime entries the prime, both
 * marked GOOD and folded into their statistics. Unlike the BACnet variant, records are matched by
 * id rather than by position. Decode errors are only traced, and no dirty-data notification is
 * sent.
 */
package com.callazo.green.core.field;

import com.callazo.green.comm.cmnet.protocol.CMnetBuffer;
import com.callazo.green.comm.cmnet.service.CMnetColorPrimeContainer;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJServiceCallback;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.timemachine.ColorPrimeProgEntry;
import com.callazo.green.core.timemachine.ColorPrimeProgEntryResults;
import com.callazo.green.trendframework.TrendResponseStatus;

import java.util.ArrayList;
import java.util.List;

public class UploadCMnetColorPrimeReadCallback implements CJServiceCallback {
    private final static CJTrace trace = new CJTrace(UploadCMnetColorPrimeReadCallback.class);
    CoreDataSession session=null;

    List colorPrimeRequestList;

    public UploadCMnetColorPrimeReadCallback(CoreDataSession session, List colorPrimeRequestList)
    {
        this.colorPrimeRequestList = colorPrimeRequestList;
        this.session = session;
    }

    public void serviceCompleted(CJServiceRequest originalRequest) {
        if(trace.verbose)
            trace.info("CMnetCacheCallback result = " + originalRequest);

        try {
            // The session is dereferenced here without a null check, so this callback needs a
            // non-null session.
            session.checkHealth();//force exception to be thrown if not healthy.
            if (!originalRequest.failed())
            {
                // The whole reply is decoded even when the request list is empty; its records then
                // match nothing.
                CMnetColorPrimeContainer container = (CMnetColorPrimeContainer) originalRequest.getArgs();
                CMnetBuffer buffer = (CMnetBuffer) container.getBuffer();


                try {
                    decode(colorPrimeRequestList, buffer);
                } catch (CJException e) {
                    // Decode errors are traced regardless of trace level, and entries not yet
                    // reached keep their unsatisfied state.
                    trace.error("Exception decoding color response into ColorPrimeProgEntry.", e);
                }
            }
        } catch (CoreDataSession.ZombieException e) {
            if(trace.general)
                trace.info("Attempting to decode CMNET color/prime response:" + originalRequest , e);
        } catch (RuntimeException e) {
            if(session.isHealthy())
                throw e;
            // otherwise ignore it
            CJProduct.logFault("Ignoring exception because session has been closed..",e);
        }
    }

    /**
     * Parses records until the buffer is empty. When the first integer is 0xFF or -1, the record
     * uses the extended layout: a marker byte, a color digit, a prime word, then module and
     * function block as one-byte integers. Otherwise the first integer is the module, and function
     * block and color follow as single hex digits. The returned list is created empty and returned
     * as it is.
     */
    public List decode(List myList, CMnetBuffer buffer) throws CJException {
        List unsatisfiedList = new ArrayList();

        List<ColorPrimeProgEntry> fbColorPrimeRespList = myList;

        for (ColorPrimeProgEntry colorPrimeProgEntry : fbColorPrimeRespList) {
            colorPrimeProgEntry.setSatisfied(false);
        }

        int module = 0;
        int fb = -1;
        int color = -1;
        float prime = Float.NaN;

        while(buffer.hasMore()) {
            module = buffer.decodeInteger(1);

            if(module==0xFF || module==-1)
            {
                buffer.readByte(); // skip marker byte
                color = buffer.decodeHexDigit();
                prime = getPrimeValue(buffer);
                module =  buffer.decodeInteger(1);
                fb = buffer.decodeInteger(1);
            }
            else
            {
                fb = buffer.decodeHexDigit();//4 bits, FB.
                color = buffer.decodeHexDigit();//4 bits, color.
                prime = getPrimeValue(buffer);
            }

            // apply the decoded color and prime to the matching requested entries;
            // stop once both entries for this module/fb have been updated
            int breakOnTwo = 0;
            // A record that matches no entry is dropped without any trace.
            for (ColorPrimeProgEntry colorPrimeProgEntry : fbColorPrimeRespList) {

                if (colorPrimeProgEntry.getDeviceId() == module && colorPrimeProgEntry.getProgNumber() == fb) {
                    if (colorPrimeProgEntry.getType() == ColorPrimeProgEntry.RequestType.Color) {
                        colorPrimeProgEntry.transitionSample("" + color, TrendResponseStatus.GOOD);
                        ColorPrimeProgEntryResults.updateResults(colorPrimeProgEntry.getStats(), colorPrimeProgEntry);
                        breakOnTwo++;
                    }
                    if (colorPrimeProgEntry.getType() == ColorPrimeProgEntry.RequestType.Prime) {
                        colorPrimeProgEntry.transitionSample("" + prime, TrendResponseStatus.GOOD);
                        ColorPrimeProgEntryResults.updateResults(colorPrimeProgEntry.getStats(), colorPrimeProgEntry);
                        breakOnTwo++;
                    }
                }

                // The counter counts updates, not distinct types, so two Color entries for the
                // same module and block also end the scan before a later Prime entry is reached.
                if (breakOnTwo == 2) {
                    break;
                }
            }

        }

        return unsatisfiedList;
    }

    /**
     * Reads two bytes as a big-endian 16-bit word, sign-extends it through
     * CMnetBuffer.signExtendBytes and divides by 16, which leaves four fractional bits. For
     * example, bytes 0x01 and 0x40 form 320, which gives 20.0. Fewer than two bytes raise a
     * CommException with code 101.
     */
    private static float getPrimeValue(CMnetBuffer buffer) throws CommException {
        byte[] rawbytes = buffer.decodeHexDigits(2);
        if(rawbytes.length < 2) {
            throw new CommException("Decoded prime buffer is invalid. ", 101);
        }

        long testprime = (((long) (rawbytes[0]&0xFF)) << 8) | (rawbytes[1]&0xFF);
        float prime = CMnetBuffer.signExtendBytes(testprime, 2);
        return prime/16f;
    }
}
