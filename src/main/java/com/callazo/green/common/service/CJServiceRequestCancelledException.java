/*
 * Exception for a request cancelled before it completed; both constructors hand the message and
 * optional cause to CJServiceException.
 */
package com.callazo.green.common.service;

/**
 * A request was cancelled before it completed.
 */
public class CJServiceRequestCancelledException extends CJServiceException
{
    public CJServiceRequestCancelledException(String message)
    {
        super(message);
    }

    public CJServiceRequestCancelledException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
