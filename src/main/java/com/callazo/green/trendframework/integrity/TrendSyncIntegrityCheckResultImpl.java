/*
 * Holds the expected trend metadata for an integrity check along with an out-of-sync flag. The
 * flag starts cleared and is stored inverted in the sync field.
 */
package com.callazo.green.trendframework.integrity;

import com.callazo.green.core.trend.MetaDataObjectBean;

/**
 * This class contains metadata retrieved from database used during integrity checking
 */
public class TrendSyncIntegrityCheckResultImpl implements TrendSyncIntegrityCheckResult {
    boolean sync = true;
    MetaDataObjectBean meta;

    public TrendSyncIntegrityCheckResultImpl(MetaDataObjectBean meta) {
        this.meta = meta;
    }

    @Override
    public void setOutOfSync(boolean sync) {
        // The inverse is stored, so setOutOfSync(true) leaves sync false and isOutOfSync then
        // returns true.
        this.sync = !sync;
    }

    @Override
    public boolean isOutOfSync() {
        return !sync;
    }

    @Override
    public MetaDataObjectBean getExpectedTrendMetadata() {
        return meta;
    }
}
