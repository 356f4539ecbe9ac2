package com.callazo.green.core.email;

import com.callazo.green.common.CJException;

/**
 * The email service failed: configuration, message creation, authentication or sending.
 */
public class EmailServiceException extends CJException
{
    public EmailServiceException(String message)
    {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause, next to the message.
     */
    public EmailServiceException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
