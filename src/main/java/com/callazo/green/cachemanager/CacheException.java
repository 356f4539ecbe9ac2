/*
 * General cache error carrying a default message, or the caller's text when given.
 */
package com.callazo.green.cachemanager;

import com.callazo.green.common.CJRuntimeException;

public class CacheException extends CJRuntimeException {
    public CacheException() {
        super("Exception occurred operating on cache.");
    }

    public CacheException(String msg) {
        super(msg);
    }
}
