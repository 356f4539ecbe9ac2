/*
 * Ternary aggregation-buffer filter with no state that reports CONTINUING for every record, never
 * WAITING or RESOLVED.
 */
package com.callazo.green.trendframework;

import com.callazo.green.core.trend.CoreTrendRecord;
import com.callazo.green.trendframework.codec.AggregationBufferFilterState;
import com.callazo.green.trendframework.codec.AggregationBufferTernaryFilter;

public class AlwaysContinueFilterImpl implements AggregationBufferTernaryFilter
{
    public AggregationBufferFilterState accept(CoreTrendRecord record) { return AggregationBufferFilterState.CONTINUING; }
}
