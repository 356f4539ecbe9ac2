/*
 * Defines the object-name property role, which allows several properties, and adds its instance to
 * the list passed in at construction.
 */
package com.callazo.logicbuilder.foundation.properties.wellknownproperties;

import java.util.List;

public class ObjectNameWellKnownProperty implements WellKnownProperty
{
    ObjectNameWellKnownProperty(List<WellKnownProperty> _constants)
    {
        _constants.add(this);
    }

    /**
     * This is the key used for case-insensitive lookup in WellKnownPropertyConstants.get.
     */
    public String getName()
    {
        return "object-name";
    }

    public String toString()
    {
        return "Object Name";
    }

    public boolean canHaveMultipleProperties()
    {
        return true;
    }

    public String getDescription()
    {
        return "The BACnet object name.  This may apply to internal BACnet objects or at the microblock level.";
    }
}
