/*
 * Describes the well-known property named "description", labelled "Description". It reports false,
 * so one property per microblock fills this role.
 */
package com.callazo.logicbuilder.foundation.properties.wellknownproperties;

import java.util.List;

public class DescriptionWellKnownProperty implements WellKnownProperty {
    /**
     * Registers the instance by appending it to the caller's list.
     */
    DescriptionWellKnownProperty(List<WellKnownProperty> constants) {
        constants.add(this);
    }

    @Override
    public String getName() {
        return "description";
    }

    @Override
    public String toString() {
        return "Description";
    }

    @Override
    public boolean canHaveMultipleProperties() {
        return false;
    }

    @Override
    public String getDescription() {
        return "This is the property for the description of this microblock. This is used by Edit Order to display the description field for each microblock.";
    }
}
