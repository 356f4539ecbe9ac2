/*
 * Exception, extending CJRuntimeException rather than CJServiceException, signalling that a
 * service failed to start; it forwards message and cause.
 */
package com.callazo.green.common.service;

/**
 * A service failed to start.
 */
public class CJServiceStartupException extends com.callazo.green.common.CJRuntimeException
{
    public CJServiceStartupException(String message)
    {
        super(message);
    }

    public CJServiceStartupException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
