package com.callazo.green.addonsupport.access.pmt;

/**
 * A protocol mapping of one element of a location.
 */
public interface ElementMapping {
    /**
     * The element name, paired with its BACnet property below.
     */
    String getName();

    BACnetProperty getBACnetProperty();
}
