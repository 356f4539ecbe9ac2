/*
 * Reads an override value the same way as the base class. Paths for daylight saving, raw offset or
 * "uses daylight savings" are first looked up in DSTCache under the site's time zone, when the
 * cache is enabled for that zone.
 */
package com.callazo.green.core.gcp.overrides;

import com.callazo.green.common.DSTCache;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreSiteNode;

import org.jetbrains.annotations.Nullable;

public class DefaultInstanceOverrideValue extends PathedInstanceOverrideValue
{
    public DefaultInstanceOverrideValue(String path)
    {
        super(path);
    }

    @Nullable
    @Override
    public String getValueForPath(CoreNode device) throws CoreNotFoundException, CoreExpressionException
    {
        String valuePath = getPathToValue();
        String value = null;
        // Other paths skip the site and time zone lookup entirely, so they never touch DSTCache.
        if (valuePath.startsWith("$cfg/system/miscellaneous/ds")
                || valuePath.contains("rawoffset") || valuePath.contains("usesdaylightsavings"))
        {
            String tz = ((CoreSiteNode) device.findMySite()).getTimeZone();
            if (DSTCache.useCache(tz))
            {
                value = DSTCache.getValue(tz, valuePath);
            }
        }
        // A zone that is not cached, or a cache miss, falls back to evaluating the path on the
        // device.
        if (value == null)
        {
            value = super.getValueForPath(device);
        }
        return value;
    }
}
