package com.callazo.green.addonsupport.access.pmt;

/**
 * A BACnet property mapping of a location.
 */
public interface BACnetProperty {
}
