package com.callazo.green.core.data;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Lets threads wait until a condition on the database holds: the condition is tested again each
 * time a data session commits changes (see CoreDataSession.getChangeDbidSignal).
 */
public class ChangedDbidSignal implements SessionChangeListener
{
    private boolean closed;

    @Override
    public synchronized void changedDbids(List<DirtyData> dirtyDbids)
    {
        // Wakes every waiter to test its condition again; the list itself is not read.
        notifyAll();
    }

    /**
     * Waits until the condition holds or the signal is closed.
     */
    public synchronized void waitForSignal(BooleanSupplier condition) throws InterruptedException
    {
        // Tests again after each wake-up, since a commit need not make this caller's condition
        // true.
        while (!condition.getAsBoolean() && !closed)
            wait();
    }

    /**
     * Waits until the condition holds, the time runs out or the signal is closed.
     *
     * @return true when the condition holds
     */
    public synchronized boolean waitForSignal(BooleanSupplier condition, long timeout, TimeUnit unit) throws InterruptedException
    {
        long deadline = System.nanoTime() + unit.toNanos(timeout);
        while (!condition.getAsBoolean())
        {
            long left = deadline - System.nanoTime();
            // After close or timeout the condition gets one last test, so a late commit still
            // counts.
            if (closed || left <= 0)
                return condition.getAsBoolean();
            // Waits only for the time left and releases the lock meanwhile, so commits and close
            // can get in.
            TimeUnit.NANOSECONDS.timedWait(this, left);
        }
        return true;
    }

    /**
     * Releases every waiting thread; waits return without waiting from now on.
     */
    public synchronized void close()
    {
        closed = true;
        notifyAll();
    }
}
