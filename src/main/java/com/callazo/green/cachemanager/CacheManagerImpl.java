/*
 * Registry of cache builders keyed by cache name: createCacheBuilder registers a builder, getCache
 * reaches the cache through that builder, and removeCache drops the builder so the name can be
 * used again. A cache becomes visible only after build has been called on its builder, and the two
 * factory methods hand out new search objects not yet tied to any cache.
 */
package com.callazo.green.cachemanager;

import java.util.HashMap;
import java.util.Map;

/**
 * CacheManager Factory implementation
 */
public class CacheManagerImpl implements CacheManager
{
    private Map<String, CacheBuilder<?, ?>> cacheManagerMap = new HashMap<String, CacheBuilder<?, ?>>();
    String cacheManagerName;


    public CacheManagerImpl(String cacheManagerName)
    {
        this.cacheManagerName = cacheManagerName;
    }


    public <K extends Comparable, V> CacheBuilder<K, V> createCacheBuilder(String cacheName)
    {
        // check for illegal args
        if (cacheManagerMap.get(cacheName) != null)
            throw new CacheException("Cache "+cacheName+" already exists.");

        if (cacheName == null)
            throw new CacheException("A cache name must not be null.");

        // create an instance of the builder
        CacheBuilder<K, V> cacheBuilder = new CacheBuilderImpl<K, V>(cacheName);

        // add the builder to the cachemanager
        cacheManagerMap.put(cacheName, cacheBuilder);

        return cacheBuilder;
    }

    public <K extends Comparable, V> Cache<K, V> getCache(String cacheName)
    {
        // Returns null both for an unknown name and for a registered builder whose build has not
        // been called yet.
        if (cacheManagerMap.get(cacheName) != null)
            return (Cache<K, V>)cacheManagerMap.get(cacheName).getCache();
        return null;
    }

    public boolean removeCache(String cacheName)
    {
        return cacheManagerMap.remove(cacheName) != null;
    }

    public Searchable createSearchable()
    {
        return new SearchableImpl();
    }

    public SearchAttribute createSearchAttribute()
    {
        return new SearchAttributeImpl();
    }
}
