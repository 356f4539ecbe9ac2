/*
 * Signals a put whose primary key already exists in the cache when the existing entry could not be
 * removed first.
 */
package com.callazo.green.cachemanager;

import com.callazo.green.common.CJRuntimeException;

public class CachePrimaryKeyViolation extends CJRuntimeException {
    public CachePrimaryKeyViolation() {
        super("Attempt to insert a value with an existing key failed. Remove the existing item first.");
    }

    public CachePrimaryKeyViolation(String msg) {
        super(msg);
    }
}
