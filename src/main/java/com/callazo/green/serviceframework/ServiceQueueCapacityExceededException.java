package com.callazo.green.serviceframework;

/**
 * A service request was refused because the service's request queue is full.
 */
public class ServiceQueueCapacityExceededException extends ServiceRequestRejectedException
{
    /**
     * This is a rejection, so handlers of ServiceRequestRejectedException also receive a full
     * queue.
     */
    public ServiceQueueCapacityExceededException(String message)
    {
        super(message);
    }
}
