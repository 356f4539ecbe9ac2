/*
 * Unchecked counterpart of UpgradeException, extending CJRuntimeException so callers need not
 * declare it; each constructor passes its message, its cause or both unchanged to the superclass.
 */
package com.callazo.green.core.upgrade;

import com.callazo.green.common.CJRuntimeException;

/**
 * Unchecked exception raised when an upgrade step fails.
 */
public class UpgradeFailedException extends CJRuntimeException
{
    public UpgradeFailedException(final String msg)
    {
        super(msg);
    }

    public UpgradeFailedException(final String msg, final Throwable cause)
    {
        super(msg, cause);
    }

    public UpgradeFailedException(final Throwable cause)
    {
        super(cause);
    }
}
