package com.callazo.green.addonsupport.access.aspect.helper;

/**
 * A unit of measure, given as a numeric value and a display name.
 */
public interface Units {

    /**
     * Get the value for the units.
     *
     * @return  the value
     */
    int getValue();

    /**
     * Get the display string for the units.
     *
     * @return the display name for the units
     */
    String getDisplayName();
}
