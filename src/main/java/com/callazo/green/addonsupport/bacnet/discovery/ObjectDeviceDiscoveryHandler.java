package com.callazo.green.addonsupport.bacnet.discovery;

import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;

/**
 * Interface implemented by clients of {@link ObjectDeviceDiscoverer}
 * to handle discoveries as they occur.
 */
public interface ObjectDeviceDiscoveryHandler {
    /**
     * Called once for each device found, identified by its device object identifier.
     */
    public void objectDeviceDiscovered(BACnetObjectIdentifier bacnetObjectIdentifier);
}
