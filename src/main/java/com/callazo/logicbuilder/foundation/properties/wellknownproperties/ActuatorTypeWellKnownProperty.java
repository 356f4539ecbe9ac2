/*
 * Describes the well-known property named "actuator-type". Its label differs from the name, and it
 * reports false for multiple properties.
 */
package com.callazo.logicbuilder.foundation.properties.wellknownproperties;

import java.util.List;

public class ActuatorTypeWellKnownProperty implements WellKnownProperty {
    /**
     * Appends this instance to the supplied list of constants, so creating it is how it gets
     * registered.
     */
    ActuatorTypeWellKnownProperty(List<WellKnownProperty> constants) {
        constants.add(this);
    }

    @Override
    public String getName() {
        return "actuator-type";
    }

    @Override
    public String toString() {
        return "Actuator Type";
    }

    @Override
    public boolean canHaveMultipleProperties() {
        return false;
    }

    @Override
    public String getDescription() {
        return "This should point to the actuator type of a microblock.";
    }
}
