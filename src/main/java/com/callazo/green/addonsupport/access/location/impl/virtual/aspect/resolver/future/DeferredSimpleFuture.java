package com.callazo.green.addonsupport.access.location.impl.virtual.aspect.resolver.future;

import com.callazo.green.addonsupport.access.Aspect;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.jetbrains.annotations.NotNull;

/**
 * Future for an aspect that is already available. It is always done and returns the aspect without waiting.
 *
 * @param <T> the Aspect type
 */
public class DeferredSimpleFuture<T extends Aspect> extends AspectFutureInternal<T> {

    /**
     * Fixed at construction; nothing here replaces it.
     */
    private T aspect;

    public DeferredSimpleFuture(@NotNull T aspect) {
        this.aspect = aspect;
    }

    @Override
    public boolean isDone() {
        // Always done because the aspect already exists when this future is built.
        return true;
    }

    @Override
    @NotNull
    public T get() throws InterruptedException, ExecutionException {
        // Returns without blocking and never throws, despite the declared exceptions.
        return aspect;
    }

    @Override
    @NotNull
    public T get(long timeout, @NotNull TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        // The timeout is ignored since there is nothing to wait for.
        return aspect;
    }
}
