/*
 * Maps the time-format code read at the override path to "12hr" when it is "1", and to "24hr" for
 * any other result, including null or an unexpected code.
 */
package com.callazo.green.core.gcp.overrides;

import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import org.jetbrains.annotations.Nullable;

public class TimeFormatInstanceOverrideValue extends PathedInstanceOverrideValue
{

    public TimeFormatInstanceOverrideValue(String path)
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
            return "12hr";
        }
        return "24hr";
        
    }
}
