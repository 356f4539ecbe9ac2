/*
 * Defines the locked property role, which may map to several properties, and adds itself to the
 * list handed to its constructor.
 */
package com.callazo.logicbuilder.foundation.properties.wellknownproperties;

import java.util.List;

public class LockedWellKnownProperty implements WellKnownProperty
{
    LockedWellKnownProperty(List<WellKnownProperty> _constants)
    {
        _constants.add(this);
    }

    public String getName()
    {
        return "locked";
    }

    /**
     * This is the display label; the sorted listing orders roles by it, not by the key.
     */
    public String toString()
    {
        return "Locked";
    }

    public boolean canHaveMultipleProperties()
    {
        return true;
    }

    public String getDescription()
    {
        return "This should point to the locked value of a microblock.";
    }
}
