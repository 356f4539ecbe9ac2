/*
 * Contract for storing an aggregation against a trend's metadata and for changing the time offset
 * of an aggregation identified by a Tid; both calls report failure through DatabaseException.
 */
package com.callazo.green.trendframework.updater.api;

import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.trend.MetaDataObjectBean;
import com.callazo.green.trendframework.aggregator.AggregationBean;
import com.callazo.green.trendframework.retrieval.api.Tid;

import org.jetbrains.annotations.NotNull;

public interface TrendAggregationUpdater
{

    public int updateAggregation(@NotNull MetaDataObjectBean metaData,
                                               @NotNull AggregationBean aggregation)
        throws DatabaseException;

    /**
     * Returns nothing, unlike updateAggregation, so failures show only as a thrown
     * DatabaseException.
     */
    public void updateAgregationTimeOffset(@NotNull MetaDataObjectBean metaData,
                                           @NotNull Tid tid, long seriesOffsetMS,
                                      long startTimeStamp, int duration)
            throws DatabaseException;

}
