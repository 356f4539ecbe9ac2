/*
 * Combines a list of void read results into one result that finishes once every member has
 * finished. The constructor copies the list, so later changes to the caller's list have no effect.
 * Each callback registration keeps its own countdown and fires when that countdown reaches zero.
 * The blocking get methods wait on members in list order and throw the first failure, with the
 * other failures attached as suppressed exceptions.
 */
package com.callazo.green.addonsupport.bacnet.impl.result;

import com.callazo.green.addonsupport.bacnet.BACnetException;
import com.callazo.green.addonsupport.bacnet.ReadResult;
import com.callazo.green.addonsupport.bacnet.ReadResultHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;

public class AggregatingVoidReadResult implements ReadResult<Void>
{
    private final List<ReadResult<Void>> results = new ArrayList<>();

    public AggregatingVoidReadResult(List<ReadResult<Void>> results)
    {
        this.results.addAll(results);
    }

    /**
     * Reports done only when every member is done, so an empty list gives true.
     */
    public boolean isDone()
    {
        for (ReadResult<Void> result : results)
            if (!result.isDone())
                return false;
        return true;
    }

    public void whenDone(final ReadResultHandler<Void> readResultHandler)
    {
        // With an empty list there is nothing to wait for, so the handler is called at once,
        // matching isDone, which reports true.
        final AtomicInteger awaitingCompletion = new AtomicInteger(results.size());
        if (results.isEmpty())
            readResultHandler.handleDone(this);
        for (ReadResult<Void> result : results)
        {
            result.whenDone(readResult -> {
                // Only the callback that takes the counter to zero fires the handler. With three
                // members, it fires on the thread that delivered the third completion.
                if (awaitingCompletion.decrementAndGet() == 0)
                    readResultHandler.handleDone(this);
            });
        }
    }

    @Override
    public void whenComplete(final BiConsumer<? super Void, ? super Throwable> biConsumer)
    {
        final AtomicInteger awaitingCompletion = new AtomicInteger(results.size());
        // Holds the first failure seen and gathers later ones as suppressed, so the consumer gets
        // one Throwable covering every failed member, or null if none failed.
        final AtomicReference<Throwable> throwableRef = new AtomicReference<>();
        if (results.isEmpty())
            biConsumer.accept(null, null);
        for (ReadResult<Void> result : results)
        {
            result.whenComplete((aVoid, throwable) -> {
                if (throwable != null)
                {
                    if (!throwableRef.compareAndSet(null, throwable))
                    {
                        throwableRef.get().addSuppressed(throwable);
                    }
                }
                if (awaitingCompletion.decrementAndGet() == 0)
                {
                    biConsumer.accept(null, throwableRef.get());
                }
            });
        }
    }

    public Void get() throws InterruptedException, BACnetException
    {
        BACnetException exception = null;

        // A BACnetException from one member does not stop the waits on the rest, so this returns
        // only after all members have finished.
        for (ReadResult<Void> result : results)
        {
            try
            {
                result.get();
            }
            catch (BACnetException e)
            {
                if (exception == null)
                    exception = e;
                else
                    exception.addSuppressed(e);
            }
        }

        if (exception != null)
            throw exception;
        else
            return null;
    }

    public Void get(long l, TimeUnit timeUnit) throws InterruptedException, BACnetException, TimeoutException
    {
        // One deadline covers the whole list rather than each member. With a 10 second timeout and
        // a first member that takes 7 seconds, the later members share the remaining 3 seconds.
        final long waitUntil = System.nanoTime() + timeUnit.toNanos(l);
        BACnetException exception = null;

        for (ReadResult<Void> result : results)
        {
            try
            {
                // A TimeoutException or InterruptedException is not caught here, so it leaves at
                // once and any BACnetExceptions gathered so far are not thrown.
                checkForException(result, waitUntil);
            }
            catch (BACnetException e)
            {
                if (exception == null)
                    exception = e;
                else
                    exception.addSuppressed(e);
            }
        }

        if (exception != null)
            throw exception;
        else
            return null;
    }

    private void checkForException(ReadResult<Void> result, long waitUntil) throws TimeoutException, BACnetException, InterruptedException
    {
        // A member that is already done is read with no timeout, so it still reports its outcome
        // after the deadline has passed.
        if (result.isDone())
            result.get();
        else
        {
            long waitRemaining = waitUntil - System.nanoTime();
            if (waitRemaining <= 0)
                throw new TimeoutException();
            result.get(waitRemaining, TimeUnit.NANOSECONDS);
        }
    }
}
