package com.callazo.green.common;

/**
 * Makes the {@link CrossLoaderRunnable}s of one service, registered with {@link CrossLoaderAccess}.
 */
public interface CrossLoaderRunnableFactory
{
    /**
     * Called on every request for a runnable of the service.
     */
    CrossLoaderRunnable createInstance();
}
