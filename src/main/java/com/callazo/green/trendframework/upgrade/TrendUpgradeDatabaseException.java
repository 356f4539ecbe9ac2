/*
 * Unchecked exception that TrendUpgradeCallable records as Error.DATABASE; it carries a message
 * and an optional cause.
 */
package com.callazo.green.trendframework.upgrade;

import com.callazo.green.common.CJRuntimeException;

public class TrendUpgradeDatabaseException extends CJRuntimeException
{
    public TrendUpgradeDatabaseException(String msg)
    {
        super(msg);
    }
    public TrendUpgradeDatabaseException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
