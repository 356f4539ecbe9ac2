/*
 * Reads trends in bulk by repeating private transfer 36 until a response reports no more samples.
 * Each request encodes the trend object id, request version 1 and the sequence number to start
 * from, and the shared DefaultTrendCallback returns the next start or -1.
 */
package com.callazo.purple.driver.impl.trend;

import com.callazo.green.addonsupport.bacnet.BACnetException;
import com.callazo.green.addonsupport.bacnet.ReadResult;
import com.callazo.green.addonsupport.bacnet.data.BACnetInteger;
import com.callazo.green.addonsupport.bacnet.service.ServiceEncoder;
import com.callazo.purple.driver.api.trend.TrendRequest;
import com.callazo.purple.driver.api.trend.TrendService;

import java.util.concurrent.atomic.AtomicInteger;

public class DefaultTrendService implements TrendService {
    private static final int CPT36 = 36;
    private static final int CPT36_VERSION = 1;
    private static DefaultTrendService INSTANCE;

    public static TrendService instance() {
        if (INSTANCE == null)
            INSTANCE = new DefaultTrendService();

        return INSTANCE;
    }

    @Override
    public void readBulkTrends(int trendObjectId, int startSeqNum, long lastSampleTime, TrendRequest request) throws BACnetException, InterruptedException {
        // The first request asks from sequence 0, not startSeqNum; the callback drops records
        // below it. AtomicInteger lets the lambda read a value changed between passes, since
        // lambdas capture only effectively final locals.
        AtomicInteger nextSeqNum = new AtomicInteger(0);
        DefaultTrendCallback callback = new DefaultTrendCallback(startSeqNum, lastSampleTime);

        while (nextSeqNum.get() != -1) {
            ReadResult<BACnetInteger> result = request.initiatePrivateTransfer(CPT36,
                    (ServiceEncoder encoder) -> {
                        encoder.objectIdAsInt(trendObjectId);
                        encoder.unsignedAsInt(CPT36_VERSION);
                        encoder.unsignedAsInt(nextSeqNum.get());
                    },
                    callback);

            // Stores the callback's return value, so -1 ends the loop.
            nextSeqNum.set(result.get().asInt());
        }
    }
}
