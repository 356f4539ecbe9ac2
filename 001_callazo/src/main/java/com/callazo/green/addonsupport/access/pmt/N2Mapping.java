package com.callazo.green.addonsupport.access.pmt;

import org.jetbrains.annotations.NotNull;

/**
 * An N2 protocol mapping.
 */
public interface N2Mapping extends ElementMapping {
    BACnetProperty getBACnetProperty();

    boolean isEnabled();

    N2MappingImpl setEnabled(boolean enabled);

    N2PointTypeField getPointType();

    N2MappingImpl setN2PointType(@NotNull N2PointTypeField n2PointTypeField);

    int getPointAddress();

    N2MappingImpl setPointAddress(int pointAddress);
}
