/*
 * Describes the well-known property named "fault-enabled", labelled "Fault Enabled". It reports
 * true, like the other alarm enable descriptors.
 */
package com.callazo.logicbuilder.foundation.properties.wellknownproperties;

import java.util.List;

public class FaultEnableWellKnownProperty implements WellKnownProperty {
    /**
     * Appends this instance to the given list.
     */
    FaultEnableWellKnownProperty(List<WellKnownProperty> constants) {
        constants.add(this);
    }

    @Override
    public String getName() {
        return "fault-enabled";
    }

    @Override
    public String toString() {
        return "Fault Enabled";
    }

    @Override
    public boolean canHaveMultipleProperties() {
        return true;
    }

    @Override
    public String getDescription() {
        return "This is the Fault Enabled property for alarming. Its usually at 'event_enable/to_fault'";
    }
}
