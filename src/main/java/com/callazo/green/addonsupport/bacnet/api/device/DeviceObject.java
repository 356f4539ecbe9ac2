package com.callazo.green.addonsupport.bacnet.api.device;

import com.callazo.green.addonsupport.bacnet.api.object.BACnetObject;

import org.jetbrains.annotations.NotNull;

/**
 * A {@link BACnetObject} that represents a BACnet device object.
 *
 */
public interface DeviceObject extends BACnetObject{
    /**
     * This narrows the return type so callers get DeviceObjectProperties without a cast.
     */
    @Override
    @NotNull
    public DeviceObjectProperties getProperties();

}
