/*
 * Checked exception for trend lookups, carrying a message and an optional cause.
 */
package com.callazo.green.core.field;

import com.callazo.green.common.CJException;

public class TrendNotFoundException extends CJException {
    public TrendNotFoundException(String msg){
        super(msg);
    }
    public TrendNotFoundException(String msg, Throwable cause){
        super(msg, cause);
    }
}
