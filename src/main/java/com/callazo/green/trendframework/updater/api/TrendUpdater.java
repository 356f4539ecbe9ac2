/*
 * Contract for merging new trend samples into an aggregation over a database connection, and for
 * changing an aggregation offset. The update call returns both the aggregation after the merge and
 * the samples it did not add, so the caller can deal with the leftovers.
 */
package com.callazo.green.trendframework.updater.api;

import com.callazo.green.core.database.DatabaseConnectionAdapter;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.database.TrendDBBufferedCreatorImpl;
import com.callazo.green.core.trend.CoreTrendRecord;
import com.callazo.green.trendframework.aggregator.AggregationBean;
import com.callazo.green.trendframework.retrieval.api.Tid;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface TrendUpdater
{
    /**
     * Result of updateAggregation, pairing the samples that were left out with the aggregation as
     * it stands after the update.
     */
    public interface TrendUpdaterReturnState
    {
        public List<CoreTrendRecord> getSamplesNotAdded();
        public AggregationBean getUpdatedAggregationBean();
    }


    /**
     * Callers learn from the returned state which of the given samples were not merged, rather
     * than from any change to the list.
     */
    public TrendUpdaterReturnState updateAggregation(@NotNull DatabaseConnectionAdapter database,
                                                           @NotNull AggregationBean blob,
                                                           @NotNull final List<CoreTrendRecord> samples)
        throws DatabaseException;

    /**
     * Unlike the other reference arguments, buffer carries no NotNull annotation; the NotNull
     * marks on the long and int parameters do nothing, because primitives cannot be null.
     */
    public void UpdateAggregationOffset(@NotNull DatabaseConnectionAdapter database,
                                                    TrendDBBufferedCreatorImpl buffer,
                                                    @NotNull Tid tid,
                                                    @NotNull long seriesOffsetMS,
                                                    @NotNull long startTimeStamp,
                                                    @NotNull int duration)
        throws DatabaseException;

}
