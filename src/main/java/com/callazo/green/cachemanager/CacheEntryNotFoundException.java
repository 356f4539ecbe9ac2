/*
 * Signals that no cache entry matched a primary key; the two-argument form shows the key in
 * brackets, then appends the caller's message.
 */
package com.callazo.green.cachemanager;

import com.callazo.green.common.CJRuntimeException;

public class CacheEntryNotFoundException extends CJRuntimeException {
    public CacheEntryNotFoundException() {
        super("The cache entry requested by primary key could not be found.");
    }
    public CacheEntryNotFoundException(String msg,Comparable primaryKey) {
        super("The cache entry requested by primary key [" + primaryKey + "] could not be found. " + msg);
    }
}
