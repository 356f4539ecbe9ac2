/*
 * CJException subtype that carries only a message and adds no state of its own.
 */
package com.callazo.green.trendframework;

import com.callazo.green.common.CJException;

public class TrendEncodedBufferSizeExceededException extends CJException
{
    public TrendEncodedBufferSizeExceededException(String msg)
    {
        super(msg);
    }
}
