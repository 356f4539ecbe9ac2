/*
 * Describes the well-known property named "alarm-text", labelled "Alarm Text". It reports false
 * for multiple properties.
 */
package com.callazo.logicbuilder.foundation.properties.wellknownproperties;

import java.util.List;

public class AlarmTextWellKnownProperty implements WellKnownProperty {
    /**
     * Registers itself by adding to the caller's list.
     */
    AlarmTextWellKnownProperty(List<WellKnownProperty> constants) {
        constants.add(this);
    }

    @Override
    public String toString() {
        return "Alarm Text";
    }

    @Override
    public String getName() {
        return "alarm-text";
    }

    @Override
    public boolean canHaveMultipleProperties() {
        return false;
    }

    @Override
    public String getDescription() {
        // A two-line description joined by an embedded newline.
        return "This is the property for the alarm text. This only applies if this microblock is capable of generating alarms.\n" +
                "The element usually has the reference name 'alarm_text'";
    }
}
