package com.callazo.green.addonsupport.access.bacnet;

/**
 * A BACnet object of a device.
 */
public interface BACnetObject {
}
