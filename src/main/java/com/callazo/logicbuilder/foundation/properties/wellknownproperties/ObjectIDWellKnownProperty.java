/*
 * Defines the object-id property role, which may map to several properties, and registers itself
 * in the constants list when built.
 */
package com.callazo.logicbuilder.foundation.properties.wellknownproperties;

import java.util.List;

public class ObjectIDWellKnownProperty implements WellKnownProperty
{
    ObjectIDWellKnownProperty(List<WellKnownProperty> _constants)
    {
        _constants.add(this);
    }

    public String getName()
    {
        return "object-id";
    }

    public String toString()
    {
        return "Object ID";
    }

    public boolean canHaveMultipleProperties()
    {
        return true;
    }

    /**
     * The text states the expected node shape. The node must be an OBJID element with value,
     * reference-name, object-type, is-value-user-preset and object-instance-number attributes. The
     * attribute to edit is object-instance-number, not value.
     */
    public String getDescription()
    {
        return "This is every property for editing the object ID. The attribute should be 'object-instance-number' not 'value'. Note: this is the one under the logic-builder property, not the one under core. Why? because we need extra information when we edit object IDs and it was easier just to put it completely under our control. This can have multiple properties.\n\n" +
                "The node you point it to should look like this:\n\n" +
                "<OBJID value=\"\" reference-name=\"object-identifer\" object-type=\"0\" is-value-user-preset=\"false\" object-instance-number=\"0\" />\n\n" +
                "All of those attributes are needed for this to work.\n\n" +
                "Many microblocks will not have this.";
    }
}
