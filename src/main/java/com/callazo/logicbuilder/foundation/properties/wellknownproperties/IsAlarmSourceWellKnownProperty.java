/*
 * Describes the is-alarm-source property role and adds its one instance to the list passed to its
 * constructor. That list is the registry that WellKnownPropertyConstants supplies.
 */
package com.callazo.logicbuilder.foundation.properties.wellknownproperties;

import java.util.List;

public class IsAlarmSourceWellKnownProperty implements WellKnownProperty
{
    /**
     * Appends itself to the given list at construction, so a null list throws
     * NullPointerException.
     */
    IsAlarmSourceWellKnownProperty(List<WellKnownProperty> _constants)
    {
        _constants.add(this);
    }

    public String getName()
    {
        return "is-alarm-source";
    }

    public String toString()
    {
        return "Is Alarm Source";
    }

    public boolean canHaveMultipleProperties()
    {
        return true;
    }

    public String getDescription()
    {
        return "This is the potential alarm source property. Its usually 'alarm_source'.";
    }
}
