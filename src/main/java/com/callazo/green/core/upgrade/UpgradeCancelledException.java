/*
 * Exception signalling a cancelled upgrade; the no-argument form uses the message Cancelled.
 */
package com.callazo.green.core.upgrade;

import com.callazo.green.common.CJRuntimeException;

public class UpgradeCancelledException extends CJRuntimeException
{
    public UpgradeCancelledException()
    {
        super("Cancelled");
    }

    public UpgradeCancelledException(String msg)
    {
        super(msg);
    }
}
