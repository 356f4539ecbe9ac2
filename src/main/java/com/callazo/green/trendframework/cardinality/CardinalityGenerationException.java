/*
 * CJException subtype taking only a message; the numeric calculator throws it for malformed
 * descriptors.
 */
package com.callazo.green.trendframework.cardinality;

import com.callazo.green.common.CJException;

public class CardinalityGenerationException extends CJException
{
    public CardinalityGenerationException(String msg)
    {
        super(msg);
    }
}
