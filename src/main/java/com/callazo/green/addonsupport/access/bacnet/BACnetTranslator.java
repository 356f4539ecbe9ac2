/*
 * Maps system locations and devices to their BACnet counterparts and back; each method declares
 * UnresolvableException for a location or device it cannot map.
 */
package com.callazo.green.addonsupport.access.bacnet;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.UnresolvableException;
import com.callazo.green.addonsupport.access.aspect.Device;
import com.callazo.green.addonsupport.bacnet.BACnetConnection;
import com.callazo.green.addonsupport.bacnet.BACnetDevice;
import org.jetbrains.annotations.NotNull;

/**
 * Translates between locations and BACnet object references.
 */
public interface BACnetTranslator {
    /**
     * Unlike the two device conversions, this result carries no non-null annotation.
     */
    BACnetConnection getBACnetConnection(Location location) throws UnresolvableException;

    @NotNull
    BACnetDevice toBACnetDevice(Device device) throws UnresolvableException;

    @NotNull
    Device toSystemDevice(BACnetDevice device) throws UnresolvableException;
}
