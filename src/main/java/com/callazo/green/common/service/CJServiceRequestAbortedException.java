package com.callazo.green.common.service;

/**
 * A request was dropped because its service is shutting down.
 */
public class CJServiceRequestAbortedException extends CJServiceException
{
    /**
     * Used when the service itself shuts down, unlike a cancellation of the request.
     */
    public CJServiceRequestAbortedException(String message)
    {
        super(message);
    }

    public CJServiceRequestAbortedException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
