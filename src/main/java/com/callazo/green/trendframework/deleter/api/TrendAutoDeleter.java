package com.callazo.green.trendframework.deleter.api;

import com.callazo.green.core.trend.TrendExpirationState;
import com.callazo.green.trendframework.TrendDataAccessException;

/**
 * Walks trend ids from the highest down, one tid per call, so callers repeat the call until it
 * returns false, keeping the state between calls.
 */
public interface TrendAutoDeleter {

    /**
     *
     * @param state the state that must be advanced over the course of the processing
     * @param fIgnoreExpirationDays whether the keep days parameter for each tid should be completely ignored
     * @param expirationTask the expiration task to be performed during the delete
     * @return true if there is more work that must be done (i.e. more records that can be removed or for which the initial task can be performed)
     */
    public boolean processAutoDelete(TrendExpirationState state, boolean fIgnoreExpirationDays, TrendDeleter.TrendExpirationTask expirationTask) throws TrendDataAccessException;

}
