package com.callazo.green.addonsupport.access.location.impl.virtual.aspect.resolver.future;

import com.callazo.green.addonsupport.access.Aspect;
import com.callazo.green.addonsupport.access.AspectFuture;
import com.callazo.green.core.data.MillisecondCountdown;
import com.callazo.green.core.data.MillisecondCountdownFactory;

import java.util.Collection;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.jetbrains.annotations.NotNull;

/**
 * Defers an Aspect's return until the dependent futures are done.
 *
 * @param <T> the Aspect type
 */
public class DeferredDependentsFuture<T extends Aspect> extends AspectFutureInternal<T> {

    /**
     * Every dependency future is checked or waited on in iteration order; an empty collection
     * makes this future done immediately.
     */
    private Collection<AspectFuture<? extends Aspect>> depFutures;

    /**
     * The timed get uses one countdown from this factory, so a single deadline covers all
     * dependents rather than each getting the full timeout.
     */
    private MillisecondCountdownFactory millisecondCountdownFactory;
    private T aspect;

    /**
     * Creates the object.
     * @param aspect the Aspect constructed out of these dependents
     * @param depFutures the futures of the dependency Aspects.
     * @param millisecondCountdownFactory the factory that creates the MillisecondCountdown used by the timed get
     */
    public DeferredDependentsFuture(@NotNull T aspect, Collection<AspectFuture<? extends Aspect>> depFutures , MillisecondCountdownFactory millisecondCountdownFactory) {
        this.aspect = aspect;
        this.depFutures = depFutures;
        this.millisecondCountdownFactory = millisecondCountdownFactory;
    }

    /**
     * Creates the object that creates its own MillisecondCountdownFactory.
     * @param aspect the Aspect constructed out of these dependents
     * @param depFutures the futures of the dependency Aspects.
     */
    public DeferredDependentsFuture(T aspect, Collection<AspectFuture<? extends Aspect>> depFutures) {
        this(aspect,depFutures, new MillisecondCountdownFactory());
    }

    /**
     * Indicates whether the dependents Aspects are completed.
     * @return true if their futures are isDone() or false otherwise.
     */
    @Override
    public boolean isDone() {
        // Stops at the first dependent that is not done; true only when every dependent reports
        // done.
        for (AspectFuture<? extends Aspect> f : depFutures) {
            if (!f.isDone()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Performs a get on the dependent futures and returns the composite Aspect immediately after.
     * @return the composite Aspect built on the dependent Aspects
     */
    @Override
    @NotNull
    public T get() throws InterruptedException, ExecutionException {
        // Each get blocks in turn, and any ExecutionException or InterruptedException from a
        // dependent propagates unchanged before the aspect is returned.
        for(AspectFuture<? extends Aspect> f:depFutures){
            f.get();
        }
        return aspect;
    }

    /**
     * {@inheritDoc}. The timeout is applied across the get() of all dependent futures.
     */
    @Override
    @NotNull
    public T get(long time, @NotNull TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        // The budget shrinks as each dependent is waited on. Example: 1000 ms total and a first
        // dependent taking 700 ms leaves 300 ms for the rest.
        MillisecondCountdown countdown = millisecondCountdownFactory.create(time,unit);
        for(AspectFuture<? extends Aspect> f:depFutures){
            long waitMillis = countdown.getMillisRemaining();
            // Checked before each wait so that an already exhausted budget fails fast instead of
            // calling get with zero or a negative wait.
            if(waitMillis <= 0){
                throw new TimeoutException("dependentFutures not done");
            }
            f.get(waitMillis,TimeUnit.MILLISECONDS);
        }
        return aspect;
    }

    @Override
    public boolean equals(Object that) {
        // Reflection compares every field, including the dependency futures and the countdown
        // factory, not just the aspect.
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
