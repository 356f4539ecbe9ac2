/*
 * Defines the sensor-type property role and adds its instance to the constants list given at
 * construction. Its flag allows a single property only.
 */
package com.callazo.logicbuilder.foundation.properties.wellknownproperties;

import java.util.List;

public class SensorTypeWellKnownProperty implements WellKnownProperty
{
    SensorTypeWellKnownProperty(List<WellKnownProperty> _constants)
    {
        _constants.add(this);
    }

    public String getName()
    {
        return "sensor-type";
    }

    public String toString()
    {
        return "Sensor Type";
    }

    /**
     * Returns false, which flags this role as single-property.
     */
    public boolean canHaveMultipleProperties()
    {
        return false;
    }

    public String getDescription()
    {
        return "This should point to the sensor type of a microblock.";
    }
}
