package com.callazo.green.addonsupport.access.location.impl.virtual.aspect.resolver.future;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

/**
 * Starts asynchronous tasks through {@link CompletableFuture} on the common pool; a seam that
 * lets the threaded resolvers be given another way to run their tasks.
 */
public class CompletableFutureAbstraction {
    /**
     * @param supplier the task
     * @param <A>      the type of its result
     * @return the future of the task's result
     */
    public <A> CompletableFuture<A> supplyAsync(Supplier<A> supplier) {
        // Uses the default async executor, normally the common pool; blocking tasks there can
        // starve other work.
        return CompletableFuture.supplyAsync(supplier);
    }

    /**
     * @param runnable the task
     * @return the future of the task's completion
     */
    public CompletableFuture<Void> runAsync(Runnable runnable) {
        // Runs on the same default executor as supplyAsync.
        return CompletableFuture.runAsync(runnable);
    }
}
