package com.callazo.green.common;

/**
 * Thrown when the HTTP session of a request is missing or no longer valid.
 */
public class CJInvalidHttpSessionException extends CJInvalidSessionException
{
    /**
     * Also a CJInvalidSessionException, so handlers of invalid sessions catch this too.
     */
    public CJInvalidHttpSessionException(String message)
    {
        super(message);
    }
}
