/*
 * Field access failure raised when a file object cannot be found.
 */
package com.callazo.green.core.field;

public class FileObjectNotFoundException extends FieldAccessException
{
    public FileObjectNotFoundException(String msg)
    {
        super(msg);
    }


    public FileObjectNotFoundException(String msg, Throwable t)
    {
        super(msg, t);
    }
}
