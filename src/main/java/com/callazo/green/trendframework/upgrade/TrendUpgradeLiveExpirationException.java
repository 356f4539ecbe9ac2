/*
 * Checked exception that TrendUpgradeCallable records as Error.LIVE_EXPIRATION; it carries a
 * message and an optional cause.
 */
package com.callazo.green.trendframework.upgrade;

import com.callazo.green.common.CJException;

public class TrendUpgradeLiveExpirationException extends CJException
{
    public TrendUpgradeLiveExpirationException(String msg)
    {
        super(msg);
    }

    public TrendUpgradeLiveExpirationException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
