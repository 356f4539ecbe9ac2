/*
 * Checked exception that always carries the same fixed message about expiration found at startup.
 */
package com.callazo.green.trendframework.upgrade;

import com.callazo.green.common.CJException;

public class TrendUpgradeExpirationException extends CJException
{
   public TrendUpgradeExpirationException()
    {
        super("Trend Expiration previously detected on startup.");
    }
}
