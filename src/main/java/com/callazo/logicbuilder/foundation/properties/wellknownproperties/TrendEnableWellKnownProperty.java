/*
 * Defines the trend-enable property role and registers its instance in the constants list passed
 * to its constructor.
 */
package com.callazo.logicbuilder.foundation.properties.wellknownproperties;

import java.util.List;

public class TrendEnableWellKnownProperty implements WellKnownProperty
{
    TrendEnableWellKnownProperty(List<WellKnownProperty> _constants)
    {
        _constants.add(this);
    }

    public String getName()
    {
        return "trend-enable";
    }

    public String toString()
    {
        return "Trend Enable";
    }

    /**
     * Returns true; the description notes that multiple trend enable nodes may sit at paths other
     * than trend_log/log_enable.
     */
    public boolean canHaveMultipleProperties()
    {
        return true;
    }

    public String getDescription()
    {
        return "This is the trend enabled node. This node turns trending on. It is usually at 'trend_log/log_enable' but if there are multiples, it'll be at other paths.";
    }
}
