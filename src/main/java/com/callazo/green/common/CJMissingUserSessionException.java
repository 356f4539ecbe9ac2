package com.callazo.green.common;

/**
 * Thrown when a request carries no user session although it needs one.
 */
public class CJMissingUserSessionException extends CJInvalidSessionException
{
    /**
     * A CJInvalidSessionException, so handlers of invalid sessions catch it too.
     */
    public CJMissingUserSessionException(String message)
    {
        super(message);
    }
}
