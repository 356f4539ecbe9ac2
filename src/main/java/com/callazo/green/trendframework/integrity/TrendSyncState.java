/*
 * Collects the outcome of one trend sync check: the mismatch type, plus the actual and expected
 * metadata beans, each null until captured. The state counts as in sync only while the mismatch
 * type is still NONE.
 */
package com.callazo.green.trendframework.integrity;

import com.callazo.green.core.trend.MetaDataObjectBean;

/**
 * This class contains the result of a trend sync check
 */
public class TrendSyncState {
    private TrendIntegrityChecker.MISMATCH_TYPE mismatchType = TrendIntegrityChecker.MISMATCH_TYPE.NONE;
    private MetaDataObjectBean actualMetadataObject = null;
    private MetaDataObjectBean expectedMetadataObject = null;

    public MetaDataObjectBean getActualMetadataObject() {
        return actualMetadataObject;
    }

    public MetaDataObjectBean getExpectedMetadataObject() {
        return expectedMetadataObject;
    }

    public TrendIntegrityChecker.MISMATCH_TYPE getMismatchType() {
        return mismatchType;
    }

    public void captureMismatchType(TrendIntegrityChecker.MISMATCH_TYPE mismatchType) {
        // Only the first mismatch other than NONE sticks, and later calls are ignored. Capturing
        // NONE leaves the field open for a later mismatch.
        if(this.mismatchType == TrendIntegrityChecker.MISMATCH_TYPE.NONE) {
            this.mismatchType = mismatchType;
        }
    }

    public void captureActualMetadataObject(MetaDataObjectBean actualMetadataObject) {
        this.actualMetadataObject = actualMetadataObject;
    }

    public void captureExpectedMetadataObject(MetaDataObjectBean expectedMetadataObject) {
        this.expectedMetadataObject = expectedMetadataObject;
    }

    /*
    returns true if there is no mismatch condition found
     */
    public boolean isSync() { return (mismatchType == TrendIntegrityChecker.MISMATCH_TYPE.NONE); }

}
