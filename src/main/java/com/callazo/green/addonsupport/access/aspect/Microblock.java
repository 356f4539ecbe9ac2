package com.callazo.green.addonsupport.access.aspect;

import com.callazo.green.addonsupport.access.Aspect;
import com.callazo.green.addonsupport.access.Location;

/**
 * A microblock of a control program.
 */
public interface Microblock extends Aspect {
    /**
     * Gives the microblock as a Location, for navigation and further aspect lookups.
     */
    Location getMicroblock();
}
