package com.callazo.green.trendframework.codec;

import com.callazo.green.core.trend.CoreTrendRecord;

/**
 * Per-record accept test used when decoding a buffer.
 */
public interface AggregationBufferBinaryFilter
{
    /** Determines if the given CoreTrendRecord is acceptable.
     *
     * @param cr -> CoreTrendRecord filter
     * @return false -> not acceptable, true -> acceptable
     */
    boolean accept(CoreTrendRecord cr);
}
