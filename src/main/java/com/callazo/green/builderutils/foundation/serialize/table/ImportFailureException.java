package com.callazo.green.builderutils.foundation.serialize.table;

/**
 * Thrown when delimited table data cannot be imported.
 */
public class ImportFailureException extends Exception
{
    public ImportFailureException(String message)
    {
        super(message);
    }

    /**
     * Keeps the underlying failure for the stack trace.
     */
    public ImportFailureException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
