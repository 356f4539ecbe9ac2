/*
 * Describes the well-known property named "name", labelled "Display Name". It reports false for
 * multiple properties, so at most one property takes this role.
 */
package com.callazo.logicbuilder.foundation.properties.wellknownproperties;

import java.util.List;

public class DisplayNameWellKnownProperty implements WellKnownProperty {
    /**
     * Adds this instance to the caller's list of constants.
     */
    DisplayNameWellKnownProperty(List<WellKnownProperty> constants) {
        constants.add(this);
    }

    @Override
    public String getName() {
        // The key is "name" while the label is "Display Name". Code matching a well-known property
        // by name must use this key, not the label.
        return "name";
    }

    @Override
    public String toString() {
        return "Display Name";
    }

    @Override
    public boolean canHaveMultipleProperties() {
        return false;
    }

    @Override
    public String getDescription() {
        // The description is built from several concatenated pieces with embedded newlines.
        return "This property is the display name of the microblock. Not the definition, but \"point name\", \"OAT\", or \"zone temp\". If present, this is USUALLY be the same property that shows up " +
                "on the face of the microblock, but some microblocks have a name but nothing on their face.\n" +
                "This is needed for Edit Order, the Zone validator, compiling and multiblocks. When compiled this becomes the gcp-text element on the root of a BLK node. If this is empty, the " +
                "reference-name will be used instead.\n" +
                "Many microblocks will not have this.";
    }
}
