/*
 * Describes the well-known property named "io-type", labelled "I/O Type". It reports true, so
 * several properties may carry this role.
 */
package com.callazo.logicbuilder.foundation.properties.wellknownproperties;

import java.util.List;

public class IOTypeWellKnownProperty implements WellKnownProperty {

    /**
     * Adds the instance to the given list when constructed.
     */
    IOTypeWellKnownProperty(List<WellKnownProperty> constants) {
        constants.add(this);
    }

    @Override
    public String getName() {
        return "io-type";
    }

    @Override
    public String toString() {
        return "I/O Type";
    }

    @Override
    public boolean canHaveMultipleProperties() {
        return true;
    }

    @Override
    public String getDescription() {
        return "This should point to the expander number of a microblock. Only physical IO points have these.";
    }
}
