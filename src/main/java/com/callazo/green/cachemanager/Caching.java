/*
 * Lazily shares one process-wide Caching object that forwards each call to the CachingManager bean
 * named cachingManager, fetched from the application context on first use and then reused.
 */
package com.callazo.green.cachemanager;

import com.callazo.green.modulesupport.context.ApplicationContextFactory;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicReference;

public class Caching implements CachingManager {
    private static AtomicReference<Caching> singletonRef = new AtomicReference<Caching>();
    private static AtomicReference<CachingManager> delegateRef = new AtomicReference<CachingManager>();

    /**
     * Racing threads may each fetch the bean, but compareAndSet stores only the first, and every
     * caller returns that stored one.
     */
    private static CachingManager ensureDelegate() {
        final CachingManager delegate = delegateRef.get();
        if (delegate != null) {
            return delegate;
        }
        delegateRef.compareAndSet(null, ApplicationContextFactory.getBean(CachingManager.class, "cachingManager"));
        return delegateRef.get();
    }

    /**
     * Racing callers may build extra instances, yet all return the single one compareAndSet kept.
     */
    public static Caching only() {
        final Caching ref = singletonRef.get();
        if (ref != null) {
            return ref;
        }
        singletonRef.compareAndSet(null, new Caching());
        return singletonRef.get();
    }

    private Caching() {
    }

    @Override
    public CacheManager getCacheManager(String managedName) {
        return ensureDelegate().getCacheManager(managedName);
    }

    @Override
    public Collection<CacheManager> getCacheMangers() {
        return ensureDelegate().getCacheMangers();
    }

    @Override
    public void close(String managedName) {
        ensureDelegate().close(managedName);
    }
}
