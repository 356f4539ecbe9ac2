package com.callazo.green.core.repactions;

import com.callazo.green.common.CJException;

/**
 * Thrown when reporting-action records cannot be read from or written to the event database.
 */
public class CoreRARecordException extends CJException
{
    /**
     * Covers read, write, update and delete failures of the record tables.
     */
    public CoreRARecordException()
    {
        super();
    }

    public CoreRARecordException(String msg)
    {
        super(msg);
    }

    public CoreRARecordException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
