package com.callazo.green.addonsupport.access.aspect;

import com.callazo.green.addonsupport.access.Aspect;
import com.callazo.green.addonsupport.access.aspect.helper.DeviceStatus;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * Provides access to the device containing a equipment.
 */
public interface Device extends Aspect
{
    /**
     * @return true if the device is presently out of service
     */
    boolean isOutOfService();

    /**
     * Returns the model name of a device.
     * @return the model name
     */
    @NotNull String getModelName();

    /**
     * Returns the model name for the specified locale.
     * @param locale the required locale
     * @return the model name for the specified locale
     */
    @NotNull String getModelName(@NotNull Locale locale);

    /**
     * Returns the MAC address of this equipment's device as a string.
     *
     * @return the MAC address
     */
    @NotNull String getMacAddressString();

    /**
     * @return the {@link DeviceStatus} of this device
     */
    @NotNull DeviceStatus getDeviceStatus();

    /**
     * Indicates whether or not this equipment's device is a router.
     * @return <code>true</code> if this device is a router
     */
    boolean isRouter();
}
