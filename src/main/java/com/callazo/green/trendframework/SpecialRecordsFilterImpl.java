/*
 * Binary filter that passes a record only when the record does not report itself as special.
 */
package com.callazo.green.trendframework;

import com.callazo.green.core.trend.CoreTrendRecord;
import com.callazo.green.trendframework.codec.AggregationBufferBinaryFilter;

public class SpecialRecordsFilterImpl implements AggregationBufferBinaryFilter
{
    @Override
    public boolean accept(CoreTrendRecord record)
    {
        return !record.isSpecialRecord();
    }
}
