/*
 * Behaves as PinStripe except that getKey reports "21".
 */
package com.callazo.green.common.foundation.graphics.patterns;

public class PinStripe4 extends PinStripe {
    public static final String key = "21";
    
    public String getKey()
    {
        return key;
    }
    
}
