package com.callazo.green.serviceframework;

import com.callazo.green.common.ConditionWaiter;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Worker pool of a service. The dispatcher takes a slot (waitForRequestSlotAndAcquire) before it
 * hands a request over, so no more requests are handed over than there are workers; a slot is
 * given back when its request has run, or by the dispatcher when it had nothing to run.
 */
public class ServiceExecutor extends ThreadPoolExecutor
{
    private final int workerPoolSize;
    /** Counts the taken worker slots; waits at workerPoolSize. */
    private final ConditionWaiter.ResourceTopLatch thresholdWaiter;
    private final AtomicLong submitted = new AtomicLong();
    private final AtomicLong completed = new AtomicLong();

    /**
     * @param serviceName names the worker threads
     * @param workerPoolSize number of workers and of slots
     * @param maxThreshold bound of the hand-over queue, 0 or less for none
     */
    public ServiceExecutor(String serviceName, int workerPoolSize, int maxThreshold)
    {
        // Core and maximum size are equal, so the pool stays at workerPoolSize threads. With
        // maxThreshold > 0, a full queue makes execute throw RejectedExecutionException.
        super(workerPoolSize, workerPoolSize, 60L, TimeUnit.SECONDS,
              maxThreshold > 0 ? new LinkedBlockingQueue<Runnable>(maxThreshold) : new LinkedBlockingQueue<Runnable>(),
              new WorkerThreadFactory(serviceName));
        this.workerPoolSize = workerPoolSize;
        thresholdWaiter = new ConditionWaiter.ResourceTopLatch(workerPoolSize);
    }

    private static class WorkerThreadFactory implements ThreadFactory
    {
        private final String prefix;
        private final AtomicInteger count = new AtomicInteger();

        WorkerThreadFactory(String serviceName)
        {
            prefix = serviceName + "-worker-";
        }

        public Thread newThread(Runnable r)
        {
            // Threads are named like "Name-worker-1", "Name-worker-2", in creation order.
            Thread t = new Thread(r, prefix + count.incrementAndGet());
            // Daemon workers do not keep the JVM from exiting.
            t.setDaemon(true);
            return t;
        }
    }

    /**
     * Blocks until a worker slot is free and takes it.
     */
    public void waitForRequestSlotAndAcquire() throws InterruptedException
    {
        thresholdWaiter.acquire();
    }

    /**
     * Gives a slot back.
     */
    public void freeRequestSlot()
    {
        try
        {
            thresholdWaiter.free();
        }
        catch (InterruptedException e)
        {
            // The interrupt is restored, since this method cannot throw it.
            Thread.currentThread().interrupt();
        }
    }

    public int getFreeRequestSlots()
    {
        // With 4 workers and 3 slots taken, this gives 1.
        return (int) (workerPoolSize - thresholdWaiter.getPredicateValue());
    }

    /** The waiter of the worker slots (its lock and counters are shown by diagnostics). */
    public ConditionWaiter.ResourceWaiter getThresholdWaiter()
    {
        return thresholdWaiter;
    }

    public void execute(Runnable command)
    {
        // Counted only after execute returns, so a rejected command is not counted; a fast task
        // may complete first, so completed can briefly read higher.
        super.execute(command);
        submitted.incrementAndGet();
    }

    protected void afterExecute(Runnable r, Throwable t)
    {
        super.afterExecute(r, t);
        completed.incrementAndGet();
        // Runs in the worker after every task, even one that threw, so each executed command gives
        // back exactly one slot. Commands that never run free nothing here.
        freeRequestSlot();
    }

    public long getSubmittedRequestsCount()
    {
        return submitted.get();
    }

    public long getCompletedRequestsCount()
    {
        return completed.get();
    }
}
