/*
 * CJException subtype taking only a message, declared by the aggregation slicer's trim methods.
 */
package com.callazo.green.trendframework.aggregator;

import com.callazo.green.common.CJException;

public class AggregationUnsupportedCodecIdException extends CJException
{
    public AggregationUnsupportedCodecIdException(String msg){
        super(msg);
    }
}
