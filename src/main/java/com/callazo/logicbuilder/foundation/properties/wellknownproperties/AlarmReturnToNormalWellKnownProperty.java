/*
 * Describes the well-known property named "alarm-return-to-normal-text". It reports false for
 * multiple properties, so it is treated as one property per microblock.
 */
package com.callazo.logicbuilder.foundation.properties.wellknownproperties;

import java.util.List;

public class AlarmReturnToNormalWellKnownProperty implements WellKnownProperty {
    AlarmReturnToNormalWellKnownProperty(List<WellKnownProperty> constants) {
        // Appends this instance to the list supplied by the caller.
        constants.add(this);
    }

    @Override
    public String toString() {
        return "Alarm 'Return To Normal' Text";
    }

    @Override
    public String getName() {
        return "alarm-return-to-normal-text";
    }

    @Override
    public boolean canHaveMultipleProperties() {
        return false;
    }

    @Override
    public String getDescription() {
        // The text spans two lines joined by an embedded newline, which will show wherever the
        // description is displayed.
        return "This is the property for the alarm 'return to normal' text. This only applies if this microblock is capable of generating alarms.\n" +
                "The element usually has the reference name 'return_text'";
    }
}
