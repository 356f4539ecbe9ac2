/*
 * Resolves every override path through DSTCache under the site's time zone first. It falls back to
 * evaluating the path on the device when the cache is off for that zone or holds no value.
 */
package com.callazo.green.core.gcp.overrides;

import com.callazo.green.common.DSTCache;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreSiteNode;

import org.jetbrains.annotations.Nullable;

public class DstInstanceOverrideValue extends PathedInstanceOverrideValue
{
    public DstInstanceOverrideValue(String path)
    {
        super(path);
    }

    @Nullable
    @Override
    public String getValueForPath(CoreNode device) throws CoreNotFoundException, CoreExpressionException
    {
        String valuePath = getPathToValue();
        String value = null;
        // Unlike the default override, the site's time zone is looked up for any path, so the
        // device's site must be a CoreSiteNode or the cast throws.
        String tz = ((CoreSiteNode) device.findMySite()).getTimeZone();
        if (DSTCache.useCache(tz))
        {
            value = DSTCache.getValue(tz, valuePath);
        }
        if (value == null)
        {
            value = super.getValueForPath(device);
        }
        return value;
    }
}
