/*
 * Stateful ternary filter that tracks a record stream through the open sequence range (minSeq,
 * maxSeq). It starts as WAITING, becomes CONTINUING on the first record strictly inside the range,
 * and becomes RESOLVED on any record at or above maxSeq. Nothing leaves RESOLVED, so each instance
 * serves a single pass.
 */
package com.callazo.green.trendframework;

import com.callazo.green.core.trend.CoreTrendRecord;
import com.callazo.green.trendframework.codec.AggregationBufferFilterState;
import com.callazo.green.trendframework.codec.AggregationBufferTernaryFilter;

public class SeqNumberFilterImpl implements AggregationBufferTernaryFilter
{
    private final int minSeq;
    private final int maxSeq;
    private AggregationBufferFilterState currentState;

    public SeqNumberFilterImpl(int minSeq, int maxSeq)
    {
        this.minSeq = minSeq;
        this.maxSeq = maxSeq;
        this.currentState = AggregationBufferFilterState.WAITING;
    }

    @Override
    public AggregationBufferFilterState accept(CoreTrendRecord record)
    {
        // Records at or below minSeq leave the state as it is. With the range 10 to 20, a record
        // numbered 5 returns WAITING before entry and CONTINUING after it.
        if (record.getSequenceNumber() <= minSeq)
        {
            return currentState;
        }
        if (record.getSequenceNumber() >= maxSeq)
        {
            currentState = AggregationBufferFilterState.RESOLVED;
        }
        if (currentState != AggregationBufferFilterState.RESOLVED)
        {
            if (record.getSequenceNumber() > minSeq && record.getSequenceNumber() < maxSeq)
            {
                currentState = AggregationBufferFilterState.CONTINUING;
            }
            else if (currentState == AggregationBufferFilterState.CONTINUING)
            {
                currentState = AggregationBufferFilterState.RESOLVED;
            }
        }
        return currentState;
    }
}
