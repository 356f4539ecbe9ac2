/*
 * Describes the well-known property named "io-number", labelled "IO Number". It reports true for
 * multiple properties.
 */
package com.callazo.logicbuilder.foundation.properties.wellknownproperties;

import java.util.List;

public class IONumberWellKnownProperty implements WellKnownProperty {
    /**
     * Appends this instance to the caller's constants list.
     */
    IONumberWellKnownProperty(List<WellKnownProperty> constants) {
        constants.add(this);
    }

    @Override
    public String getName() {
        return "io-number";
    }

    @Override
    public String toString() {
        return "IO Number";
    }

    @Override
    public boolean canHaveMultipleProperties() {
        return true;
    }

    @Override
    public String getDescription() {
        return "This should point to the input or output number of a microblock. Only physical IO points have these.";
    }
}
