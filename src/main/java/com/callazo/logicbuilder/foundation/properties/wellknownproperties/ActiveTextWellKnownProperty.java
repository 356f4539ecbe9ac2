/*
 * Describes the well-known property named "active-text", labelled "Active Text". It reports that a
 * microblock may not have more than one such property. It holds no state.
 */
package com.callazo.logicbuilder.foundation.properties.wellknownproperties;

import java.util.List;

public class ActiveTextWellKnownProperty implements WellKnownProperty {
    /**
     * Registers itself by appending to the caller's list. Each construction adds one more entry.
     */
    ActiveTextWellKnownProperty(List<WellKnownProperty> constants) {
        constants.add(this);
    }

    @Override
    public String toString() {
        return "Active Text";
    }

    @Override
    public String getName() {
        return "active-text";
    }

    @Override
    public boolean canHaveMultipleProperties() {
        return false;
    }

    @Override
    public String getDescription() {
        return "This only applies to binary microblocks (Binary Input, Binary Constant). It represents the text when the microblock is true (active text).";
    }
}
