/*
 * Describes the well-known property named "alarm-high-limit-enable", labelled "Alarm High Limit
 * Enabled". The name and the label do not match word for word, so lookups must use getName.
 */
package com.callazo.logicbuilder.foundation.properties.wellknownproperties;

import java.util.List;

public class AlarmHighLimitEnabledWellKnownProperty implements WellKnownProperty {
    /**
     * Appends this instance to the given list; each call adds one entry.
     */
    AlarmHighLimitEnabledWellKnownProperty(List<WellKnownProperty> constants) {
        constants.add(this);
    }


    @Override
    public String getName() {
        return "alarm-high-limit-enable";
    }

    @Override
    public String toString() {
        return "Alarm High Limit Enabled";
    }

    @Override
    public boolean canHaveMultipleProperties() {
        return true;
    }

    @Override
    public String getDescription() {
        return "This is the High Limit Enable option. Its usually at 'limit_enable/high_limit_enabled'.";
    }
}
