package com.callazo.green.common;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 The ConditionWaiter is initialized with a default limit and a latch type.
 The two variable aspects of the waiter are:
 1) Top limit (0 is a valid top limit), and 2) The latch type so as to indicate
 how the waiter should behave.
 The latch type is :
 WaitAtTopLimit,
 WaitAtBottomLimit,
 WaitUntilBottomLimit
 <p/>
 WaitAtTopLimit
 This represents a counter which can be awaited while it is at the upper limit.
 acquire() usually means: predicate can be incremented by 1 if predicate is under the limit
 free() usually means: predicate can be decremented
 <p/>
 WaitAtBottomLimit
 This represents a counter which can be awaited while it is at the lower limit
 acquire()  predicate can be incremented,
 free() decrements predicate value if predicate is above zero
 <p/>
 WaitUntilBottomLimit
 This represents a counter which can be awaited until it is at the lower limit
 e.g. a top limit of 0 means that predicate can be 0, and its lower bound is
 therefore automatically set to this value.
 acquire()  predicate is always incremented by 1
 free() usually means: predicate can be decremented by 1.
 */
public class ConditionWaiter
{


    /**
     * Selects how shouldWait() reads the counter and whether acquireResource() caps it at
     * resourceLimit.
     */
    private enum LatchType
    {
        WaitAtTopLimit,
        WaitAtBottomLimit,
        WaitUntilBottomLimit
    }

    public interface ResourceWaiter
    {
        public void await() throws InterruptedException;

        public void acquire() throws InterruptedException;

        public void free() throws InterruptedException;

        public boolean await(final long timeToWaitMs) throws InterruptedException;

        public boolean shouldWait();

        public ReentrantReadWriteLock getLock();

        public long getPredicateValue();

        public long getAcquireCount();

        public long getFreeCount();
    }

    /**
     * Private, so instances come only from the three nested latch classes, which fix the limit and
     * latch type for their lifetime.
     */
    private ConditionWaiter(final long resourceLimit, final LatchType latchType)
    {
        this.resourceLimit = resourceLimit;
        this.latchType = latchType;
    }

    /**
     * The counter is only changed while the write lock is held; being atomic lets
     * getPredicateValue() read it without the lock.
     */
    private AtomicLong predicate = new AtomicLong(0);

    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * The condition belongs to the write lock, so every await and signal below must run with the
     * write lock held, which acquireWrite() provides.
     */
    private final Condition conditionVar = lock.writeLock().newCondition();
    private long resourceLimit = 0;
    private LatchType latchType = LatchType.WaitAtTopLimit;
    private AtomicLong acquireCount = new AtomicLong(0);
    private AtomicLong freeCount = new AtomicLong(0);

    /**
     * Decrements with no lower bound, so freeing more often than acquiring drives the counter
     * below zero.
     */
    private void freeResource()
    {
        try
        {
            acquireWrite();
            predicate.decrementAndGet();
            conditionVar.signalAll();
        }
        finally
        {
            freeWrite();
        }
    }

    /**
     * Acquires the resource, waiting without time limit if necessary, at currently set level of latchType.
     * If the required resource is a certain level, then the variable is only ever incremented if not at top level.
     *
     * @throws InterruptedException
     */
    private void waitForResourceAndAcquire() throws InterruptedException
    {
        // The wait and the increment run under one outer write-lock hold, so no other thread can
        // change the counter between the check and the update.
        try
        {
            acquireWrite();
            waitForResource();
            acquireResource();
        }
        finally
        {
            freeWrite();
        }
    }

    /**
     * Frees the resource, waiting without time limit if necessary, at currently set level of latchType.
     *
     * @throws InterruptedException
     */
    private void waitForResourceAndFree() throws InterruptedException
    {
        try
        {
            // The outer hold keeps the wait and the decrement atomic; the nested calls only raise
            // the reentrant hold count.
            acquireWrite();
            waitForResource();
            freeResource();
        }
        finally
        {
            freeWrite();
        }
    }

    /**
     * Waits without a time limit at currently set  level of latchType
     *
     * @throws InterruptedException
     */
    private void waitForResource() throws InterruptedException
    {
        try
        {
            acquireWrite();
            // A loop rather than a single check, because awaits can wake spuriously and signalAll
            // wakes every waiter while only some may proceed.
            while (shouldWait())
            {
                // Releases every hold count of the write lock while waiting and restores it on
                // wake-up, so waiting inside nested holds still lets other threads in.
                conditionVar.await();
            }
        }
        finally
        {
            freeWrite();
        }
    }

    /**
     * @param timeToWaitMs the length of time to wait in ms before giving up
     * @return true if the wait was satisfied, false if timed out
     * @throws InterruptedException if the waiting thread was interrupted
     */
    private boolean waitForResource(final long timeToWaitMs) throws InterruptedException
    {
        try
        {
            acquireWrite();
            // Example: 1500 ms becomes 1,500,000,000 ns; awaitNanos returns what is left, so
            // repeated wake-ups share one deadline.
            long nanosTimeout = TimeUnit.MILLISECONDS.toNanos(timeToWaitMs);
            while (shouldWait())
            {
                // A timeout of zero or less returns false at once when the condition is not met,
                // without waiting.
                if (nanosTimeout <= 0L)
                {
                    return false;
                }
                nanosTimeout = conditionVar.awaitNanos(nanosTimeout);
            }
            return true;
        }
        finally
        {
            freeWrite();
        }
    }


    /**
     * Increments the predicate according to the latch type and signals all waiters.
     */
    private void acquireResource()
    {
        try
        {
            acquireWrite();
            switch (latchType)
            {
                case WaitAtTopLimit:
                    // At the limit the call is a silent no-op and still signals; with a limit of 0
                    // the counter never rises.
                    if (predicate.get() < resourceLimit)
                    {
                        predicate.incrementAndGet();
                    }
                    break;
                case WaitAtBottomLimit:
                case WaitUntilBottomLimit:
                    predicate.incrementAndGet();
                    break;
                default:
                    break;
            }
            conditionVar.signalAll();
        }
        finally
        {
            freeWrite();
        }
    }

    /**
     * Returns true if predicate variable satisfies non-signaled condition.
     *
     * @return true if predicate variable satisfies non-signaled condition
     */
    private boolean shouldWait()
    {
        // Reads without taking the lock, so a call from outside the lock may see a value that is
        // already out of date.
        switch (latchType)
        {
            case WaitAtTopLimit:
                return (predicate.get() == resourceLimit);
            case WaitAtBottomLimit:
                return (predicate.get() == 0);
            case WaitUntilBottomLimit:
                return (predicate.get() > 0);
        }
        return false;
    }

    private ReentrantReadWriteLock getLock()
    {
        return lock;
    }

    private void acquireWrite()
    {
        getLock().writeLock().lock();
        // Counts only the outermost lock, so nested acquireWrite() calls inside one operation add
        // one to acquireCount, not several.
        if (getLock().getWriteHoldCount() == 1)
        {
            acquireCount.incrementAndGet();
        }
    }

    private void freeWrite()
    {
        // Checked before unlocking so only the outermost release is counted, matching
        // acquireCount.
        if (getLock().getWriteHoldCount() == 1)
        {
            freeCount.incrementAndGet();
        }
        getLock().writeLock().unlock();
    }

    public long getFreeCount()
    {
        return freeCount.get();
    }

    public long getAcquireCount()
    {
        return acquireCount.get();
    }

    public static class ResourceTopLatch implements ResourceWaiter
    {


        private final ConditionWaiter resourceWaiter;

        public ResourceTopLatch(final long resourceLimit)
        {
            resourceWaiter = new ConditionWaiter(resourceLimit, LatchType.WaitAtTopLimit);
        }

        /**
         * Identical to acquire(): awaiting this latch also takes a slot, so each await() needs a
         * matching free().
         */
        public void await() throws InterruptedException
        {
            resourceWaiter.waitForResourceAndAcquire();
        }

        public void acquire() throws InterruptedException
        {
            resourceWaiter.waitForResourceAndAcquire();
        }

        public void free() throws InterruptedException
        {
            resourceWaiter.freeResource();
        }

        /**
         * Unlike await(), the timed form only waits and never increments the counter.
         */
        public boolean await(final long timeToWaitMs) throws InterruptedException
        {
            return resourceWaiter.waitForResource(timeToWaitMs);
        }

        public boolean shouldWait()
        {
            return resourceWaiter.shouldWait();
        }


        public ReentrantReadWriteLock getLock()
        {
            return resourceWaiter.getLock();
        }

        public long getPredicateValue()
        {
            return resourceWaiter.predicate.get();
        }


        public long getAcquireCount()
        {
            return resourceWaiter.getAcquireCount();
        }

        public long getFreeCount()
        {
            return resourceWaiter.getFreeCount();
        }
    }

    public static class ResourceZeroLatch implements ResourceWaiter
    {


        private final ConditionWaiter resourceWaiter;

        public ResourceZeroLatch()
        {
            resourceWaiter = new ConditionWaiter(0, LatchType.WaitAtBottomLimit);
        }

        /**
         * Waits while the counter is 0, then decrements, so await() and free() both consume one
         * acquire().
         */
        public void await() throws InterruptedException
        {
            resourceWaiter.waitForResourceAndFree();
        }

        public void acquire() throws InterruptedException
        {
            resourceWaiter.acquireResource();
        }

        public void free() throws InterruptedException
        {
            resourceWaiter.waitForResourceAndFree();
        }

        public boolean await(final long timeToWaitMs) throws InterruptedException
        {
            return resourceWaiter.waitForResource(timeToWaitMs);
        }

        public boolean shouldWait()
        {
            return resourceWaiter.shouldWait();
        }


        public ReentrantReadWriteLock getLock()
        {
            return resourceWaiter.getLock();
        }

        public long getPredicateValue()
        {
            return resourceWaiter.predicate.get();
        }


        public long getAcquireCount()
        {
            return resourceWaiter.getAcquireCount();
        }

        public long getFreeCount()
        {
            return resourceWaiter.getFreeCount();
        }

    }


    public static class ResourceNonZeroLatch implements ResourceWaiter
    {


        private final ConditionWaiter resourceWaiter;

        public ResourceNonZeroLatch()
        {
            // The limit is unused for this type; shouldWait() compares against zero.
            resourceWaiter = new ConditionWaiter(0, LatchType.WaitUntilBottomLimit);
        }

        public void await() throws InterruptedException
        {
            // Blocks until every acquire() has been matched by a free().
            resourceWaiter.waitForResource();
        }

        public void acquire() throws InterruptedException
        {
            resourceWaiter.acquireResource();
        }

        public void free() throws InterruptedException
        {
            resourceWaiter.freeResource();
        }

        public boolean await(final long timeToWaitMs) throws InterruptedException
        {
            return resourceWaiter.waitForResource(timeToWaitMs);
        }

        public boolean shouldWait()
        {
            return resourceWaiter.shouldWait();
        }


        public ReentrantReadWriteLock getLock()
        {
            return resourceWaiter.getLock();
        }

        public long getPredicateValue()
        {
            return resourceWaiter.predicate.get();
        }


        public long getAcquireCount()
        {
            return resourceWaiter.getAcquireCount();
        }

        public long getFreeCount()
        {
            return resourceWaiter.getFreeCount();
        }

    }


    /**
     * Sleeps in an 'uninterruptible fashion' until the time has elapsed.
     *
     * @param timeToWaitMs the length of time to wait in ms
     */
    public static void sleepUniterruptiblyMs(final long timeToWaitMs)
    {
        // A private lock and condition that nothing else can signal, so the loop ends only when
        // the time has run out.
        final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
        final Condition conditionVar = lock.writeLock().newCondition();
        long nanosTimeout = TimeUnit.MILLISECONDS.toNanos(timeToWaitMs);
        try
        {
            lock.writeLock().lock();
            while (nanosTimeout > 0)
            {
                try
                {
                    // Interrupts are swallowed and the remaining time re-awaited; the thread's
                    // interrupt status is not restored.
                    nanosTimeout = conditionVar.awaitNanos(nanosTimeout);
                }
                catch (InterruptedException e)
                {
                }
            }
        }
        finally
        {
            lock.writeLock().unlock();
        }
    }
}
