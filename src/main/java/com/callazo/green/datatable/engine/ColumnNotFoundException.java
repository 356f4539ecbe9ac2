/*
 * Table exception thrown when no column matches the requested reference name.
 */
package com.callazo.green.datatable.engine;

public class ColumnNotFoundException extends TableException
{
    public ColumnNotFoundException(String message)
    {
        super(message);
    }
}
