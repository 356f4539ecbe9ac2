package com.callazo.green.addonsupport.bacnet.api.device;

import com.callazo.green.addonsupport.bacnet.api.object.BACnetObjectBuilder;

import org.jetbrains.annotations.NotNull;

/**
 * The {@link BACnetObjectBuilder} for a {@link DeviceObject}.
 *
 */
public interface DeviceObjectBuilder extends BACnetObjectBuilder {
    /**
     * Specify whether or not APDU Timeout should be exposed for this object
     * @param exposeIt true if service should be published, false - not published
     */
    public @NotNull DeviceObjectBuilder setBACnetExposeApduTimeout(boolean exposeIt);

    /**
     * Specify whether or not Number of APDU Retries should be exposed for this object
     * @param exposeIt true if service should be published, false - not published
     */
    public @NotNull DeviceObjectBuilder setBACnetExposeNumberOfApduRetries(boolean exposeIt);
    /**
     * Specify whether or not  Description should be exposed for this object
     * @param exposeIt true if service should be published, false - not published
     */
    public @NotNull DeviceObjectBuilder setBACnetExposeDescription(boolean exposeIt);

    /**
     * Specify whether or not APDU Segment Timeout should be exposed for this object
     * @param exposeIt true if service should be published, false - not published
     */
    public @NotNull DeviceObjectBuilder setBACnetExposeApduSegmentTimeout(boolean exposeIt);

    /**
     * This narrows the result to DeviceObjectProperties, so
     * AbstractDeviceObject.setDeviceObjectProperties can take it directly.
     */
    @Override
    public @NotNull DeviceObjectProperties create();
}
