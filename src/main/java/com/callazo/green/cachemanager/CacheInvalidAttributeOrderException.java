/*
 * Signals that an ordered operation, which getOrdered and getLast declare they may throw, was
 * requested on an unordered attribute.
 */
package com.callazo.green.cachemanager;

import com.callazo.green.common.CJRuntimeException;

public class CacheInvalidAttributeOrderException extends CJRuntimeException {
    public CacheInvalidAttributeOrderException() {
        super("Attempt to perform an ordered operation on an unordered attribute failed.");
    }

    public CacheInvalidAttributeOrderException(String msg) {
        super(msg);
    }
}
