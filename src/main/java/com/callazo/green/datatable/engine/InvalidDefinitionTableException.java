/*
 * Table exception for an invalid table definition, optionally carrying the underlying cause for
 * diagnosis.
 */
package com.callazo.green.datatable.engine;

public class InvalidDefinitionTableException extends TableException
{
    public InvalidDefinitionTableException(String message)
    {
        super(message);
    }

    public InvalidDefinitionTableException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
