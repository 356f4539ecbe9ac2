package com.callazo.green.core.data;

import com.callazo.green.common.CJException;

/**
 * Checked exception raised when the core database cannot be opened, read or written.
 */
public class CoreDatabaseException extends CJException
{
    public CoreDatabaseException(final String msg)
    {
        super(msg);
    }

    public CoreDatabaseException(final String msg, final Throwable cause)
    {
        super(msg, cause);
    }

    public CoreDatabaseException(final Throwable cause)
    {
        super(cause);
    }

    /**
     * Carries an error number as well as the message, and hands both to CJException.
     */
    public CoreDatabaseException(final int errorNumber, final String msg)
    {
        super(errorNumber, msg);
    }
}
