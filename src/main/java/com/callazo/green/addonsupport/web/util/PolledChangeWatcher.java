package com.callazo.green.addonsupport.web.util;

/**
 * A change watcher that is polled for changes of resources.
 */
public interface PolledChangeWatcher extends AutoCloseable
{
    /**
     * Check if the resource has changed since last calling this method.
     *
     * @return true if changed since last calling this method
     */
    boolean hasChanged();
}
