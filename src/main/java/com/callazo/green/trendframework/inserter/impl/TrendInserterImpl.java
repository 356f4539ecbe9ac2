package com.callazo.green.trendframework.inserter.impl;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.database.DatabaseConnectionAdapter;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.database.TrendDB;
import com.callazo.green.core.database.TrendDBDataseriesSqlHelper;
import com.callazo.green.core.trend.CoreTrendRecord;
import com.callazo.green.core.trend.MetaDataObjectBean;
import com.callazo.green.trendframework.DataSeriesBufferAggregator;
import com.callazo.green.trendframework.PartialDataSeriesAggregator;
import com.callazo.green.trendframework.aggregator.AggregationCodecFactory;
import com.callazo.green.trendframework.codec.AggregationBufferCodec;
import com.callazo.green.trendframework.inserter.api.TrendDescriptor;
import com.callazo.green.trendframework.inserter.api.TrendInserter;
import com.callazo.green.trendframework.retrieval.api.Tid;
import com.callazo.green.trendframework.retrieval.impl.TidImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Base trend inserter implementation for adding trends
 * to the trend data service.
 * <p>
 * Implementations of this class should supply a trendDescriptor argument that
 * represents the <i>minimum</i> buffer size this trend inserter will
 * aggregate during consecutive trend value insertions.
 * </p>
 * It is recommended that if the record service is to be layered on top of this
 * inserter (not common practice) the buffer size should also be taken into
 * consideration as any queuing mechanism on top of it should match.
 */
public class TrendInserterImpl implements TrendInserter {
    private static final CJTrace trace = new CJTrace(TrendInserterImpl.class);

    private final TrendDB trendDB;
    private final TrendDBDataseriesSqlHelper dsSqlHelper;
    private final int commitInterval;
    private final Tid tid;
    private final DatabaseConnectionAdapter connector;
    private final TrendDescriptor trendDescriptor;
    private final MetaDataObjectBean mdob;
    private final AggregationCodecFactory codecFactory;
    private final List<InsertionHandler> onInsertHandlers = new ArrayList<>();
    private final List<InsertionHandler> onCommitHandlers = new ArrayList<>();
    private final List<PostCommitHandler> onPostCommitHandlers = new ArrayList<>();

    private AggregationBufferCodec workingAggregation;

    private int insertedBufferedCount = 0;
    private int insertedSampleCount = 0;

    private DataSeriesBufferAggregator workingAggregator;


    /**
     * Constructs a new inserter for the supplied MetaDataObjectBean trend object, within the supplied trendDB.
     * @param mdob The metadata for the trend point
     * @param trendDB the TrendDB object that contains the trend log
     * @param commitInterval the commit interval
     * @param trendDescriptor The trend descriptor object to use when creating the working aggregation
     * @throws DatabaseException if the bridge connector cannot be obtained
     */
    public TrendInserterImpl(@NotNull MetaDataObjectBean mdob,
                         @NotNull TrendDB trendDB, int commitInterval,
                         @NotNull TrendDescriptor trendDescriptor)
            throws DatabaseException {
        // Obtains a fresh bridge connector from the trendDB. This constructor is the only one that
        // can fail with a DatabaseException.
        this(trendDB.getBridge().getBridgeConnector(), mdob, trendDB, commitInterval, trendDescriptor);
    }

    /**
     * Constructs a new inserter for the supplied MetaDataObjectBean trend object, within the supplied trendDB.
     * @param mdob The metadata for the trend point
     * @param trendDB the TrendDB object that contains the trend log
     * @param commitInterval the commit interval
     * @param trendDescriptor The trend descriptor object to use when creating the working aggregation
     */
    public TrendInserterImpl(@NotNull DatabaseConnectionAdapter connector,
                             @NotNull MetaDataObjectBean mdob,
                             @NotNull TrendDB trendDB, int commitInterval,
                             TrendDescriptor trendDescriptor) {
        this(connector,mdob,trendDB,commitInterval,trendDescriptor,
                trendDB.getAggregationCodecFactory()
        );
    }
    /**
     * Constructs a new inserter for the supplied MetaDataObjectBean trend object, within the supplied trendDB.
     * @param mdob The metadata for the trend point
     * @param trendDB the TrendDB object that contains the trend log
     * @param commitInterval the commit interval
     * @param trendDescriptor The trend descriptor object to use when creating the working aggregation
     * @param codecFactory the factory to use to create the aggregation buffers
     */
    public TrendInserterImpl(@NotNull DatabaseConnectionAdapter connector,
                         @NotNull MetaDataObjectBean mdob,
                         @NotNull TrendDB trendDB, int commitInterval,
                         @NotNull TrendDescriptor trendDescriptor,
                         @NotNull AggregationCodecFactory codecFactory
    ) {
        if (trace.detail) {
            trace.info("TrendInserterImpl: tid=[" + mdob.getTID() +
                    "] Creating a new TrendInserterImpl: commitInterval=[" + commitInterval + "]");
         }
        this.mdob = mdob;
        // The Tid is built once from the metadata's TID and is not refreshed if the metadata
        // changes later.
        tid = new TidImpl(Integer.valueOf(mdob.getTID()));

        this.trendDB = trendDB;
        dsSqlHelper = trendDB.getDataseriesSqlHelper();
        this.commitInterval = commitInterval;

        this.trendDescriptor = trendDescriptor;
        this.codecFactory = codecFactory;
        // The first working aggregation starts empty and is shared with the aggregator, which
        // fills it as samples arrive.
        workingAggregation = codecFactory.createAggregationCodec();
        this.workingAggregator = new PartialDataSeriesAggregator(workingAggregation,trendDescriptor, codecFactory);
        this.connector = connector;
    }


    @Override
    public void insertTrend(@NotNull CoreTrendRecord record) throws DatabaseException {
        insertTrends(Arrays.asList(record));
    }

    @Override
    public TrendInserter insertTrends(@NotNull List<CoreTrendRecord> records) throws DatabaseException {
        try {
            workingAggregator.addSamples(records);
            return this;
        } catch (CJException e) {
            // Any aggregation failure is rethrown as a DatabaseException so that callers only deal
            // with one checked exception type.
            throw new DatabaseException(e.getMessage(),e);
        }
    }

    @Override
    public TrendInserter insertTrends(int startingSequenceNumber, @NotNull List<CoreTrendRecord> records) throws DatabaseException {
        try {
            workingAggregator.addSamples(startingSequenceNumber,records);
            return this;
        } catch (CJException e) {
            throw new DatabaseException(e.getMessage(),e);
        }
    }


    /**
     * Flushes current samples and performs a commit if the commit interval has been reached.
     * @return A CommitResults object with information about the committed and uncommitted record counts.
     * @throws DatabaseException If an error is encountered while writing the trend database.
     */
    @Override
    public CommitResults flush() throws DatabaseException {
        List<? extends AggregationBufferCodec> bufferList = workingAggregator.getAggregatedSampleBuffers();
        try {
            if (trace.detail) {
                trace.info("flush: tid=[" + tid.getTid() + "] Flushing [" +bufferList.size() + "] sample aggregations.");
            }
            // With no full buffers to flush, the first sequence number is reported as 0, and
            // finalizePartialSampleBuffer treats that 0 as meaning nothing was committed yet.
            int firstSequenceNumber = bufferList.size() > 0 ? bufferList.get(0).getStartingSequenceNumber() : 0;
            int lastSequenceNumberCommitted = 0;

            AggregationBufferCodec nextAggregation = null;
            AggregationBufferCodec lastAggregationCommitted = null;

            for (AggregationBufferCodec aBufferList : bufferList) {
                nextAggregation = aBufferList;
                insertTrendData(nextAggregation, mdob);
                runInsertHandlers(connector, nextAggregation);
                // insertedBufferedCount is already incremented by insertTrendData for this buffer,
                // so with commitInterval 3 a commit happens after the 3rd, 6th, 9th... buffer
                // inserted over the inserter's whole life, not per flush. A commitInterval of zero
                // or less never commits here.
                if (commitInterval > 0 && (insertedBufferedCount % commitInterval) == 0) {
                    runCommitHandlers(connector, nextAggregation);
                    trendDB.commit(connector);
                    lastAggregationCommitted = nextAggregation;
                    lastSequenceNumberCommitted = nextAggregation.getEndingSequenceNumber();
                }
            }

            CommitResults commitResults;
            // Captures the aggregator's still-open partial buffer before the aggregator is
            // replaced, so samples that did not fill a whole buffer carry over into the next
            // aggregator.
            workingAggregation = workingAggregator.getWorkingAggregation();
            if (commitInterval > 0) {
                // Commits the tail of the batch that the interval check did not reach. For
                // example, with commitInterval 3 and five buffers, the fifth buffer is committed
                // here after the third was committed inside the loop. When the last buffer was
                // just committed, or no buffer was flushed, no second commit happens.
                if (nextAggregation != null && nextAggregation != lastAggregationCommitted) {
                    runCommitHandlers(connector, nextAggregation);
                    trendDB.commit(connector);
                    lastSequenceNumberCommitted = nextAggregation.getEndingSequenceNumber();
                }
                commitResults = new InserterCommitResultsImpl(workingAggregator.getSampleCount(),
                        workingAggregator.getPartialSampleCount(),
                        firstSequenceNumber,
                        lastSequenceNumberCommitted);
            } else {
                // When commitInterval is not positive, committing is left to the caller, so every
                // pending sample is reported as uncommitted and the committed count is zero.
                commitResults = new InserterCommitResultsImpl(0,
                        workingAggregator.getSampleCount() + workingAggregator.getPartialSampleCount(),
                        firstSequenceNumber,
                        lastSequenceNumberCommitted);
            }
            runPostCommitHandlers(connector, commitResults);
            // start a fresh aggregator seeded with the remaining working aggregation
            workingAggregator = new PartialDataSeriesAggregator(workingAggregation,trendDescriptor, codecFactory);
            if (trace.detail) {
                trace.info("flush: tid=[" + tid.getTid() + "] CommitResults [" + commitResults + "]");
            }
            return commitResults;
        } catch (DatabaseException e) {
            // DatabaseException extends the caught CJException path only if it is a subtype, so it
            // is rethrown first to keep its original cause instead of being re-wrapped with just
            // its message.
            throw e;
        } catch (CJException e) {
            throw new DatabaseException(e.getMessage());
        }
    }

    /**
     * Called when finalizing a trend record stream.  This primarily will handle committing any existing sample aggregations that are
     * smaller than the requisite bufferSize.
     * @return the Result of the commit commitResults.
     * @throws DatabaseException if any database error is detected
     */
    @Override
    public CommitResults finalizePartialSampleBuffer() throws DatabaseException {
        // Full buffers are flushed first, so the partial buffer inserted below always follows them
        // in sequence order.
        CommitResults commitResults = flush();
        try {
            int sampleCount = workingAggregation.getSampleCount();
            if (trace.detail) {
                trace.info("finalizePartialSampleBuffer: Finalizing sample aggregation of [" + sampleCount +"] samples");
            }
            //add any partially filled buffers
            if (sampleCount > 0) {
                insertTrendData(workingAggregation,mdob);
                runInsertHandlers(connector, workingAggregation);
                if (commitInterval > 0) {
                    if (trace.detail) {
                        trace.info("finalizePartialSampleBuffer: Performing commit.");
                    }
                    runCommitHandlers(connector, workingAggregation);
                    trendDB.commit(connector);
                    commitResults = new InserterCommitResultsImpl(
                            commitResults.getCommittedRecordCount()+sampleCount,
                            0,
                            commitResults.getFirstSequenceNumberCommitted()==0 ? workingAggregation.getStartingSequenceNumber() : commitResults.getFirstSequenceNumberCommitted(),
                            workingAggregation.getEndingSequenceNumber()
                    );
                } else {
                    if (trace.detail) {
                        trace.info("finalizePartialSampleBuffer: CommitInterval is 0, commit managed by caller of TrendInserter.");
                    }
                    // Without a commit interval, this result reports the uncommitted count left
                    // over from flush and zero sequence numbers. The sampleCount just inserted is
                    // not added to the uncommitted count.
                    commitResults = new InserterCommitResultsImpl(
                            0,
                            commitResults.getUncommittedRecordCount(),
                            0,
                            0);
                }
                runPostCommitHandlers(connector, commitResults);
           }
            // The new codec comes from codecFactory, the same factory the aggregator uses.
            workingAggregation = codecFactory.createAggregationCodec();
            workingAggregator = new PartialDataSeriesAggregator(workingAggregation,trendDescriptor, codecFactory);
        } catch (DatabaseException e) {
            throw e;
        } catch (CJException e) {
            throw new DatabaseException(e.getMessage());
        }

        if (trace.detail) {
            trace.info("finalizePartialSampleBuffer: CommitResults:[" + commitResults + "]");
        }
        return commitResults;

    }

    @Override
    public TrendInserter addInsertHandler(@NotNull InsertionHandler insertionHandler) {
        onInsertHandlers.add(insertionHandler);
        return this;
    }

    @Override
    public TrendInserter addCommitHandler(@NotNull InsertionHandler commitHandler) {
        onCommitHandlers.add(commitHandler);
        return this;
    }

    @Override
    public TrendInserter addPostCommitHandler(@NotNull PostCommitHandler insertionHandler) {
        onPostCommitHandlers.add(insertionHandler);
        return this;
    }

    /**
     * Handlers run in the order they were added, once for each inserted buffer and before any
     * commit. An exception thrown by a handler stops the flush with the remaining buffers left
     * unprocessed.
     */
    private void runInsertHandlers(@NotNull DatabaseConnectionAdapter connector,
                                   @NotNull AggregationBufferCodec insertedCodec) throws DatabaseException {
        for (InsertionHandler insertHandler : onInsertHandlers) {
            insertHandler.onAction(connector, insertedCodec);

        }
    }

    /**
     * These run just before every trendDB.commit, with the buffer whose insertion triggered that
     * commit.
     */
    private void runCommitHandlers(@NotNull DatabaseConnectionAdapter connector,
                                   @NotNull AggregationBufferCodec insertedCodec) throws DatabaseException {
        for (InsertionHandler commitHandler : onCommitHandlers) {
            commitHandler.onAction(connector, insertedCodec);
        }
    }

    /**
     * These run once per flush or finalize with the summary results, after the commits have been
     * made.
     */
    private void runPostCommitHandlers(@NotNull DatabaseConnectionAdapter connector,
                                       @NotNull CommitResults inserterCommitResults) throws DatabaseException {
        for (PostCommitHandler commitHandler : onPostCommitHandlers) {
            commitHandler.onAction(connector, inserterCommitResults);
        }
    }

    @Override
    public int getInsertedBufferCount() {
        return insertedBufferedCount;
    }

    @Override
    public int getInsertedSampleCount() {
        return insertedSampleCount;
    }

    @Override
    public int getPendingSampleCount() {
        // A value of -1 signals that the aggregator could not report its counts. It is not a real
        // sample count.
        try {
            return workingAggregator.getSampleCount() + workingAggregator.getPartialSampleCount();
        } catch (CJException e) {
            return -1;
        }
    }

    @Override
    public final DataSeriesBufferAggregator getBufferAggregator() {
        return workingAggregator;
    }

    @Override
    public Tid getTid() {
        return tid;
    }

    /**
     * Inserts the supplied sampleBuffer into the trend data series.
     * @param aggregationBufferToInsert The AggregationBufferCodec object containing the samples to insert
     * @param trendLogMetaData the metadata of the trend log being written
     * @throws DatabaseException if errors are found
     */
    private void insertTrendData(@NotNull AggregationBufferCodec aggregationBufferToInsert,
                                 @NotNull MetaDataObjectBean trendLogMetaData) throws DatabaseException {
        try {
            int sampleCount = aggregationBufferToInsert.getSampleCount();
            // Each buffer must start after the last sequence number recorded in the trend
            // metadata. Otherwise the insert is refused before any SQL runs, and the counters
            // below are not advanced.
            if (aggregationBufferToInsert.getStartingSequenceNumber() <= trendLogMetaData.getLastSequenceNumber()) {
                String msg = "Sequence number of trend record is <= newest sequence number.  This can result in a unique key violation or sequence corruption. found=[" + aggregationBufferToInsert.getStartingSequenceNumber() + "] Latest=[" + trendLogMetaData.getLastSequenceNumber() +"]";
                trace.error(msg);
                throw new CJException(msg);
            }
            dsSqlHelper.insertTrendData(connector, aggregationBufferToInsert, trendLogMetaData);
            // These counters only advance after a successful insert, so the commit interval test
            // in flush counts only buffers actually written.
            insertedBufferedCount++;
            insertedSampleCount+=sampleCount;
       } catch (CJException  e) {
            throw new DatabaseException(e.getMessage());
        }

    }

    /**
     * An immutable summary of one flush or finalize. The committed and uncommitted counts are
     * sample counts, not buffer counts.
     */
    private class InserterCommitResultsImpl implements CommitResults {
        private final int committedRecordCount;
        private final int uncommittedRecordCount;
        private final int firstSequenceNumberCommitted;
        private final int lastSequenceNumberCommitted;

        public InserterCommitResultsImpl(int committedRecordCount,
                                     int uncommittedRecordCount,
                                     int firstSequenceNumberCommitted,
                                     int lastSequenceNumberCommitted) {
            this.committedRecordCount = committedRecordCount;
            this.uncommittedRecordCount = uncommittedRecordCount;
            this.firstSequenceNumberCommitted = firstSequenceNumberCommitted;
            this.lastSequenceNumberCommitted = lastSequenceNumberCommitted;
        }

        @Override
        public int getCommittedRecordCount() {
            return committedRecordCount;
        }

        @Override
        public int getUncommittedRecordCount() {
            return uncommittedRecordCount;
        }

        @Override
        public int getFirstSequenceNumberCommitted() {
            return firstSequenceNumberCommitted;
        }

        @Override
        public int getLastSequenceNumberCommitted() {
            return lastSequenceNumberCommitted;
        }

        @Override
        public String toString() {
            // The last committed sequence number is not included in this text.
            return "committedRecordCount=" + committedRecordCount + " uncommittedRecordCount=" + uncommittedRecordCount + " firstSequenceNumberCommitted=" + firstSequenceNumberCommitted;
        }
    }
}
