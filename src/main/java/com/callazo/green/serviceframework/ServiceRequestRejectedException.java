package com.callazo.green.serviceframework;

import com.callazo.green.common.CJException;

/**
 * A service request could not be accepted, e.g. its task is still being processed.
 */
public class ServiceRequestRejectedException extends CJException
{
    public ServiceRequestRejectedException(String message)
    {
        super(message);
    }

    /**
     * Keeps the exception that caused the refusal.
     */
    public ServiceRequestRejectedException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
