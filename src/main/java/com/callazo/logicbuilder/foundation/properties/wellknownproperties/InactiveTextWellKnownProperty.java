/*
 * Describes the well-known property named "inactive-text", labelled "Inactive Text". It is the
 * counterpart of the active text descriptor and also reports false for multiple properties.
 */
package com.callazo.logicbuilder.foundation.properties.wellknownproperties;

import java.util.List;

public class InactiveTextWellKnownProperty implements WellKnownProperty {
    /**
     * Registers itself in the caller's list.
     */
    InactiveTextWellKnownProperty(List<WellKnownProperty> constants) {
        constants.add(this);
    }

    @Override
    public String toString() {
        return "Inactive Text";
    }

    @Override
    public String getName() {
        return "inactive-text";
    }

    @Override
    public boolean canHaveMultipleProperties() {
        return false;
    }

    @Override
    public String getDescription() {
        return "This only applies to binary microblocks (Binary Input, Binary Constant). It represents the text when the microblock is false (inactive text).";
    }
}
