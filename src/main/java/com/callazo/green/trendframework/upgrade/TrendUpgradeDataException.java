/*
 * Checked exception for trend upgrade data problems, built from a message and optionally a cause.
 */
package com.callazo.green.trendframework.upgrade;

import com.callazo.green.common.CJException;

public class TrendUpgradeDataException extends CJException
{
   public TrendUpgradeDataException(String msg)
    {
        super(msg);
    }

    public TrendUpgradeDataException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
