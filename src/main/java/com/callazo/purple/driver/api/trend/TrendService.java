/*
 * Reads the samples of one trend object in bulk, sending each request through the given
 * TrendRequest.
 */
package com.callazo.purple.driver.api.trend;

import com.callazo.green.addonsupport.bacnet.BACnetException;

public interface TrendService {
    void readBulkTrends(int trendObjectId, int startSeqNum, long lastSampleTime, TrendRequest request)
            throws BACnetException, InterruptedException;
}
