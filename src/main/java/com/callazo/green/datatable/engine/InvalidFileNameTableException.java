/*
 * Table exception for an invalid table reference file name, optionally wrapping the underlying
 * cause.
 */
package com.callazo.green.datatable.engine;

public class InvalidFileNameTableException extends TableException
{
    public InvalidFileNameTableException(String message)
    {
        super(message);
    }

    public InvalidFileNameTableException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
