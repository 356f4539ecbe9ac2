/*
 * Defines a package-private property role keyed notification_threshold_label. It allows several
 * properties and adds itself to the list given to its constructor.
 */
package com.callazo.logicbuilder.foundation.properties.wellknownproperties;

import java.util.List;

class NotificationThresholdWellKnownProperty implements WellKnownProperty
{
    NotificationThresholdWellKnownProperty(List<WellKnownProperty> _constants)
    {
        _constants.add(this);
    }

    public String getName()
    {
        return "notification_threshold_label";
    }

    public boolean canHaveMultipleProperties()
    {
        return true;
    }

    /**
     * The label equals the key, so this role is shown as notification_threshold_label when labels
     * are listed.
     */
    public String toString()
    {
        return getName();
    }

    public String getDescription()
    {
        return "Tells the trend historian to gather trend data after this many samples are collected.";
    }
}
