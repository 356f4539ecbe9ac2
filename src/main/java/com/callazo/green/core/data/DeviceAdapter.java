package com.callazo.green.core.data;

/**
 * Describes how a device exposes routing and automatic device-id settings through attribute paths.
 */
public interface DeviceAdapter
{
    public boolean isRouter();

    public boolean doesAutoDeviceIdScheme();

    public boolean doesAutoDeviceIdBase();

    public String getAutoDeviceIdSchemePath();

    public String getAutoDeviceIdBasePath();

    /**
     * The path to the attribute for the "tail" of the "driver.parameter" that actually stores the value.
     *
     * @return The path to the final part of the "driver.parameter".
     */
    public String getDriverParameterTailPath();

    public String getDriverDevicePath();
}
