package com.callazo.green.core.database;

import com.callazo.green.common.CJException;

/**
 * Raised when the JDBC driver for a connect string cannot be found or loaded.
 */
public class DriverNotLoadedException extends CJException
{
    /**
     * Extends CJException, not DatabaseException, so handlers for DatabaseException do not catch
     * it.
     */
    public DriverNotLoadedException(final String msg)
    {
        super(msg);
    }

    public DriverNotLoadedException(final String msg, final Throwable cause)
    {
        super(msg, cause);
    }
}
