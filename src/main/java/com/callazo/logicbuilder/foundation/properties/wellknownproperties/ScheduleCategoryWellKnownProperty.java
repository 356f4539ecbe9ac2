/*
 * Defines the schedule-category property role, limited to one property, and registers itself in
 * the list handed to its constructor.
 */
package com.callazo.logicbuilder.foundation.properties.wellknownproperties;

import java.util.List;

public class ScheduleCategoryWellKnownProperty implements WellKnownProperty
{
    ScheduleCategoryWellKnownProperty(List<WellKnownProperty> _constants)
    {
        _constants.add(this);
    }

    public String getName()
    {
        return "schedule-category";
    }

    /**
     * The label differs from the key, so the sorted listing places this role under T rather than
     * S.
     */
    public String toString()
    {
        return "Time Clock Schedule Category";
    }

    public boolean canHaveMultipleProperties()
    {
        return false;
    }

    public String getDescription()
    {
        return "This is used for setting the default value for the \"Schedule Category\" property found in the Time Clock microblocks.";
    }
}
