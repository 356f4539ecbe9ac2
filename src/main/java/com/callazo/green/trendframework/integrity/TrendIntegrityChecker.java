package com.callazo.green.trendframework.integrity;

import com.callazo.green.common.CJException;
import com.callazo.green.core.database.DatabaseConnectionAdapter;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.trend.CoreTrendRecord;
import com.callazo.green.core.trend.MetaDataObjectBean;

import java.util.List;

/**
 * Checks that the trend database is consistent: the DATASOURCES record of a trend (record count,
 * last sequence number) against the aggregations stored in its dataseries table, and the samples
 * of a sequence number range.
 */
public interface TrendIntegrityChecker
{
    /** The kinds of inconsistency found. */
    enum MISMATCH_TYPE
    {
        /**
         * NONE means no inconsistency was found; each other constant names the first kind of
         * mismatch reported for a trend.
         */
        NONE,
        /**
         * The record count differs from the samples decoded from the aggregations, or is below the
         * minimum sample count the caller asked for.
         */
        COUNT,
        MISSING_DATASERIES_TABLE,
        AGGREGATION_MISSING,
        AGGREGATION_SEQUENCE_NUMBER_MISMATCH,
        AGGREGATION_STARTING_TIME,
        AGGREGATION_ENDING_TIME,
        AGGREGATION_UNSUPPORTED_CODEC_ID,
        AGGREGATION_INVALID_HEADER_MARKER,
        AGGREGATION_UNDECODABLE_BYTE_BODY,
        BYTEBUFFER_BAD_RECORD_COUNT,
        BYTEBUFFER_BAD_TRENDRECORD_COUNT,
        BYTEBUFFER_DECREASING_TIMESTAMP_FOUND,
        BYTEBUFFER_DESCENDING_SEQUENCE_NUMBER_FOUND,
        BYTEBUFFER_DUPLICATE_SEQUENTIAL_SAMPLES_FOUND,
        /**
         * Reported by the sequence number range check when the number of stored samples differs
         * from the expected number.
         */
        BYTEBUFFER_SEQUENCE_NUMBER_GAP_FOUND
    }

    /** Told about the progress of a check (the result's last message changes each time). */
    interface TrendIntegrityCheckerObserver
    {
        /**
         * Called once at the start and again after each trend, always with the same result object.
         * Read it during the call, since later steps change it.
         */
        void notifyObservers(TrendIntegrityCheckResult result);
    }

    /**
     * Checks the trends, reporting each step to the observer.
     */
    TrendIntegrityCheckResult checkIntegrity(List<MetaDataObjectBean> mdos, TrendIntegrityCheckerObserver observer) throws CJException;

    /**
     * Checks that the samples firstSeqNum..lastSeqNum of the trend are stored (all but the
     * quarantined ones); mismatches are added to result.
     */
    void checkIntegrity(DatabaseConnectionAdapter connector, MetaDataObjectBean mdob, int firstSeqNum, int lastSeqNum,
                        List<CoreTrendRecord> quarantineRecords, TrendIntegrityCheckResult result) throws CJException;

    /**
     * Compares the DATASOURCES record of the trend with the samples of its aggregations.
     *
     * @param minimumSampleCount samples known to have been stored, the record may not count fewer
     */
    TrendSyncState checkDatasourcesDataseriesSync(DatabaseConnectionAdapter connector, int tid, int minimumSampleCount) throws DatabaseException;

    /**
     * Like checkDatasourcesDataseriesSync, and corrects the DATASOURCES record (record count, last
     * sequence number) from the aggregations when they differ.
     */
    TrendSyncState syncDatasourcesDataseries(DatabaseConnectionAdapter connector, MetaDataObjectBean mdo) throws DatabaseException;
}
