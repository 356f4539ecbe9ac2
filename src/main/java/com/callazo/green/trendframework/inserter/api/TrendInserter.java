package com.callazo.green.trendframework.inserter.api;

import com.callazo.green.core.database.DatabaseConnectionAdapter;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.trend.CoreTrendRecord;
import com.callazo.green.trendframework.DataSeriesBufferAggregator;
import com.callazo.green.trendframework.codec.AggregationBufferCodec;
import com.callazo.green.trendframework.retrieval.api.Tid;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Used to insert/update trend data into trend series' data series tables.
 * This class delegates inserting preparing data for buffering and delegates the inserting aggregates into 
 * the data series tables.
 */
public interface TrendInserter
{
    /**
     * A handler that gets invoked just after an insertion action takes place.
     */
    interface InsertionHandler
    {
        /**
         * Invoked after the insertion of aggregates.
         *
         * @param connector       a connector to the database
         * @param encodedAggregation the newly encoded aggregation
         * @throws DatabaseException on error
         */
        void onAction(@NotNull DatabaseConnectionAdapter connector, @NotNull AggregationBufferCodec encodedAggregation) throws DatabaseException;
    }

    /**
     * A handler that gets invoked just after a commit.
     */
    interface PostCommitHandler
    {
        /**
         * Invoked after the commit of aggregates.
         *
         * @param connector       a connector to the database
         * @param commitResults   results of committed aggregates
         * @throws DatabaseException on error
         */
        void onAction(@NotNull DatabaseConnectionAdapter connector, @NotNull CommitResults commitResults) throws DatabaseException;
    }

    /**
     * Insert a single {@link CoreTrendRecord} into the database.
     *
     * @param coreTrendRecord the trend sample
     * @throws DatabaseException if anything failed
     */
    void insertTrend(CoreTrendRecord coreTrendRecord) throws DatabaseException;

    /**
     * Insert a list of {@link CoreTrendRecord}s into the database.
     *
     * @param coreTrendRecords the list of trend samples
     * @return this TrendInserter
     * @throws DatabaseException if anything failed
     */
    TrendInserter insertTrends(List<CoreTrendRecord> coreTrendRecords) throws DatabaseException;

    /**
     * Insert a list of {@link CoreTrendRecord}s into the database.
     *
     * @param startingSequenceNumber starting sequence number assigned to the first sample
     * @param coreTrendRecords the list of trend samples
     * @return this TrendInserter
     * @throws DatabaseException if anything failed
     */
    TrendInserter insertTrends(int startingSequenceNumber, List<CoreTrendRecord> coreTrendRecords) throws DatabaseException;

    /**
     * Adds an insertion handler that is invoked after insertions of aggregates. There can be more than one
     * handler in the list. They will be invoked in the same order as they were added.
     *
     * @param insertionHandler the handler
     * @return this TrendInserter
     */
    TrendInserter addInsertHandler(@NotNull InsertionHandler insertionHandler);

    /**
     * Adds a commit handler that is invoked after insertions of aggregates but just before
     * the upload is committed. There can be more than one
     * handler in the list. They will be invoked in the same order as they were added.
     *
     * @param commitHandler the handler
     * @return this TrendInserter
     */
    TrendInserter addCommitHandler(@NotNull InsertionHandler commitHandler);

    /**
     * Adds a post-commit handler that is invoked just after the insertions of aggregates are committed. 
     * There can be more than one handler in the list. They will be invoked in the same order as they were added.
     *
     * @param postCommitHandler the handler
     * @return this TrendInserter
     */
    TrendInserter addPostCommitHandler(@NotNull PostCommitHandler postCommitHandler);

    /**
     * Attaches the last partial sample buffer to a new pending upload by closing the current aggregation buffer,
     * i.e. no more records will be inserted into it.
     *
     * @return results of the final upload
     * @throws DatabaseException on error
     */
    CommitResults finalizePartialSampleBuffer() throws DatabaseException;

    /**
     * Inserts insertedAggregations, sampleMap data into data series tables.
     * The caller is responsible for committing.
     *
     * @throws DatabaseException on error
     */
    CommitResults flush() throws DatabaseException;

    /**
     * gets the number of aggregations used during insertions.
     *
     * @return the number of aggregations inserted
     */
    int getInsertedBufferCount();

    /**
     * gets the number of samples inserted
     *
     * @return the number of samples inserted
     */
    int getInsertedSampleCount();

    /**
     * gets the number of samples waiting to be inserted
     *
     * @return the number of samples pending insertion
     */
    int getPendingSampleCount();

    /**
     * Gets the {@link DataSeriesBufferAggregator} used to do the actual aggregation.
     * @return the {@code DataSeriesBufferAggregator}
     */
    DataSeriesBufferAggregator getBufferAggregator();

    /**
     * Gets the {@link Tid} instance of this insetion.
     * @return The Tid of this insetion
     */
    Tid getTid();

    /**
     * Encapsulates the results of the commit.
     */
    interface CommitResults
    {
        /**
         * gets the number of aggregations committed.
         *
         * @return number of committed aggregations
         */
        int getCommittedRecordCount();

        /**
         * gets the number of aggregations still pending.
         *
         * @return number of uncommitted aggregations
         */
        int getUncommittedRecordCount();

        /**
         * gets the first sequence number committed.
         *
         * @return the first sequence number committed
         */
        int getFirstSequenceNumberCommitted();

        /**
         * gets the last sequence number committed.
         *
         * @return the last sequence number committed
         */
        int getLastSequenceNumberCommitted();
    }
}
