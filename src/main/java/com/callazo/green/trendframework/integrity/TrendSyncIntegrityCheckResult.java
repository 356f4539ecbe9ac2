package com.callazo.green.trendframework.integrity;

import com.callazo.green.core.trend.MetaDataObjectBean;

/**
 * This class contains metadata retrieved from database used during integrity checking
 */
public interface TrendSyncIntegrityCheckResult {

    /**
     * Passing true marks the result out of sync; the flag is stored inverted, so a fresh result
     * reads as in sync.
     */
    void setOutOfSync(boolean sync);

    boolean isOutOfSync();

    MetaDataObjectBean getExpectedTrendMetadata();

}
