/*
 * Listener called with an event when a cache entry is created.
 */
package com.callazo.green.cachemanager;

public interface CacheEntryCreatedListener<K,V> extends CacheEntryListener<K,V> {
    public void entryCreated(CacheEntryEvent<? extends K,? extends V> cacheEntryEvent);
}
