/*
 * Turns the date-order code read at the override path into a format name: "1" gives MDY, "2" gives
 * DMY, and any other result, null included, gives YMD.
 */
package com.callazo.green.core.gcp.overrides;

import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import org.jetbrains.annotations.Nullable;

public class DateFormatInstanceOverrideValue extends PathedInstanceOverrideValue
{
    public DateFormatInstanceOverrideValue(String path)
    {
        super(path);
    }

    @Nullable
    @Override
    public String getValueForPath(CoreNode device) throws CoreNotFoundException, CoreExpressionException
    {
        String value = super.getValueForPath(device);
        if ("1".equals(value))
        {
            return "MDY";
        }
        if ("2".equals(value))
        {
             return "DMY";
        }
        return "YMD";
    }
}
