package com.callazo.green.serviceframework;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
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
    private final Semaphore requestSlots;
    private final AtomicLong submitted = new AtomicLong();
    private final AtomicLong completed = new AtomicLong();

    /**
     * @param serviceName names the worker threads
     * @param workerPoolSize number of workers and of slots
     * @param maxThreshold bound of the hand-over queue, 0 or less for none
     */
    public ServiceExecutor(String serviceName, int workerPoolSize, int maxThreshold)
    {
        super(workerPoolSize, workerPoolSize, 60L, TimeUnit.SECONDS,
              maxThreshold > 0 ? new LinkedBlockingQueue<Runnable>(maxThreshold) : new LinkedBlockingQueue<Runnable>(),
              new WorkerThreadFactory(serviceName));
        requestSlots = new Semaphore(workerPoolSize);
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
            Thread t = new Thread(r, prefix + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        }
    }

    /**
     * Blocks until a worker slot is free and takes it.
     */
    public void waitForRequestSlotAndAcquire() throws InterruptedException
    {
        requestSlots.acquire();
    }

    /**
     * Gives a slot back.
     */
    public void freeRequestSlot()
    {
        requestSlots.release();
    }

    public int getFreeRequestSlots()
    {
        return requestSlots.availablePermits();
    }

    public void execute(Runnable command)
    {
        super.execute(command);
        submitted.incrementAndGet();
    }

    protected void afterExecute(Runnable r, Throwable t)
    {
        super.afterExecute(r, t);
        completed.incrementAndGet();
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
