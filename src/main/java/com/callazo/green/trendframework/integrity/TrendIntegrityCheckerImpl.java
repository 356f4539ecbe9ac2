/*
 * Checks the trend database by reading each trend's DATASOURCES record and comparing its record
 * count and last sequence number with totals taken from the trend's dataseries aggregations.
 * countAggregations reads every aggregation of a trend, decodes each buffer to count its samples,
 * and tracks the highest last sequence number. compare turns those totals into an expected record
 * and a mismatch type, and it is shared by the read-only check and by syncDatasourcesDataseries,
 * which writes the expected record back and commits. The list check reports progress to an
 * observer after each trend; the range check compares a count of sequence numbers against the
 * aggregations' coverage.
 */
package com.callazo.green.trendframework.integrity;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.database.DBInfo;
import com.callazo.green.core.database.DatabaseConnectionAdapter;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.database.TrendDB;
import com.callazo.green.core.trend.CoreTrendRecord;
import com.callazo.green.core.trend.MetaDataObjectBean;
import com.callazo.green.trendframework.aggregator.AggregationBean;
import com.callazo.green.trendframework.aggregator.AggregationCodecFactoryImpl;
import com.callazo.green.trendframework.codec.AggregationBufferCodec;

import java.util.ArrayList;
import java.util.List;

/**
 * Integrity checks of the trend database that compare each DATASOURCES record (record count,
 * last sequence number) with the aggregations of its dataseries table, decoding every aggregation
 * buffer to count its samples. {@link TrendPrecisionIntegrityCheckerImpl} adds detailed checks of
 * times, sequence numbers and values.
 */
public class TrendIntegrityCheckerImpl implements TrendIntegrityChecker
{
    private static final CJTrace trace = new CJTrace(TrendIntegrityCheckerImpl.class);

    /**
     * Supplies the database info, SQL helper, action factories, bridge connection and commit used
     * by every check.
     */
    private final TrendDB trendDb;

    public TrendIntegrityCheckerImpl(TrendDB trendDb)
    {
        this.trendDb = trendDb;
    }

    /** Counts of the aggregations of one trend. */
    protected static class AggregationCounts
    {
        /** Samples found by decoding the buffers. */
        public int sampleCount;
        /** Highest last sequence number of the aggregations, -1 when there are none. */
        public int lastSequenceNumber = -1;
        /**
         * Kept so the range check can work out which sequence numbers each aggregation covers
         * without reading the table again.
         */
        public final List<AggregationBean> aggregations = new ArrayList<AggregationBean>();
    }

    /**
     * Reads and decodes all aggregations of the trend.
     */
    protected AggregationCounts countAggregations(DatabaseConnectionAdapter connector, MetaDataObjectBean mdob) throws DatabaseException
    {
        final AggregationCounts counts = new AggregationCounts();
        final DBInfo dbInfo = trendDb.getDbInfo();
        // The bounds Integer.MIN_VALUE to Integer.MAX_VALUE select every aggregation of the trend,
        // and the lambda runs once per record.
        trendDb.getDataseriesSqlHelper().selectRawAggregationRecords(connector, mdob, Integer.MIN_VALUE, Integer.MAX_VALUE, aggBean ->
        {
            // Each buffer is decoded with the database's configured codec buffer size and codec
            // id, and its decoded sample count is added to the total.
            AggregationCodecFactoryImpl factory = new AggregationCodecFactoryImpl(dbInfo.getCodecBufferSize(), dbInfo.getCodecId());
            AggregationBufferCodec codec = factory.createAggregationCodec(aggBean);
            counts.sampleCount += codec.getSampleCount();
            // Aggregations with no last sequence number are skipped, and only the highest is kept,
            // so the order in which records arrive does not matter.
            if (aggBean.getLastSequenceNumber() != null && aggBean.getLastSequenceNumber() > counts.lastSequenceNumber)
                counts.lastSequenceNumber = aggBean.getLastSequenceNumber();
            counts.aggregations.add(aggBean);
        });
        return counts;
    }

    public TrendIntegrityCheckResult checkIntegrity(List<MetaDataObjectBean> mdos, TrendIntegrityCheckerObserver observer) throws CJException
    {
        TrendIntegrityCheckResult result = new TrendIntegrityCheckResult();
        result.setLastMessage("Starting integrity check of [" + mdos.size() + "] trend sources.");
        // The observer is told once before the loop and once after each trend. It always receives
        // the same result object, with its mismatch map growing over time.
        observer.notifyObservers(result);
        DatabaseConnectionAdapter connector = trendDb.getBridge().getBridgeConnector();
        for (MetaDataObjectBean mdob : mdos)
        {
            // A minimum of 0 means only compare's own findings can mark the trend as out of sync.
            TrendSyncState state = checkDatasourcesDataseriesSync(connector, mdob.getTID(), 0);
            if (state.isSync())
                result.setLastMessage("   TID [" + mdob.getTID() + "] Ok");
            else
            {
                String msg = "TID [" + mdob.getTID() + "], SourcePath [" + mdob.getTrendLogSourcePath() + "]: " + state.getMismatchType().name();
                result.addMismatch(mdob, msg);
                result.setLastMessage("=====>" + msg);
            }
            observer.notifyObservers(result);
        }
        return result;
    }

    public void checkIntegrity(DatabaseConnectionAdapter connector, MetaDataObjectBean mdob, int firstSeqNum, int lastSeqNum,
                               List<CoreTrendRecord> quarantineRecords, TrendIntegrityCheckResult result) throws CJException
    {
        // An empty range has nothing to check and adds no mismatch.
        if (lastSeqNum < firstSeqNum)
            return;
        // Every aggregation of the trend is read, not only those in the range.
        AggregationCounts counts = countAggregations(connector, mdob);
        int found = 0;
        for (AggregationBean agg : counts.aggregations)
        {
            // an aggregation holds the samples ordinal..lastSequenceNumber
            if (agg.getLastSequenceNumber() == null)
                continue;
            // Overlap of the aggregation with the range. Example: an aggregation covering 100..199
            // checked against 150..300 gives from 150 and to 199, so 50 samples.
            int from = Math.max(agg.getAggregationOrdinal(), firstSeqNum);
            int to = Math.min(agg.getLastSequenceNumber(), lastSeqNum);
            if (to >= from)
                found += to - from + 1;
        }
        int quarantined = quarantineRecords == null ? 0 : quarantineRecords.size();
        // Example: the range 150..300 with 2 quarantined records expects 151 - 2 = 149 samples.
        int expected = lastSeqNum - firstSeqNum + 1 - quarantined;
        // Only the totals are compared. Any difference, whether too many or too few, is reported
        // as a sequence number gap.
        if (found != expected)
        {
            String msg = "TID [" + mdob.getTID() + "]: " + found + " samples stored for sequence numbers "
                         + firstSeqNum + ".." + lastSeqNum + ", expected " + expected + ": " + MISMATCH_TYPE.BYTEBUFFER_SEQUENCE_NUMBER_GAP_FOUND.name();
            result.addMismatch(mdob, msg);
            result.setLastMessage(msg);
            // Logged only when general tracing is on; the mismatch is recorded either way.
            if (trace.general)
                trace.error(msg);
        }
    }

    public TrendSyncState checkDatasourcesDataseriesSync(DatabaseConnectionAdapter connector, int tid, int minimumSampleCount) throws DatabaseException
    {
        // Reads the stored record by TID.
        MetaDataObjectBean mdob = trendDb.getDbActionFactory().createTrendDatasourcesRetriever(connector).findMetaData(tid);
        TrendSyncState state = compare(connector, mdob);
        // Captured after compare's own checks. Example: with a minimum of 10 and a stored count of
        // 8, COUNT is captured even if the aggregations agree with the record.
        if (mdob.getRecordCount() < minimumSampleCount)
            state.captureMismatchType(MISMATCH_TYPE.COUNT);
        return state;
    }

    private TrendSyncState compare(DatabaseConnectionAdapter connector, MetaDataObjectBean mdob) throws DatabaseException
    {
        TrendSyncState state = new TrendSyncState();
        state.captureActualMetadataObject(mdob);
        // The case where the helper says a new table is needed is treated as a missing dataseries
        // table. It returns early without capturing an expected record.
        if (trendDb.getDataseriesSqlHelper().needNewTable(connector, mdob))
        {
            state.captureMismatchType(MISMATCH_TYPE.MISSING_DATASERIES_TABLE);
            return state;
        }
        AggregationCounts counts = countAggregations(connector, mdob);
        // The expected record is a copy of the stored one with the aggregation totals. When no
        // samples are found, the stored last sequence number is kept.
        MetaDataObjectBean expected = mdob.copy();
        expected.setRecordCount(counts.sampleCount);
        if (counts.sampleCount > 0)
            expected.setLastSequenceNumber(counts.lastSequenceNumber);
        state.captureExpectedMetadataObject(expected);

        // The count is checked first and the sequence number only when the counts agree, so at
        // most one of these types is captured. Example: stored count 500 with last 499, against
        // aggregations holding 500 with last 510, gives AGGREGATION_SEQUENCE_NUMBER_MISMATCH. With
        // no samples, a nonzero stored count gives AGGREGATION_MISSING.
        if (counts.sampleCount > 0)
        {
            if (mdob.getRecordCount() != counts.sampleCount)
                state.captureMismatchType(MISMATCH_TYPE.COUNT);
            else if (mdob.getLastSequenceNumber() != counts.lastSequenceNumber)
                state.captureMismatchType(MISMATCH_TYPE.AGGREGATION_SEQUENCE_NUMBER_MISMATCH);
        }
        else if (mdob.getRecordCount() != 0)
            state.captureMismatchType(MISMATCH_TYPE.AGGREGATION_MISSING);
        return state;
    }

    public TrendSyncState syncDatasourcesDataseries(DatabaseConnectionAdapter connector, MetaDataObjectBean mdo) throws DatabaseException
    {
        // The record is read again by TID, so the comparison uses what is stored now rather than
        // the fields of the bean passed in.
        MetaDataObjectBean fresh = trendDb.getDbActionFactory().createTrendDatasourcesRetriever(connector).findMetaData(mdo.getTID());
        TrendSyncState state = compare(connector, fresh);
        if (!state.isSync() && state.getExpectedMetadataObject() != null)
        {
            // Overwrites the DATASOURCES record with the expected values and commits at once, one
            // trend per call.
            trendDb.getDbActionFactory().createTrendDatasourcesUpdater(connector).updateMetaData(state.getExpectedMetadataObject());
            trendDb.commit(connector);
            if (trace.general)
                trace.info("Datasources record of TID " + mdo.getTID() + " corrected: " + state.getMismatchType().name());
        }
        return state;
    }

    /**
     * @return true when the two times differ by a second or more (milliseconds are not stored
     *         everywhere, so smaller differences do not count)
     */
    protected boolean isTimeDiffIgnoreMillis(long time1, long time2)
    {
        // Both times are truncated to whole seconds before comparing. Example: 1000 ms and 1999 ms
        // both give 1 and count as equal, while 1999 ms and 2000 ms give 1 and 2 and count as
        // different.
        return Math.abs(time1 / 1000 - time2 / 1000) > 0;
    }
}
