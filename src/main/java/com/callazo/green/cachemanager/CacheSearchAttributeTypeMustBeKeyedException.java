/*
 * Signals a keyed-only search, such as getUnique or updateUnique, attempted with an attribute
 * whose search type is not Keyed.
 */
package com.callazo.green.cachemanager;

import com.callazo.green.common.CJRuntimeException;

public class CacheSearchAttributeTypeMustBeKeyedException extends CJRuntimeException {
    public CacheSearchAttributeTypeMustBeKeyedException() {
        super("Attempt to perform a keyed search using an indexed attribute type failed.");
    }

    public CacheSearchAttributeTypeMustBeKeyedException(String msg) {
        super(msg);
    }
}
