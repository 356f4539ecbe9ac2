/*
 * An N2 mapping of a location: an enabled flag, a point type and address, and a BACnet property,
 * with setters returning N2Mapping.
 */
package com.callazo.green.addonsupport.access.pmt;

import org.jetbrains.annotations.NotNull;

/**
 * An N2 protocol mapping.
 */
public interface N2Mapping {
    BACnetProperty getBACnetProperty();

    boolean isEnabled();

    N2Mapping setEnabled(boolean enabled);

    N2PointTypeField getPointType();

    N2Mapping setN2PointType(@NotNull N2PointTypeField n2PointTypeField);

    int getPointAddress();

    N2Mapping setPointAddress(int pointAddress);
}
