/*
 * Table exception for a signature that does not match, optionally wrapping the underlying cause.
 */
package com.callazo.green.datatable.engine;

public class InvalidSignatureTableException extends TableException
{
    public InvalidSignatureTableException(String message)
    {
        super(message);
    }

    public InvalidSignatureTableException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
