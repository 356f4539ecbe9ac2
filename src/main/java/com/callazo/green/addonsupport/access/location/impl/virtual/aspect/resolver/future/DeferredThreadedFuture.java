package com.callazo.green.addonsupport.access.location.impl.virtual.aspect.resolver.future;

import com.callazo.green.addonsupport.access.Aspect;
import com.callazo.green.addonsupport.access.aspect.provider.resolver.ThreadedAspectResolver;
import com.callazo.green.addonsupport.access.location.impl.virtual.aspect.resolver.threaded.ThreadedResolveRunnable;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Future for an Aspect that is resolved asynchronously by a ThreadedAspectResolver. The resolved Aspect is cached
 * after the first successful get, and refresh runs the resolver again asynchronously.
 *
 * @param <T> the Aspect type
 * @param <UserDataType> the type of the user data passed to the resolver
 */
public class DeferredThreadedFuture<T extends Aspect, UserDataType> extends AspectFutureInternal<T> {

    /**
     * The actual Future of the Aspect
     */
    private CompletableFuture<T> innerFuture;
    /**
     * Passed unchanged to the resolver on every refresh.
     */
    private UserDataType userData;
    /**
     * Only used by refresh to start the resolver run; held as a field so a different abstraction
     * can be supplied through the package-level constructor.
     */
    private CompletableFutureAbstraction completableFutureAbstraction;

    /**
     * Once non-null it takes priority over innerFuture, so later get calls return it without
     * touching the inner future.
     */
    private T aspect;

    private final ThreadedAspectResolver<UserDataType> resolver;
    /**
     * Tracks the last refresh run so that overlapping refreshes are not started.
     */
    private CompletableFuture refreshFuture;

    /**
     * Creates the future with the underlying future already configured.
     * @param resolver the dev's resolve implementation
     * @param future the future that does the actual background work and will return the Aspect
     * @param userData the user data passed to the resolver
     */
    public DeferredThreadedFuture(@NotNull ThreadedAspectResolver<UserDataType> resolver,
                                  @NotNull CompletableFuture<T> future, UserDataType userData) {
        // Starts with no known aspect, so the first get takes the result from the future.
        this(resolver,future,userData,new CompletableFutureAbstraction(),null);
    }

    /**
     * Creates the future with an explicit CompletableFutureAbstraction and an optional, already known aspect.
     * @param resolver {@link #DeferredThreadedFuture(ThreadedAspectResolver, CompletableFuture, Object)}
     * @param future {@link #DeferredThreadedFuture(ThreadedAspectResolver, CompletableFuture, Object)}
     * @param userData {@link #DeferredThreadedFuture(ThreadedAspectResolver, CompletableFuture, Object) }
     * @param completableFutureAbstraction the CompletableFutureAbstraction used to run the resolver asynchronously in
     *                                     {@link #refresh()}.
     * @param aspect if set, returned by the get methods; otherwise set from the outcome of innerFuture.get().
     */
    DeferredThreadedFuture(@NotNull ThreadedAspectResolver<UserDataType> resolver,
                                  @NotNull CompletableFuture<T> future,
                                  UserDataType userData,
                                  CompletableFutureAbstraction completableFutureAbstraction,
                                  @Nullable T aspect){
        this.resolver = resolver;
        this.innerFuture = future;
        this.userData = userData;
        this.completableFutureAbstraction = completableFutureAbstraction;
        // A non-null aspect means get returns it even if the future has not completed.
        this.aspect = aspect;
    }

    /**
     * Reports only the initial resolution; a refresh in progress does not affect this result.
     */
    @Override
    public boolean isDone() {
        // The isDone call is delegated to the underlying inner future.
        return innerFuture.isDone();
    }

    @Override
    @NotNull
    public T get() throws InterruptedException, ExecutionException {
        // Only the first successful call waits on the inner future; a failed or interrupted wait
        // leaves aspect null, so the next call waits again.
        if (aspect == null){
            aspect = innerFuture.get();
        }
        return aspect;
    }

    @Override
    @NotNull
    public T get(long timeout, @NotNull TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        // The timeout applies only while nothing is cached; once set, the aspect returns
        // immediately regardless of timeout.
        if (aspect == null) {
            aspect = innerFuture.get(timeout, unit);
        }
        return aspect;
    }

    /**
     * Runs the resolver again asynchronously for the resolved aspect. Does nothing if the aspect has not been
     * resolved yet or if a previous refresh is still running.
     */
    @Override
    public void refresh() {
        // Requires a resolved aspect, because the resolver runs against it. A new run starts only
        // when none has started or the previous one has finished.
        if ((aspect != null) && ((refreshFuture == null) || refreshFuture.isDone())) {
            refreshFuture = completableFutureAbstraction.runAsync(new ThreadedResolveRunnable<>(resolver, aspect, userData));
        }
    }

    /**
     * @return the future of the last refresh, or null if no refresh was started
     */
    CompletableFuture testOnlyGetRefreshFuture(){
        // Package-level so tests can inspect the refresh state.
        return refreshFuture;
    }

    /**
     * Lets tests preset a running or finished refresh to exercise the guard in refresh.
     */
    void testOnlySetRefreshFuture(CompletableFuture refreshFuture){
        this.refreshFuture = refreshFuture;
    }

    @Override
    public boolean equals(Object that) {
        // Reflection equality includes the resolver, the inner future, the cached aspect and the
        // refresh future, so the same object can compare differently after get or refresh.
        return EqualsBuilder.reflectionEquals(this,that);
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
