/*
 * Defines the polarity property role and registers itself in the list given to its constructor.
 */
package com.callazo.logicbuilder.foundation.properties.wellknownproperties;

import java.util.List;

public class PolarityWellKnownProperty implements WellKnownProperty
{
    PolarityWellKnownProperty(List<WellKnownProperty> _constants)
    {
        _constants.add(this);
    }

    public String getName()
    {
        return "polarity";
    }

    public String toString()
    {
        return "Polarity";
    }

    /**
     * Returns false, which marks this role as one that only a single property may carry.
     */
    public boolean canHaveMultipleProperties()
    {
        return false;
    }

    public String getDescription()
    {
        return "This should point to the polarity value of a microblock.";
    }
}
