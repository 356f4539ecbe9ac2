package com.callazo.green.addonsupport.bacnet.discovery;

import com.callazo.green.addonsupport.bacnet.BACnetDevice;

import org.jetbrains.annotations.NotNull;

/**
 * Interface implemented by clients of
 * {@link DeviceDiscoverer#start(int, DeviceDiscoveryHandler)}
 * to handle discoveries as they occur.
 */
public interface DeviceDiscoveryHandler {

    /**
     * Called by the device discoverer when a devices is discovered.
     * @param device The discovered device.
     */
    void discoveredDevice(@NotNull BACnetDevice device);
}
