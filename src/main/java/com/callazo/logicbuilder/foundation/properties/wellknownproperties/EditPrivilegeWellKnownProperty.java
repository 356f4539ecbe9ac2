/*
 * Describes the well-known property named "edit-privilege", labelled "Edit Privilege". It reports
 * false for multiple properties.
 */
package com.callazo.logicbuilder.foundation.properties.wellknownproperties;

import java.util.List;

public class EditPrivilegeWellKnownProperty implements WellKnownProperty {
    /**
     * Appends this instance to the supplied constants list.
     */
    EditPrivilegeWellKnownProperty(List<WellKnownProperty> constants) {
        constants.add(this);
    }

    @Override
    public String getName() {
        return "edit-privilege";
    }

    @Override
    public String toString() {
        return "Edit Privilege";
    }

    @Override
    public boolean canHaveMultipleProperties() {
        return false;
    }

    @Override
    public String getDescription() {
        // Two pieces joined with a leading newline on the second, giving a two-line text.
        return "This is the field that stores the edit privilege of this microblock. This is needed for compiling." +
                "\nSome microblocks do not have this.";
    }
}
