package com.callazo.green.addonsupport.access;

/**
 * This exception indicates that the write operation you just completed encountered errors
 * and was aborted without making any modifications to the system.
 */
public class WriteAbortedException extends Exception
{
    /**
     * There is only a message constructor, so no underlying cause can be attached.
     */
    public WriteAbortedException(String message)
    {
        super(message);
    }
}
