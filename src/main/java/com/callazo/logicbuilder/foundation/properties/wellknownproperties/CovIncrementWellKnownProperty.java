/*
 * Describes the well-known property named "increment". It uses the name as its label, and its
 * description text is the same as that of CovEnableWellKnownProperty.
 */
package com.callazo.logicbuilder.foundation.properties.wellknownproperties;

import java.util.List;

public class CovIncrementWellKnownProperty implements WellKnownProperty {
    /**
     * Adds the new instance to the caller's list.
     */
    CovIncrementWellKnownProperty(List<WellKnownProperty> constants) {
        constants.add(this);
    }

    @Override
    public String getName() {
        return "increment";
    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public boolean canHaveMultipleProperties() {
        return true;
    }

    @Override
    public String getDescription() {
        return "Enables trending on COV (Change of Value).";
    }
}
