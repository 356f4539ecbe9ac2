/*
 * Set point adjustment with separate heating and cooling adjust values and a flag telling whether
 * the two are linked.
 */
package com.callazo.green.addonsupport.access.aspect;

import com.callazo.green.addonsupport.access.Aspect;
import com.callazo.green.addonsupport.access.value.FloatValue;

/**
 * A set point adjustment.
 */
public interface SetPointAdjust extends Aspect {
    FloatValue getHeatingSetpointAdjust();

    FloatValue getCoolingSetpointAdjust();

    boolean isHeatingAndCoolingLinked();
}
