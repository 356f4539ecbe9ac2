/*
 * Defines the time property role, which allows several properties, and registers its instance in
 * the list passed to its constructor.
 */
package com.callazo.logicbuilder.foundation.properties.wellknownproperties;

import java.util.List;

public class TimeWellKnownProperty implements WellKnownProperty
{
    TimeWellKnownProperty(List<WellKnownProperty> _constants)
    {
        _constants.add(this);
    }

    public String getName()
    {
        return "time";
    }

    public String toString()
    {
        return "Time";
    }

    /**
     * Returns true, which matches the description's note that a microblock can map several time
     * properties.
     */
    public boolean canHaveMultipleProperties()
    {
        return true;
    }

    public String getDescription()
    {
        return "This is any property that you want set to the current time when the microblock is added. It obviously should be a time property. A microblock can have mulitple properties for this.";
    }
}
