/*
 * Defines the units property role, limited to one property, and registers itself in the list given
 * to its constructor.
 */
package com.callazo.logicbuilder.foundation.properties.wellknownproperties;

import java.util.List;

public class UnitsWellKnownProperty implements WellKnownProperty
{
    /**
     * Unlike the sibling classes shown, this constructor is public, so code outside the package
     * can also build an instance and add it to any list.
     */
    public UnitsWellKnownProperty(List<WellKnownProperty> _constants)
    {
        _constants.add(this);
    }

    public String toString()
    {
        return "Units";
    }

    public String getName()
    {
        return "units";
    }

    public boolean canHaveMultipleProperties()
    {
        return false;
    }

    public String getDescription()
    {
        return "This refers to a 'units' property for this microblock such as an analog input can be degrees Fahrenheit or Celsius. This only applies if the present-value of the microblock has units. Most microblocks do not have units.";
    }
}
