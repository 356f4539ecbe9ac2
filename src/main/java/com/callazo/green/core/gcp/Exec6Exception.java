package com.callazo.green.core.gcp;

import com.callazo.green.common.CJException;

/**
 * A field access for an Exec6 (CMnet) module cannot be made, e.g. its access specifier is invalid.
 */
public class Exec6Exception extends CJException
{
    public Exec6Exception(String message)
    {
        super(message);
    }

    /**
     * Carries a numeric error code; the base class takes the number before the message.
     */
    public Exec6Exception(String message, int errorNumber)
    {
        super(errorNumber, message);
    }

    public Exec6Exception(String message, Throwable cause)
    {
        super(message, cause);
    }
}
