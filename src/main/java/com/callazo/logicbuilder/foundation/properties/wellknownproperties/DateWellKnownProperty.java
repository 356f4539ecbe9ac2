/*
 * Describes the well-known property named "date", labelled "Date". It reports true, so several
 * properties of one microblock may take this role.
 */
package com.callazo.logicbuilder.foundation.properties.wellknownproperties;

import java.util.List;

public class DateWellKnownProperty implements WellKnownProperty {
    /**
     * Registers itself in the given constants list; each construction adds one entry.
     */
    DateWellKnownProperty(List<WellKnownProperty> constants) {
        constants.add(this);
    }

    @Override
    public String getName() {
        return "date";
    }

    @Override
    public String toString() {
        return "Date";
    }

    @Override
    public boolean canHaveMultipleProperties() {
        return true;
    }

    @Override
    public String getDescription() {
        return "This is any property that you want set to the current date when the microblock is added. It obviously should be a date property. A microblock can have mulitple properties for this.";
    }
}
