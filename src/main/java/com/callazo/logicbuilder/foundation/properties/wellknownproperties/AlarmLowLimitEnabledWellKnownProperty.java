/*
 * Describes the well-known property named "alarm-low-limit-enabled". It reports true for multiple
 * properties, matching the high limit descriptor.
 */
package com.callazo.logicbuilder.foundation.properties.wellknownproperties;

import java.util.List;

public class AlarmLowLimitEnabledWellKnownProperty implements WellKnownProperty {
    /**
     * Registers the new instance in the caller's list of constants.
     */
    AlarmLowLimitEnabledWellKnownProperty(List<WellKnownProperty> constants) {
        constants.add(this);
    }

    @Override
    public String getName() {
        return "alarm-low-limit-enabled";
    }

    @Override
    public String toString() {
        return "Alarm Low Limit Enabled";
    }

    @Override
    public boolean canHaveMultipleProperties() {
        return true;
    }

    @Override
    public String getDescription() {
        return "This is the Low Limit Enable option. Its usually at 'limit_enable/low_limit_enabled'.";
    }
}
