package com.callazo.green.trendframework.retrieval.api;

import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.trend.MetaDataObjectBean;
import com.callazo.green.trendframework.aggregator.AggregationBean;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Read-side access to aggregation records of one trend, keyed by its tid in the metadata bean.
 * Sequence numbers returned here are aggregation ordinals, and -1 signals that nothing matched.
 */
public interface TrendAggregationRetriever {
    /**
     *  Counts TrendSamples from Aggregation records for a given trend id (tid).
     *  @param trendDatasourceInfo - meta data for the given trend id
     *  @return total sample count
     */
    public int getTotalTrendSampleCountFromAggregations(MetaDataObjectBean trendDatasourceInfo) throws DatabaseException;


    /**
     * Counts TrendSamples from Aggregation records for a given trend id (tid) and a list of provided aggregations.
     * @param trendDatasourceInfo - meta data for the given trend id
     * @param aggregationList - list of aggregations
     * @return total sample count
     */
    int getTotalTrendSampleCountFromAggregations(MetaDataObjectBean trendDatasourceInfo, @NotNull List<AggregationBean> aggregationList)  throws DatabaseException;

    /**
     * Finds newest aggregation before provided time and returns it's sequence number. If the newest sample is
     * not after the provided time, it would return newest aggregation seq num.
     * @param trendDsInfo - meta data for given trend
     * @param beforeTime - time in milli seconds of sample we are looking for
     * @return int - aggregation seq num, -1 if there are no aggregations
     */
    int getNewestExpiredSeqNum(MetaDataObjectBean trendDsInfo, long beforeTime) throws DatabaseException;

    /**
     * Finds sequence number of the aggregation for provided referenceTime
     * @param metadata - meta data for given trend
     * @param referenceTime - reference time in milli seconds
     * @return aggregation seq num
     */
    int getReferenceSeqNum(MetaDataObjectBean metadata, long referenceTime) throws DatabaseException;
}
