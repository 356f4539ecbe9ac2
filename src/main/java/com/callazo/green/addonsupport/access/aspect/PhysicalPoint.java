/*
 * Physical input or output point with an enabled flag and its IO number and expander as IntValue
 * fields.
 */
package com.callazo.green.addonsupport.access.aspect;

import com.callazo.green.addonsupport.access.Aspect;
import com.callazo.green.addonsupport.access.value.IntValue;

/**
 * A physical input or output point.
 */
public interface PhysicalPoint extends Aspect {
    boolean isInput();

    boolean isEnabled();

    IntValue getIONumber();

    IntValue getExpander();
}
