package com.callazo.green.core.data;

/**
 * Raised when node data cannot be serialized to or from the database blob.
 */
public class SerializationException extends CoreDatabaseException
{
    public SerializationException(final String msg)
    {
        super(msg);
    }

    public SerializationException(final String msg, final Throwable cause)
    {
        super(msg, cause);
    }
}
