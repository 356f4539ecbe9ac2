/*
 * Collects entry listeners for one named cache and creates the CacheImpl, handing it this builder
 * so that put notifications read the listener list at the moment they fire; listeners registered
 * after build are therefore still notified.
 */
package com.callazo.green.cachemanager;

import java.util.ArrayList;
import java.util.List;

public class CacheBuilderImpl<K extends Comparable, V> implements CacheBuilder<K ,V>
{

    private String name;
    CacheImpl<K, V> cache = null;
    List<CacheEntryListener<K, V>> cacheEntryListeners = new ArrayList<CacheEntryListener<K, V>>();
    
    public CacheBuilderImpl(String name)
    {
        this.name = name;
    }

    public Cache<K,V> build()
    {
        // Each call makes a fresh, empty cache and replaces the one getCache returns.
        cache = new CacheImpl<K,V>(name);
        cache.setMyBuilder(this);  // give the cache access to the registered listeners
        return cache;
    }

    public Cache<K,V> build(Searchable searchable)
    {
        // The cache casts searchable to SearchableImpl, so any other implementation fails here.
        cache = new CacheImpl(name, searchable);
        cache.setMyBuilder(this);  // give the cache access to the registered listeners
        return cache;
    }

    public CacheBuilder<K, V> registerCacheEntryListener(CacheEntryListener<K, V> kvCacheEntryListener)
    {
        cacheEntryListeners.add(kvCacheEntryListener);
        return this;
    }

    public Cache<K, V> getCache()
    {
        return cache;
    }

    public String getName()
    {
        return name;
    }

    public List<CacheEntryListener<K, V>> getCacheEntryListeners()
    {
        return cacheEntryListeners;
    }
}
