package com.callazo.green.common;

/**
 * Thrown when a BACnet device id is already used by another device.
 */
public class DeviceIdNotUniqueException extends CJException
{
    /**
     * Carries only a message text.
     */
    public DeviceIdNotUniqueException(String message)
    {
        super(message);
    }
}
