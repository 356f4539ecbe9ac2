package com.callazo.green.cachemanager;

/**
 * The cache manager creates specialized caches of information.
 * <p/>
 * This contains information for searching, sorting and accessing cached data.
 */
public interface CacheManager {

    /**
     * Creates a builder which can be used to created different cache type
     * This is a generic cache builder to be used with a specified type.
     *
     * @param cacheName the cache type and name to locate in the current list
     * @return the builder for the named cache
     */
    <K extends Comparable, V> CacheBuilder<K, V> createCacheBuilder(String cacheName);

    /**
     * Gets the cache registered under the cache name.
     *
     * @param cacheName the cache type and name to locate in the current list
     * @return the named cache
     */
    <K extends Comparable, V> Cache<K, V> getCache(String cacheName);

    /**
     * Removes the cached instance based on the cache name
     *
     * @param cacheName the cache type and name to locate in the current list
     * @return <i>true</i> when a cache is found and freed
     */
    boolean removeCache(String cacheName);

    /**
     * Creates a searchable used to group multiple attributes together
     *
     * @return the searchable object
     */
    public Searchable createSearchable();

    /**
     * Creates a search attribute which will contain attribute information
     *
     * @return the constructed search attribute
     */
    public SearchAttribute createSearchAttribute();
}
