/*
 * Checked exception for failed upgrades; its three constructors hand a message, a message with a
 * cause, or a cause alone straight to CJException.
 */
package com.callazo.green.core.upgrade;

import com.callazo.green.common.CJException;

/**
 * Raised when a system cannot be upgraded.
 */
public class UpgradeException extends CJException
{
    public UpgradeException(final String msg)
    {
        super(msg);
    }

    public UpgradeException(final String msg, final Throwable cause)
    {
        super(msg, cause);
    }

    public UpgradeException(final Throwable cause)
    {
        super(cause);
    }
}
