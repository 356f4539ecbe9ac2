/*
 * CJException signalling that a buffer's first byte is not the expected start marker.
 */
package com.callazo.green.trendframework.aggregator;

import com.callazo.green.common.CJException;

public class AggregationInvalidHeaderMarkerException extends CJException {
    public AggregationInvalidHeaderMarkerException(String msg) {
        super(msg);
    }
}
