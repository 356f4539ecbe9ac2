/*
 * CJException subtype that carries only a message and adds no state of its own.
 */
package com.callazo.green.trendframework;

import com.callazo.green.common.CJException;

public class TrendEncodedBufferInvalidIntervalException extends CJException{

    public TrendEncodedBufferInvalidIntervalException(String msg){
        super(msg);
    }
}
