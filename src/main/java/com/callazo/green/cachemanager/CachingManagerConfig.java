/*
 * Spring configuration exposing a CachingManager bean that is created on first call and kept in a
 * field, so later calls on this object return the same instance.
 */
package com.callazo.green.cachemanager;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

@Configuration
public class CachingManagerConfig
{
    CachingManager cachingManager = null;

    @Bean
    @Scope("prototype")
    public CachingManager cachingManager()
    {
        if (cachingManager == null)
            cachingManager =  new CachingManagerImpl();
        return cachingManager;
    }
}
