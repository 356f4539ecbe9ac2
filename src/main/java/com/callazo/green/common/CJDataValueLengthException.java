/*
 * Range exception that also carries a maximum length, stored at construction and returned
 * unchanged by getMaxLen.
 */
package com.callazo.green.common;

public class CJDataValueLengthException extends CJDataValueRangeException {
    private int maxLen;

    public CJDataValueLengthException(String reason, int max_len) {
        super(reason);
        this.maxLen = max_len;
    }
    
    public int getMaxLen() {
        return maxLen;
    }
}
