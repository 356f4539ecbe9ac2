/*
 * Defines a bounded store of pending service requests: callers add tasks up to a capacity limit,
 * cancel or inspect them, and pull the next task a SemaphoreRequestSelector allows to run.
 */
package com.callazo.green.serviceframework;

import com.callazo.green.common.service.CJServiceRequest;

public interface ServiceRequestQueue {

    boolean hasCapacity();

    int getCapacityLimit();

    ServiceWorkerFutureTask addRequest(ServiceWorkerFutureTask requestTask) throws ServiceQueueCapacityExceededException, ServiceRequestRejectedException;

    void cancelAll();

    void clear();

    boolean cancel(CJServiceRequest request);

    boolean contains(CJServiceRequest request);

    int size();

    CJServiceRequest[] getQueueDump(int size);

    ServiceWorkerFutureTask findNextExecutableRequest(SemaphoreRequestSelector semaphore);

    Object atomicCull(Object object);

}
