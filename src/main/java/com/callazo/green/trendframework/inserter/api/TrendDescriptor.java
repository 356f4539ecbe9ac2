package com.callazo.green.trendframework.inserter.api;

import com.callazo.green.trendframework.codec.AggregationBufferCodec;

/**
 * Represents the basic parameters that describe a trend.
 *
 */
public interface TrendDescriptor
{
    /**
     * Gets the interval (in milliseconds). For example, trends with 5 minute trend logs
     * have an interval of 5 * 60 * 1000.
     *
     * @return an interval in milliseconds
     */
    long getIntervalInMs();

    /**
     * Gets the aggregation type
     *
     * @return the aggregation type
     */
    AggregationBufferCodec.AggregationType getAggregationType();
}
