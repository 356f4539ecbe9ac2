package com.callazo.green.core.data;

import com.callazo.green.common.CJRuntimeException;

/**
 * Unchecked exception raised when node data cannot be serialized to or from the database blob.
 */
public class SerializationException extends CJRuntimeException
{
    /**
     * Unchecked, so a serialization failure can pass through callers that declare no exceptions.
     */
    public SerializationException(final String msg)
    {
        super(msg);
    }

    /**
     * Keeps the underlying failure as the cause so its stack trace is not lost.
     */
    public SerializationException(final String msg, final Throwable cause)
    {
        super(msg, cause);
    }
}
