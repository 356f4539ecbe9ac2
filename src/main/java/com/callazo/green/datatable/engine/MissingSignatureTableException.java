/*
 * Table exception for a table file without a signature, optionally wrapping the underlying cause.
 */
package com.callazo.green.datatable.engine;

public class MissingSignatureTableException extends TableException
{
    public MissingSignatureTableException(String message)
    {
        super(message);
    }

    public MissingSignatureTableException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
