package com.callazo.green.addonsupport.access.location.impl.virtual.aspect.resolver.future;

import com.callazo.green.addonsupport.access.Aspect;
import com.callazo.green.addonsupport.access.aspect.impl.AspectBase;
import com.callazo.green.core.data.ChangedDbidSignal;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.jetbrains.annotations.NotNull;

/**
 * Future for an AspectBase whose values are deferred. It is done once the AspectBase reports its deferred values as
 * ready; the get methods wait on the ChangedDbidSignal until then.
 *
 * @param <T> the Aspect type
 */
public class DeferredAspectBaseFuture<T extends Aspect> extends AspectFutureInternal<T> {

    /**
     * Held as the generic type so the get methods can return it directly; isDone casts it to
     * AspectBase, so any other Aspect fails there with a ClassCastException.
     */
    private T aspectBase;

    private ChangedDbidSignal signal;

    /**
     * Both arguments are stored as given; the signal is the only thing the get methods ever block
     * on.
     */
    public DeferredAspectBaseFuture(T aspectBase, ChangedDbidSignal signal) {
        this.aspectBase = aspectBase;
        this.signal = signal;
    }

    @Override
    public boolean isDone() {
        // Asks the AspectBase whether all of its deferred values have been completed.
        return ((AspectBase)aspectBase).testDeferIsReady();
    }

    @Override
    @NotNull
    public T get() throws InterruptedException, ExecutionException {
        // Blocks until the signal reports that the aspect is ready.
        signal.waitForSignal(this::isDone);
        // Reached only after waitForSignal returns, which it does once isDone is true for this
        // aspect.
        return aspectBase;
    }

    @Override
    @NotNull
    public T get(long timeout, @NotNull TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        // A false result means the wait ran out before isDone became true, so no aspect is
        // returned.
        if(signal.waitForSignal(this::isDone,timeout,unit)){
            return aspectBase;
        }
        throw new TimeoutException("wait timed out");

    }
}
