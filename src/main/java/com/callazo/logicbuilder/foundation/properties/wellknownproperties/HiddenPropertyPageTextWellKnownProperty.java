/*
 * Describes the well-known property named "hidden-property-page-text", labelled "Hidden Property
 * Page Text". It reports false for multiple properties. It holds no state; construction only
 * registers it.
 */
package com.callazo.logicbuilder.foundation.properties.wellknownproperties;

import java.util.List;

public class HiddenPropertyPageTextWellKnownProperty implements WellKnownProperty {
    /**
     * Adds the new instance to the caller's list of constants, which is the only side effect of
     * creating one.
     */
    HiddenPropertyPageTextWellKnownProperty(List<WellKnownProperty> constants) {
        constants.add(this);
    }

    @Override
    public String getName() {
        return "hidden-property-page-text";
    }

    @Override
    public String toString() {
        return "Hidden Property Page Text";
    }

    /**
     * False: a microblock is treated as having at most one hidden page text property.
     */
    @Override
    public boolean canHaveMultipleProperties() {
        return false;
    }

    @Override
    public String getDescription() {
        // Long multi-line text assembled by concatenation. It contains embedded newlines and
        // escaped quotes that appear as-is wherever it is shown.
        return "This is the node where we store HIDDEN property page text for this microblock. This is VERY RARE!\n" +
                "This exists so the UI can leverage an existing hack that allowed them to use different 'microblock templates' (JSP files) by specifying it with a special code in the property page text. " +
                "Like this: \"^#/_common/%ui/properties/tpi/tpi_table_header.jsp#\".\n" +
                " However, they want to do this for microblocks that don't have user-defined property page text. So this makes property page text, but it is normally hidden. LogicBuilder needs to know this " +
                "is different from regular property page text because this should NOT show up in Edit Order (or anywhere else) like regulard property page text.";
    }
}
