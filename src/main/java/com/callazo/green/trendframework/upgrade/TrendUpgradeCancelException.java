/*
 * Checked exception that TrendUpgradeCallable maps to Error.CANCEL; it carries a message and an
 * optional cause.
 */
package com.callazo.green.trendframework.upgrade;

import com.callazo.green.common.CJException;

public class TrendUpgradeCancelException extends CJException
{
    public TrendUpgradeCancelException(String msg)
    {
        super(msg);
    }

    public TrendUpgradeCancelException(String msg, Throwable cause)
    {
       super(msg, cause);
    }
}
