/*
 * Immutable pair of aggregation type and interval in milliseconds describing how a trend is
 * sampled. The no-argument constructor gives change-of-value aggregation with an interval of -1,
 * so callers must not read that interval as a real period.
 */
package com.callazo.green.trendframework.inserter.impl;

import com.callazo.green.trendframework.codec.AggregationBufferCodec;
import com.callazo.green.trendframework.inserter.api.TrendDescriptor;

/**
 * Simple implementation of {@link TrendDescriptor}.
 *
 */
public class TrendDescriptorImpl implements TrendDescriptor
{
    private final AggregationBufferCodec.AggregationType aggregationType;
    private final long intervalInMs;

    public TrendDescriptorImpl()
    {
        // A -1 interval stands for no fixed interval; for example, a 5-minute trend would instead
        // pass 300000.
        this(AggregationBufferCodec.AggregationType.COV, -1);
    }

    public TrendDescriptorImpl(AggregationBufferCodec.AggregationType aggregationType, long intervalInMs)
    {
        this.aggregationType = aggregationType;
        this.intervalInMs = intervalInMs;
    }

    @Override
    public long getIntervalInMs()
    {
        return intervalInMs;
    }

    @Override
    public AggregationBufferCodec.AggregationType getAggregationType()
    {
        return aggregationType;
    }
}
