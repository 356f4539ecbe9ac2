/*
 * Splits a list into consecutive chunks of bounded length and turns each chunk into a result
 * through the subclass's subDivide, so that one large request can be sent as several smaller ones.
 * makeSubCollections works out the chunk length and the start and stop indexes. Subclasses only
 * build a result for a half-open index range. One subclass encodes each range into an ASN buffer,
 * and the other returns the range as a sub-list view.
 */
package com.callazo.green.core.field;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.commbase.Buffer;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.timemachine.ColorPrimeProgEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * This is a class that gets around the problem of messages that are too large for the peripheral device.
 * It divides a list into sub collections of a limited number of items.
 */
public abstract class CacheAccessRequestSudDivider<T, SRCLIST extends List> {
    private static final CJTrace trace = new CJTrace(CacheAccessRequestSudDivider.class);

    protected abstract T subDivide(SRCLIST sourceListToSubdivide, int startIndex, int stopIndex);

    public List<T> makeSubCollections(SRCLIST sourceToSubdivide, int sizeOfSubCollections) {
        List<T> listOfCollections = new ArrayList<T>();

        int overrideValue = BACnetFieldAccess.getMaxSize();
        // The chunk length is the given size divided by MAX_CACHE_SIZE, e.g. 130 / 13 = 10; a
        // positive configured value replaces it.
        int maxNumber = sizeOfSubCollections / MAX_CACHE_SIZE;
        if (overrideValue > 0)  // a configured maximum replaces the computed one
            maxNumber = overrideValue;
        if (trace.detail) trace.info("Number of items for cache set to " + maxNumber);

        int sizeOfList = sourceToSubdivide.size();
        // With a chunk length of 10, 25 items give [0,10) and [10,20) from the loop, then the
        // remainder [20,25). 20 items give just the two full chunks, and 10 or fewer give one
        // chunk holding the whole list.
        if (sizeOfList <= maxNumber) {
            T subCollection = subDivide(sourceToSubdivide, 0, sizeOfList);
            listOfCollections.add(subCollection);
        } else {
            int currentStop = 0;
            for (int i = 0; i < sizeOfList / maxNumber; i++) {
                currentStop = (i * maxNumber) + maxNumber;
                T subCollection = subDivide(sourceToSubdivide, i * maxNumber, currentStop);
                listOfCollections.add(subCollection);
            }
            if (sizeOfList > currentStop) {
                T subCollection = subDivide(sourceToSubdivide, currentStop, sizeOfList);
                listOfCollections.add(subCollection);
            }
        }

        return listOfCollections;
    }

    /**
     * Filled lazily from the "bacnet.maxcachesize" property on the first getMaxSize call and
     * reused afterwards; it is -1 when the property is absent.
     */
    protected static Integer maxSizeValue = null;

    public static int getMaxSize() {
        if (maxSizeValue == null) {
            int value = CJProduct.getIntProperty("bacnet.maxcachesize", -1);
            maxSizeValue = new Integer(value);
        }
        return maxSizeValue;
    }

    private static final int MAX_CACHE_SIZE = 13;

    public static class AsnBufferSubdivider extends CacheAccessRequestSudDivider<Buffer, List<ColorPrimeProgEntry>> {
        @Override
        protected Buffer subDivide(List<ColorPrimeProgEntry> sourceListToSubdivide, int startIndex, int stopIndex) {
            // Capacity allows 15 bytes per entry, plus room for one extra entry.
            ASNBuffer buffer = new ASNBuffer((stopIndex - startIndex + 1) * 15);
            for (int i = startIndex; i < stopIndex; i++)
                try {
                    ColorPrimeProgEntry colorPrimeProgEntry = sourceListToSubdivide.get(i);
                    // Each entry is written as object id, program number and type number, all with
                    // tag -1. An entry that throws CommException is dropped, and encoding moves on
                    // to the next.
                    buffer.encodeObjectId(-1, colorPrimeProgEntry.getDeviceId());
                    buffer.encodeUnsigned(-1, colorPrimeProgEntry.getProgNumber());
                    buffer.encodeUnsigned(-1, colorPrimeProgEntry.getType().getTypeNumber());
                } catch (CommException e) {
                }
            buffer.captureContext();
            return buffer;
        }
    }


    public static class AccesssListSubdivider extends CacheAccessRequestSudDivider<List<ColorPrimeProgEntry>, List> {
        @Override
        protected List<ColorPrimeProgEntry> subDivide(List sourceListToSubdivide, int startIndex, int stopIndex) {
            // subList returns a view backed by the source list, so the source must not be
            // structurally changed while the chunks are in use.
            return sourceListToSubdivide.subList(startIndex, stopIndex);
        }
    }

}
