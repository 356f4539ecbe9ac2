package com.callazo.green.addonsupport.access.location.impl.aspect.resolver;

import com.callazo.green.addonsupport.access.Aspect;
import com.callazo.green.addonsupport.access.AspectFuture;
import com.callazo.green.addonsupport.access.impl.DeferredAspectManagerImpl;

import org.jetbrains.annotations.NotNull;

/**
 * Turns an aspect into a future, so resolution can finish later through the deferred aspect
 * manager.
 */
public interface AspectResolver<A extends Aspect> {

    /**
     * Resolves an Aspect.
     *
     * @param deferredAspectManager The manager
     * @param aspect The Aspect to resolve
     * @return The future holding the resolved Aspect
     */
    AspectFuture<A> resolve(DeferredAspectManagerImpl deferredAspectManager, @NotNull final A aspect);
}
