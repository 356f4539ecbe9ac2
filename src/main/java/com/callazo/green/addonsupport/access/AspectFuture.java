package com.callazo.green.addonsupport.access;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import org.jetbrains.annotations.NotNull;

/**
 * An aspect that is being resolved in the background (see {@link DeferredAspectManager}); gives
 * the aspect once it is resolved.
 */
public interface AspectFuture<T extends Aspect> {
    /**
     * @return true once the aspect is resolved
     */
    boolean isDone();

    /**
     * Waits until the aspect is resolved.
     *
     * @return the resolved aspect
     * @throws InterruptedException if the wait is interrupted
     * @throws ExecutionException   if resolving failed
     */
    @NotNull
    T get() throws InterruptedException, ExecutionException;

    /**
     * Waits at most the given time until the aspect is resolved.
     *
     * @param timeout how long to wait
     * @param unit    the unit of the timeout
     * @return the resolved aspect
     * @throws InterruptedException if the wait is interrupted
     * @throws ExecutionException   if resolving failed
     * @throws TimeoutException     if the time ran out first
     */
    @NotNull
    T get(long timeout, @NotNull TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException;
}
