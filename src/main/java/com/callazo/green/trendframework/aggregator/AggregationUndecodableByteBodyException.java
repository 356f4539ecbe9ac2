/*
 * CJException subtype with a message-only constructor and one that also keeps the underlying
 * cause; the slicer's trim methods declare it.
 */
package com.callazo.green.trendframework.aggregator;

import com.callazo.green.common.CJException;

public class AggregationUndecodableByteBodyException extends CJException
{
    public AggregationUndecodableByteBodyException(String msg) {
        super(msg);
    }

    public AggregationUndecodableByteBodyException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
