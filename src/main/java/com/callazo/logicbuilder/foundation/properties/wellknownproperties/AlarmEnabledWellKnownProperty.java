/*
 * Describes the well-known property named "alarm-enabled", labelled "Alarm Enabled". Unlike the
 * text properties, it reports true, so several properties may carry this role.
 */
package com.callazo.logicbuilder.foundation.properties.wellknownproperties;

import java.util.List;

public class AlarmEnabledWellKnownProperty implements WellKnownProperty {
    /**
     * Adds itself to the caller's constants list when constructed.
     */
    AlarmEnabledWellKnownProperty(List<WellKnownProperty> constants) {
        constants.add(this);
    }

    @Override
    public String getName() {
        return "alarm-enabled";
    }

    @Override
    public String toString() {
        return "Alarm Enabled";
    }

    @Override
    public boolean canHaveMultipleProperties() {
        return true;
    }

    @Override
    public String getDescription() {
        return "This is the alarm enabled property. It usually at 'event_enable/to_offnormal'.";
    }
}
