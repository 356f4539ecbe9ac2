/*
 * Table exception raised when no provider builds the requested component, optionally wrapping a
 * cause.
 */
package com.callazo.green.datatable.engine;

public class ProviderNotFoundTableException extends TableException
{
    public ProviderNotFoundTableException(String message)
    {
        super(message);
    }

    public ProviderNotFoundTableException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
