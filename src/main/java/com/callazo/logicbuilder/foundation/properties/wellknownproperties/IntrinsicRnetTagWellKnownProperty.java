/*
 * Describes the well-known property whose name is "Intrinsic Rnet Tag". Its label comes from the
 * same string, because toString delegates to getName. It reports true for multiple properties.
 */
package com.callazo.logicbuilder.foundation.properties.wellknownproperties;

import java.util.List;

public class IntrinsicRnetTagWellKnownProperty implements WellKnownProperty {
    /**
     * Appends this instance to the caller's list; constructing it twice would register it twice.
     */
    IntrinsicRnetTagWellKnownProperty(List<WellKnownProperty> constants) {
        constants.add(this);
    }

    @Override
    public String getName() {
        // Unlike the other names in this package, this one has capitals and spaces. Code that
        // compares names must use this exact string.
        return "Intrinsic Rnet Tag";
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
        // Three concatenated pieces; only the second ends with a newline, so the text has two
        // lines.
        return "Used for certain microblocks that have Rnet abilities. Many Rnet microblocks have a 'tag' that identifies the value they represent. " +
                "This is edited in some microblocks and not in others. If its not editable, define it here. This allows Rnet validation to verify no duplicates are used.\n" +
                "Note: this property probably wasn't defined by Firmware and probably doesn't need to be downloaded. That is, make it database only.";
    }
}
