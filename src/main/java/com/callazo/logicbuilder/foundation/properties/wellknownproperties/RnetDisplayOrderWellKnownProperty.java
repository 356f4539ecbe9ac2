/*
 * Defines the Rnet display order property role, which allows several properties, and adds itself
 * to the list given to its constructor.
 */
package com.callazo.logicbuilder.foundation.properties.wellknownproperties;

import java.util.List;

public class RnetDisplayOrderWellKnownProperty implements WellKnownProperty
{
    RnetDisplayOrderWellKnownProperty(List<WellKnownProperty> _constants)
    {
        _constants.add(this);
    }

    public String getName()
    {
        // Unlike the other keys shown, this one has spaces and capitals. get still finds it from
        // "rnet display order" because matching ignores case.
        return "Rnet Display Order";
    }

    public String toString()
    {
        return getName();
    }

    public boolean canHaveMultipleProperties()
    {
        return true;
    }

    public String getDescription()
    {
        return "Used for certain microblocks that have Rnet abilities. This field is usually called 'display_order' and determines the order this microblock's value shows up on the sensor. This field is not directly editable by the user. Instead, they use the RnetDisplayOrderEditor.";
    }
}
