/*
 * Defines the rnet-enabled property role, limited to one property, and registers its instance in
 * the constants list passed to its constructor.
 */
package com.callazo.logicbuilder.foundation.properties.wellknownproperties;

import java.util.List;

public class RnetEnabledWellKnownProperty implements WellKnownProperty
{
    RnetEnabledWellKnownProperty(List<WellKnownProperty> _constants)
    {
        _constants.add(this);
    }

    public String getName()
    {
        return "rnet-enabled";
    }

    public String toString()
    {
        return "Rnet Enabled";
    }

    /**
     * Returns false, so only one property may carry this role, which matches the description's
     * note that there is only one.
     */
    public boolean canHaveMultipleProperties()
    {
        return false;
    }

    public String getDescription()
    {
        return "Used for certain microblocks that have Rnet abilities. This is the property that enables those Rnet abilities. Usually called \"enable-rnet\".\n" +
                "There is only one of these. Do not confuse this with Rnet Visible.";
    }
}
