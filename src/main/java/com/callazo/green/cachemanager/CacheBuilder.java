package com.callazo.green.cachemanager;

/**
 * Creates a cache of information with the defined search attributes
 *
 * @param <K> the key attribute type
 * @param <V> the value attribute type
 */
public interface CacheBuilder<K extends Comparable, V> {

    /**
     * Builds the cache based on the search criteria
     *
     * @return the resulting cache representation
     */
    public Cache<K, V> build();

    /**
     * Builds the cache based on the search criteria specified on the searchable.
     *
     * @param searchable the attribute list searching information
     * @return the resulting cache representation
     */
    public Cache<K, V> build(Searchable searchable);

    /**
     * Adds a listener to the cache being built.
     *
     * @param listener the listener to add
     * @return the cache builder to chain methods
     */
    public CacheBuilder<K, V> registerCacheEntryListener(CacheEntryListener<K, V> listener);

    /**
     * Gets the name of the built cache
     *
     * @return the name of the cache
     */
    public String getName();

    /**
     * Gets the resulting cache from the built cache attributes.
     *
     * @return the built cache reference
     */
    public Cache<K, V> getCache();
}
