/*
 * Table exception for a signature whose version is invalid, optionally wrapping the underlying
 * cause.
 */
package com.callazo.green.datatable.engine;

public class InvalidSignatureVersionTableException extends TableException
{
    public InvalidSignatureVersionTableException(String message)
    {
        super(message);
    }

    public InvalidSignatureVersionTableException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
