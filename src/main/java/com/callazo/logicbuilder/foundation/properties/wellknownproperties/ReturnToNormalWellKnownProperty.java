/*
 * Defines the return-to-normal alarming property role, which may map to several properties. It
 * registers itself in the list supplied at construction.
 */
package com.callazo.logicbuilder.foundation.properties.wellknownproperties;

import java.util.List;

public class ReturnToNormalWellKnownProperty implements WellKnownProperty
{
    ReturnToNormalWellKnownProperty(List<WellKnownProperty> _constants)
    {
        _constants.add(this);
    }

    public String getName()
    {
        return "return-to-normal";
    }

    public String toString()
    {
        // This is the label that listAllWellKnownProperties uses when it sorts the roles.
        return "Return To Normal";
    }

    public boolean canHaveMultipleProperties()
    {
        return true;
    }

    public String getDescription()
    {
        return "This is the Return To Normal property for alarming (Its sometimes called Return Enabled). Its usually at 'event_enable/to_normal'";
    }
}
