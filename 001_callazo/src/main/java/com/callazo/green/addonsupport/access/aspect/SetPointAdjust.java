package com.callazo.green.addonsupport.access.aspect;

import com.callazo.green.addonsupport.access.Aspect;

/**
 * A set point adjustment.
 */
public interface SetPointAdjust extends Aspect {
}
