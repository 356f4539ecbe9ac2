/*
 * Stateful ternary filter that marks one run of records whose sequence numbers lie strictly
 * between minSeq and maxSeq, within optional start and end dates. Its state moves from WAITING to
 * CONTINUING to RESOLVED and never goes back, so an instance serves one ordered pass.
 */
package com.callazo.green.trendframework;

import com.callazo.green.core.trend.CoreTrendRecord;
import com.callazo.green.trendframework.codec.AggregationBufferFilterState;
import com.callazo.green.trendframework.codec.AggregationBufferTernaryFilter;

import java.util.Date;

public class DateSeqNumFilterImpl implements AggregationBufferTernaryFilter
{
    private final long minSeq;
    private final long maxSeq;
    private final Date locStartDate;
    private final Date locEndDate;
    private AggregationBufferFilterState currentState = AggregationBufferFilterState.WAITING;

    public DateSeqNumFilterImpl(long minSeq, long maxSeq, Date locStartDate, Date locEndDate)
    {
        this.minSeq = minSeq;
        this.maxSeq = maxSeq;
        this.locStartDate = locStartDate;
        this.locEndDate = locEndDate;
    }


    public AggregationBufferFilterState accept(CoreTrendRecord record)
    {
        // Records before the start date return the current state without changing it.
        if( locStartDate != null && record.getTimestamp().getTime() < locStartDate.getTime() ) {
            return currentState;
        }
        if( locEndDate != null && record.getTimestamp().getTime() > locEndDate.getTime() ) {
            currentState = AggregationBufferFilterState.RESOLVED;
        }
        if( currentState != AggregationBufferFilterState.RESOLVED ) {
            // Both bounds are exclusive. With min 10 and max 20, sequence 10 keeps WAITING, 12
            // gives CONTINUING, and a later 25 gives RESOLVED. An out-of-range record seen before
            // any match leaves WAITING.
            if (record.getSequenceNumber() > minSeq && record.getSequenceNumber() < maxSeq) {
                currentState = AggregationBufferFilterState.CONTINUING;
            } else {
                if (currentState == AggregationBufferFilterState.CONTINUING) {
                    currentState = AggregationBufferFilterState.RESOLVED;
                }
            }
        }
        return currentState;
    }
}
