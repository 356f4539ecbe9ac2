/*
 * Resolves an aspect off the calling thread. Each resolve call packages the threaded resolver, the
 * aspect and the stored user data into a ThreadedResolveSupplier and hands it to a
 * CompletableFutureAbstraction. It then returns a DeferredThreadedFuture over the resulting
 * CompletableFuture. The resolver and user data are fixed at construction and shared by every
 * resolve call on this instance.
 */
package com.callazo.green.addonsupport.access.location.impl.virtual.aspect.resolver.threaded;

import com.callazo.green.addonsupport.access.Aspect;
import com.callazo.green.addonsupport.access.AspectFuture;
import com.callazo.green.addonsupport.access.aspect.provider.resolver.ThreadedAspectResolver;
import com.callazo.green.addonsupport.access.impl.DeferredAspectManagerImpl;
import com.callazo.green.addonsupport.access.location.impl.virtual.aspect.resolver.AspectResolverAdapter;
import com.callazo.green.addonsupport.access.location.impl.virtual.aspect.resolver.future.CompletableFutureAbstraction;
import com.callazo.green.addonsupport.access.location.impl.virtual.aspect.resolver.future.DeferredThreadedFuture;

import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.jetbrains.annotations.NotNull;

public class ThreadedInternalAspectResolver<A extends Aspect, UserDataType> extends AspectResolverAdapter<A> {
    private ThreadedAspectResolver<UserDataType> threadedAspectResolver;
    private UserDataType userData;
    private CompletableFutureAbstraction completableFutureAbstraction;

    public ThreadedInternalAspectResolver(ThreadedAspectResolver<UserDataType> threadedAspectResolver, UserDataType userData) {
        // Uses a new default CompletableFutureAbstraction, while the three-argument constructor
        // accepts another one.
        this(threadedAspectResolver, userData, new CompletableFutureAbstraction());
    }

    public ThreadedInternalAspectResolver(ThreadedAspectResolver<UserDataType> threadedAspectResolver, UserDataType userData, CompletableFutureAbstraction completableFutureAbstraction) {
        this.threadedAspectResolver = threadedAspectResolver;
        this.userData = userData;
        this.completableFutureAbstraction = completableFutureAbstraction;
    }

    /**
     * Resolve the aspect by wrapping threadedAspectResolver.resolveOnThread in a supplier and running it
     * asynchronously.
     *
     * @param mgr     where the aspect is requested from.
     * @param aspect, the aspect to resolve.
     * @return the future aspect result.
     */
    @Override
    public AspectFuture<A> resolve(DeferredAspectManagerImpl mgr, @NotNull final A aspect) {
        final ThreadedResolveSupplier<A, UserDataType> supplier = new ThreadedResolveSupplier<A, UserDataType>(threadedAspectResolver, aspect, userData);
        // The supplier is handed over at resolve time, not when the returned future is read, and
        // each call hands over a separate supplier.
        final CompletableFuture<A> completableFuture = completableFutureAbstraction.supplyAsync(supplier);
        // The returned future carries the resolver and user data as well as the CompletableFuture.
        return new DeferredThreadedFuture<>(threadedAspectResolver, completableFuture, userData);
    }

    /**
     * Equality is reflection-based and compares the resolver, the user data and the future
     * abstraction, so two instances over the same resolver but different abstractions are unequal.
     */
    @Override
    public boolean equals(final Object that) {
        return EqualsBuilder.reflectionEquals(this, that);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SIMPLE_STYLE);
    }
}
