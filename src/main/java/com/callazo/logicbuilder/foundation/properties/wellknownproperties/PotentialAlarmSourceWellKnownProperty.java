/*
 * Defines the potential-alarm-source property role, which allows several properties. It registers
 * its instance in the constants list supplied to its constructor.
 */
package com.callazo.logicbuilder.foundation.properties.wellknownproperties;

import java.util.List;

public class PotentialAlarmSourceWellKnownProperty implements WellKnownProperty
{
    PotentialAlarmSourceWellKnownProperty(List<WellKnownProperty> _constants)
    {
        _constants.add(this);
    }

    public String getName()
    {
        // This key differs from is-alarm-source even though both descriptions point at
        // alarm_source, so get keeps the two roles apart.
        return "potential-alarm-source";
    }

    public String toString()
    {
        return "Potential Alarm Source";
    }

    public boolean canHaveMultipleProperties()
    {
        return true;
    }

    public String getDescription()
    {
        return "This is the Potential Alarm Source property for alarming. Its usually at 'alarm_source'. This property is mainly intended to be a shortcut to disable a microblock from alarming. There are several fields that enable alarming. This is one of them so disabling this disables it completely.";
    }
}
