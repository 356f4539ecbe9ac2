/*
 * Keeps one CacheManager per name, creating it on first request and returning the same one
 * afterwards until close removes it; a later request for a closed name gets a new, empty manager.
 */
package com.callazo.green.cachemanager;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

@Configuration
public class CachingManagerImpl implements CachingManager
{
    private Map<String, CacheManager> cacheManagerMap = new ConcurrentHashMap<String, CacheManager>();

    @Bean
    @Scope("prototype")
    public CacheManager getCacheManager(String name)
    {
        // Managers are created on first request by name and reused afterwards; creation is
        // synchronized on the map.
        synchronized (cacheManagerMap)
        {
            // Lookup and insert share the lock so two callers asking for the same new name cannot
            // create two managers.
            CacheManager cm = cacheManagerMap.get(name);
            if (cm == null)
            {
                cm = new CacheManagerImpl(name);
                cacheManagerMap.put(name, cm);
            }
            return cm;
        }
    }

    @Bean
    @Scope("prototype")
    public Collection<CacheManager> getCacheMangers()
    {
        // Live view of the map, so later creations and closes show through.
        return cacheManagerMap.values();
    }

    @Bean
    @Scope("prototype")
    public void close(String name)
    {
        cacheManagerMap.remove(name);
    }
}
