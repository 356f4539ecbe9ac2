/*
 * Describes the well-known property named "cov". Its label is the name itself, because toString
 * delegates to getName. It reports true for multiple properties.
 */
package com.callazo.logicbuilder.foundation.properties.wellknownproperties;

import java.util.List;

public class CovEnableWellKnownProperty implements WellKnownProperty {
    /**
     * Appends this instance to the supplied list of constants.
     */
    CovEnableWellKnownProperty(List<WellKnownProperty> constants) {
        constants.add(this);
    }

    @Override
    public String getName() {
        return "cov";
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
