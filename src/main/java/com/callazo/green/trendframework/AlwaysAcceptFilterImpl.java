/*
 * Binary aggregation-buffer filter whose accept returns true for every record, so none is
 * rejected.
 */
package com.callazo.green.trendframework;

import com.callazo.green.core.trend.CoreTrendRecord;
import com.callazo.green.trendframework.codec.AggregationBufferBinaryFilter;

public class AlwaysAcceptFilterImpl implements AggregationBufferBinaryFilter
{

    public boolean accept(CoreTrendRecord record) { return true; }
}
