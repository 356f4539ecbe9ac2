package com.callazo.green.serviceframework;

import com.callazo.green.common.CJRuntimeException;

/**
 * A service was given components it cannot run with (no name, no processor, ...).
 */
public class ServiceInitializationFailedException extends CJRuntimeException
{
    /**
     * The message should say which component is missing or unusable.
     */
    public ServiceInitializationFailedException(String message)
    {
        super(message);
    }
}
