package com.callazo.green.trendframework.codec;

import com.callazo.green.core.trend.CoreTrendRecord;

/**
 * Per-record filter that can end a read or hold it across samples, unlike the binary filter.
 */
public interface AggregationBufferTernaryFilter
{

    /** Determines the state of the internal condition (or resolution process).
     *
     * @param cr -> CoreTrendRecord
     * @return AggregationBufferFilterState (state of the internal condition)
     */
    AggregationBufferFilterState accept(CoreTrendRecord cr);
}
