/*
 * Event whose source is the cache that fired it; subclasses supply the entry's key and value.
 */
package com.callazo.green.cachemanager;

import java.util.EventObject;

public abstract class CacheEntryEvent<K,V> extends EventObject {
    public CacheEntryEvent(Cache source) {
        super(source);
    }

    @Override
    public Cache getSource() {
        return (Cache)source;
    }

    abstract K getKey();
    abstract V getValue();
}
