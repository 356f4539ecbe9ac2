package com.callazo.green.addonsupport.access.aspect;

import com.callazo.green.addonsupport.access.Aspect;

/**
 * A physical input or output point.
 */
public interface PhysicalPoint extends Aspect {
}
