/*
 * Defines the locked-value property role, which allows several properties, and registers itself in
 * the list given at construction.
 */
package com.callazo.logicbuilder.foundation.properties.wellknownproperties;

import java.util.List;

public class LockedValueWellKnownProperty implements WellKnownProperty
{
    LockedValueWellKnownProperty(List<WellKnownProperty> _constants)
    {
        _constants.add(this);
    }

    /**
     * This is the lookup key, which WellKnownPropertyConstants.get matches while ignoring case.
     */
    public String getName()
    {
        return "locked-value";
    }

    public String toString()
    {
        return "Locked Value";
    }

    public boolean canHaveMultipleProperties()
    {
        return true;
    }

    public String getDescription()
    {
        return "This should point to the locked_value value of a microblock.";
    }
}
