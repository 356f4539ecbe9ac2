/*
 * Supplier that, when get is called, runs the add-on's resolveOnThread for the stored aspect and
 * user data on the calling thread and then returns that same aspect. This shape fits
 * CompletableFutureAbstraction.supplyAsync, which runs it on the common pool.
 */
package com.callazo.green.addonsupport.access.location.impl.virtual.aspect.resolver.threaded;

import com.callazo.green.addonsupport.access.Aspect;
import com.callazo.green.addonsupport.access.aspect.provider.resolver.ThreadedAspectResolver;
import java.util.function.Supplier;

/**
 * Runs resolveOnThread once on whatever thread executes it and then supplies the resolved aspect.
 */
public class ThreadedResolveSupplier<A extends Aspect, UserDataType> implements Supplier<A> {
    private final ThreadedAspectResolver<UserDataType> threadedAspectResolver;
    private final A aspect;
    private final UserDataType userData;

    public ThreadedResolveSupplier(ThreadedAspectResolver<UserDataType> threadedAspectResolver, A aspect, UserDataType userData) {
        this.threadedAspectResolver = threadedAspectResolver;
        this.aspect = aspect;
        this.userData = userData;
    }

    @Override
    public A get() {
        // Every get call runs the resolve again, and nothing prevents repeated calls.
        threadedAspectResolver.resolveOnThread(aspect, userData);
        // Returns the instance given to the constructor, not a new object.
        return aspect;
    }
}
