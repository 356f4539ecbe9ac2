/*
 * Defines the property-page-text role, limited to a single property, and registers itself in the
 * constants list passed to its constructor.
 */
package com.callazo.logicbuilder.foundation.properties.wellknownproperties;

import java.util.List;

public class PropertyPageTextWellKnownProperty implements WellKnownProperty
{
    PropertyPageTextWellKnownProperty(List<WellKnownProperty> _constants)
    {
        _constants.add(this);
    }

    public String getName()
    {
        return "property-page-text";
    }

    public String toString()
    {
        return "Property Page Text";
    }

    public boolean canHaveMultipleProperties()
    {
        return false;
    }

    public String getDescription()
    {
        // The three sentences are joined by newlines, so each one prints on its own line.
        return "This is the node where we store property page text for this microblock. This is what shows up in WebCTRL on the property page.\n" +
                "This is used for Edit Order as well as compiling.\n" +
                "Some microblocks will not have this.";
    }
}
