package com.callazo.green.web;

import com.callazo.green.common.CJException;

/**
 * Checked exception for a location that is not valid, with an optional cause kept for chaining.
 */
public class InvalidLocationException extends CJException
{
    /**
     * Constructor that must be used to specify the reason the exception was thrown.
     *
     * @param reason the reason for the exception.
     */
    public InvalidLocationException(String reason)
    {
        super(reason);
    }

    /**
     * Constructor that takes in string for message and Throwable for the cause
     *
     * @param reason - the reason for exception
     * @param cause - the cause
     */
    public InvalidLocationException(String reason, Throwable cause)
    {
        super(reason,cause);
    }
}
