/*
 * Keeps pending ServiceWorkerFutureTask objects, each wrapped in a FIFOEntry, inside a
 * ConcurrentSkipListSet, so every walk over the queue follows FIFOEntry's ordering. addRequest
 * checks the current size against sizeLimit before inserting. findNextExecutableRequest scans in
 * that order and removes and returns the first task whose request the semaphore lets run. cancel
 * and contains match tasks by the equals of their CJServiceRequest, not by set ordering.
 */
package com.callazo.green.serviceframework;

import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.common.service.FIFOEntry;

import java.util.Collection;
import java.util.Iterator;
import java.util.NavigableSet;
import java.util.concurrent.ConcurrentSkipListSet;

public class ServiceRequestQueueImpl implements ServiceRequestQueue {
    /**
     * Starts at Integer.MAX_VALUE, but the constructor always replaces it with the caller's limit.
     */
    int sizeLimit = Integer.MAX_VALUE;

    protected final NavigableSet<FIFOEntry<ServiceWorkerFutureTask>> priorityQueue;

    public ServiceRequestQueueImpl(int sizeLimit) {
        this.sizeLimit=sizeLimit;
        priorityQueue = new ConcurrentSkipListSet<FIFOEntry<ServiceWorkerFutureTask>>();
    }

    public boolean hasCapacity() {
        // With a limit of 3 and 3 queued entries this returns false, so the next addRequest
        // throws.
        return (priorityQueue.size() < sizeLimit);
    }

    public int getCapacityLimit() {
        return sizeLimit;
    }

    public ServiceWorkerFutureTask addRequest(ServiceWorkerFutureTask requestTask) throws ServiceQueueCapacityExceededException, ServiceRequestRejectedException {
        // Only ServiceQueueCapacityExceededException is thrown here; the declared
        // ServiceRequestRejectedException never comes from this method.
        if (hasCapacity()) {
            FIFOEntry<ServiceWorkerFutureTask> entry = new FIFOEntry<ServiceWorkerFutureTask>(requestTask);
            priorityQueue.add(entry);

            // Hands back the same task that was passed in, unwrapped from its FIFOEntry.
            return entry.getEntry();    // return our futureRequest to be submitted
        }
        else {
            throw new ServiceQueueCapacityExceededException("No space left on the service queue.");
        }
    }

    /**
     * Drops every entry without cancelling their futures, which has the same effect as clear.
     */
    public void cancelAll() {
        priorityQueue.clear();
    }

    public void clear() {
        priorityQueue.clear();
    }

    /**
     * Linear scan that removes only the first entry whose request equals the argument; the set's
     * iterator supports remove.
     */
    public boolean cancel(CJServiceRequest request) {
        Iterator<FIFOEntry<ServiceWorkerFutureTask>> it = priorityQueue.iterator();
        while(it.hasNext()) {
            FIFOEntry<ServiceWorkerFutureTask> fifoRequest = it.next();
            if (fifoRequest.getEntry().getRequest().equals(request)) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    public boolean contains(CJServiceRequest request) {
        // The temporary entry just wraps the argument; the match is a linear scan on request
        // equals.
        FIFOEntry<ServiceWorkerFutureTask> entry = new FIFOEntry<ServiceWorkerFutureTask>(new ServiceWorkerFutureTask(request, ""), -1);
        for (FIFOEntry<ServiceWorkerFutureTask> nextEntry : priorityQueue) {
            if (entry.getEntry().getRequest().equals(nextEntry.getEntry().getRequest())) {
                return true;
            }
        }

        return false;
    }

    public int size() {
        return priorityQueue.size();
    }

    public CJServiceRequest[] getQueueDump(int size) {
        int priorityQSize = priorityQueue.size();

        // Caps the dump at 5000 when the queue holds at least 500000 entries and no positive size
        // was given; below that threshold, size must not be negative.
        if (priorityQSize >= 500000 && size <= 0) {
            size = 5000;
        }

        // If fewer entries are queued than size, the trailing slots stay null: size 5 with 3
        // queued leaves the last 2 null.
        CJServiceRequest[] copy = new CJServiceRequest[size];
        int i = 0;
        for (FIFOEntry<ServiceWorkerFutureTask> aPriorityQueue : priorityQueue) {
            if (i >= size) {
                break;
            }
            copy[i++] = aPriorityQueue.getEntry().getRequest();
        }
        return copy;
    }

    /**
     * Run through the list and return the next request that should be executed based on the semaphore passed in.
     * A request whose check throws is removed from the list.
     */
    public ServiceWorkerFutureTask findNextExecutableRequest(SemaphoreRequestSelector semaphore) {
        Iterator<FIFOEntry<ServiceWorkerFutureTask>> iterator = priorityQueue.iterator();
        while (iterator.hasNext()) {
            FIFOEntry<ServiceWorkerFutureTask> fifoEntry = iterator.next();

            if (fifoEntry != null) {
                CJServiceRequest req = fifoEntry.getEntry().getRequest();
                // Stamps the request with its entry's sequence number, narrowed to int.
                req.setRequestNumber((int) fifoEntry.getSeqNum());
                // A request is taken when it needs no permit, or when it needs one and the
                // semaphore accepts it; isValidRequest is only called in the second case.
                try {
                    // If this request requires some type of permit, make sure that the permit can be aquired
                    if (!semaphore.isPermitRequired(req) || semaphore.isValidRequest(req)) {
                        // Remove this request from the list
                        iterator.remove();
                        return fifoEntry.getEntry();
                    }
                } catch (RuntimeException t) {
                    // Remove this request from the list
                    iterator.remove();
                    // The failing request was removed first, so later scans don't hit the same
                    // exception again.
                    throw t;
                }
                // The request is not executable at this time, so just continue walking through the list.
            }
        }
        // Reached when the queue is empty or no queued request may run yet.
        return null;
    }

    /**
     * Ignores its argument and always returns null.
     */
    public Object atomicCull(Object object) {
        return null;
    }

    /**
     * Gives subclasses the live set, so changes through it change the queue.
     */
    protected Collection<FIFOEntry<ServiceWorkerFutureTask>> getBackingStore() {
        return priorityQueue;
    }
}
