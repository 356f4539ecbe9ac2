/*
 * Describes the well-known property named "interval-enable", labelled "Interval Enabled". It
 * reports true for multiple properties.
 */
package com.callazo.logicbuilder.foundation.properties.wellknownproperties;

import java.util.List;

public class IntervalEnableWellKnownProperty implements WellKnownProperty {
    /**
     * Appends this instance to the supplied constants list.
     */
    IntervalEnableWellKnownProperty(List<WellKnownProperty> constants) {
        constants.add(this);
    }

    @Override
    public String getName() {
        return "interval-enable";
    }

    @Override
    public String toString() {
        return "Interval Enabled";
    }

    @Override
    public boolean canHaveMultipleProperties() {
        return true;
    }

    @Override
    public String getDescription() {
        return "This should point to the interval_enable value of a microblock.";
    }
}
