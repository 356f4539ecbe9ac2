/*
 * Defines the network-visible property role and flags it as one that several properties may carry.
 * Its one instance registers itself in the constants list during construction.
 */
package com.callazo.logicbuilder.foundation.properties.wellknownproperties;

import java.util.List;

public class NetworkVisibleEnabledWellKnownProperty implements WellKnownProperty
{
    NetworkVisibleEnabledWellKnownProperty(List<WellKnownProperty> _constants)
    {
        _constants.add(this);
    }

    public String getName()
    {
        return "network-visible";
    }

    public String toString()
    {
        return "Network Visible";
    }

    /**
     * Returns true, so this role is flagged as one that more than one property may share.
     */
    public boolean canHaveMultipleProperties()
    {
        return true;
    }

    public String getDescription()
    {
        return "This is the network visible property. It determines if this object is visible on the BACnet network. It is usually 'network_visible'.";
    }
}
