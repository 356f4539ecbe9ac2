/*
 * Set point with occupied and unoccupied heating and cooling values, and effective values and zone
 * temperature as plain floats.
 */
package com.callazo.green.addonsupport.access.aspect;

import com.callazo.green.addonsupport.access.Aspect;
import com.callazo.green.addonsupport.access.value.FloatValue;
import com.callazo.green.addonsupport.access.value.InvalidValueException;
import com.callazo.green.addonsupport.access.value.StaleValueException;

/**
 * A set point.
 */
public interface SetPoint extends Aspect {
    FloatValue getOccupiedCooling();

    FloatValue getUnoccupiedCooling();

    FloatValue getOccupiedHeating();

    FloatValue getUnoccupiedHeating();

    /**
     * A plain float cannot mark its own state, so these getters declare StaleValueException
     * instead.
     */
    float getEffectiveHeating() throws StaleValueException;

    float getEffectiveCooling() throws StaleValueException;

    float getZoneTemp() throws StaleValueException;

    /**
     * Reports values that do not pass the check by throwing InvalidValueException.
     */
    void validate() throws InvalidValueException;
}
