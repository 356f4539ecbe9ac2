/*
 * Describes the well-known property named "expander-number", labelled "Expander Number". It
 * reports true for multiple properties.
 */
package com.callazo.logicbuilder.foundation.properties.wellknownproperties;

import java.util.List;

public class ExpanderNumberWellKnownProperty implements WellKnownProperty {
    /**
     * Registers itself in the caller's list; each call adds an entry.
     */
    ExpanderNumberWellKnownProperty(List<WellKnownProperty> constants) {
        constants.add(this);
    }

    @Override
    public String getName() {
        return "expander-number";
    }

    @Override
    public String toString() {
        return "Expander Number";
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
