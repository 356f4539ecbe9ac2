package com.callazo.green.cachemanager;

import java.util.Collection;

/**
 * Gives access to the cache managers registered in the application context.
 */
public interface CachingManager {

    /**
     * Gets the cache manager registered in the application context
     *
     * @param managedName the beans name as registered in the context
     * @return the cache manager pointed to by bean name
     */
    CacheManager getCacheManager(String managedName);

    /**
     * Gets all available cache managers registered in the application context
     *
     * @return the collection of cache managers
     */
    Collection<CacheManager> getCacheMangers();

    /**
     * Closes the cache and removes them from the internal system
     *
     * @param managedName the name of the managed cache
     */
    void close(String managedName);
}
