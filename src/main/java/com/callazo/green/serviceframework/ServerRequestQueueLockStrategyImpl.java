/*
 * Wraps another request queue so that reads (contains, size, dump) share the read lock of one
 * ReentrantReadWriteLock, while every other queue operation that is not a plain delegate takes its
 * write lock. It also acts as the signal mechanism. Under the write lock, addRequest inserts the
 * request, starts its timer, records the peak size and its time, and calls signalAndAcquire on a
 * latch. waitAndRelease blocks on that same latch.
 */
package com.callazo.green.serviceframework;

import com.callazo.green.common.ConditionWaiter;
import com.callazo.green.common.service.CJServiceRequest;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Wraps a {@link com.callazo.green.serviceframework.ServiceRequestQueue} implementation with a lock mechanism to
 * control concurrent access to the queue.
 *
 */
public class ServerRequestQueueLockStrategyImpl implements ServiceRequestQueue, SignalMechanism{

    private ServiceRequestQueue realQueue;

    /**
     * Exposed through getQueueLock, so callers can hold the same lock that guards these delegating
     * methods.
     */
    ReentrantReadWriteLock accessQueueLock = new ReentrantReadWriteLock();

    /**
     * The latch joins producers and waiters: addRequest and signalAndAcquire call acquire, and
     * waitAndRelease calls await.
     */
    ConditionWaiter.ResourceZeroLatch queueCountdownWaiter = new ConditionWaiter.ResourceZeroLatch();

    /**
     * Using AtomicInteger for thread safety of values.
     */
    private AtomicInteger maxQSize = new AtomicInteger(0);
    /**
     * Written only inside updateMaxQSize, which runs under the write lock.
     */
    private long timeOfMaxQSize = System.currentTimeMillis();

    public ServerRequestQueueLockStrategyImpl(ServiceRequestQueue realQueue) {
        this.realQueue = realQueue;
    }

    public boolean hasCapacity() {
        return realQueue.hasCapacity();
    }

    public int getCapacityLimit() {
        return realQueue.getCapacityLimit();
    }

    public ServiceWorkerFutureTask addRequest(ServiceWorkerFutureTask processor) throws ServiceQueueCapacityExceededException, ServiceRequestRejectedException {
        try {
            writeLock();
            ServiceWorkerFutureTask returnVal = realQueue.addRequest(processor);
            // This runs only after the wrapped queue accepted the request. If it throws a capacity
            // or rejection exception, there is no timer, peak update or signal, and finally still
            // drops the write lock.
            processor.getRequest().startTimer();

            // These steps run before the lock is released, so the size read includes this
            // insertion and the signal follows it.
            updateMaxQSize();
            signalAndAcquire();
            return returnVal;

        } finally {
            writeUnlock();
        }
    }

    private void updateMaxQSize() {
        // Because the test is >=, a tie refreshes the timestamp. With a peak of 5, reaching 5
        // again keeps the peak at 5 but moves timeOfMaxQSize to now.
        int size = realQueue.size();
        // Since updateMaxQSize() is called from addRequest which holds
        // accessQueueLock.writeLock, comparison and assignment is an atomic transaction

        if (size >= maxQSize.get()) {
            maxQSize.set(size);
            timeOfMaxQSize = System.currentTimeMillis();
        }
    }

    protected int getMaxQSize() {
        return maxQSize.get();
    }

    protected long getTimeOfMaxQSize() {
        return timeOfMaxQSize;
    }

    public void cancelAll() {
        try {
            writeLock();
            realQueue.cancelAll();
        } finally {
            writeUnlock();
        }
    }

    public void clear() {
        try {
            writeLock();
            realQueue.clear();
        } finally {
            writeUnlock();
        }
    }

    public boolean cancel(CJServiceRequest r) {
        try {
            writeLock();
            return realQueue.cancel(r);
        } finally {
            writeUnlock();
        }
    }

    public boolean contains(CJServiceRequest request) {
        try {
            readLock();
            return realQueue.contains(request);
        } finally {
            readUnlock();
        }
    }

    public int size() {
        try {
            readLock();
            return realQueue.size();
        } finally {
            readUnlock();
        }
    }


    public CJServiceRequest[] getQueueDump(int size) {
        try {
            readLock();
            return realQueue.getQueueDump(size);
        } finally {
            readUnlock();
        }
    }

    /**
     * Runs under the write lock, so selection never overlaps an add, cancel or read.
     */
    public ServiceWorkerFutureTask findNextExecutableRequest(SemaphoreRequestSelector semaphore){
        try {
            writeLock();
            return realQueue.findNextExecutableRequest(semaphore);
        }finally {
            writeUnlock();
        }
    }


    public Object atomicCull(Object object) {
        try {
            writeLock();
            return realQueue.atomicCull(object);
        }finally {
            writeUnlock();
        }
    }


    public ReentrantReadWriteLock getQueueLock() {
        return accessQueueLock;
    }

    public ConditionWaiter.ResourceWaiter getQueueEventWaiter() {
        return queueCountdownWaiter;
    }

    private void readLock() {
        accessQueueLock.readLock().lock();
    }

    private void writeLock() {
        accessQueueLock.writeLock().lock();
    }

    private void readUnlock() {
        accessQueueLock.readLock().unlock();
    }

    private void writeUnlock() {
        accessQueueLock.writeLock().unlock();
    }

    public void waitAndRelease() throws InterruptedException {
        queueCountdownWaiter.await();
    }

    public void signalAndAcquire() {
        try {
            // An interrupt during acquire is swallowed, so the method returns normally and
            // addRequest never fails because of it.
            queueCountdownWaiter.acquire();
        } catch (InterruptedException e) {
            // NOOP
        }
    }
}
