/*
 * Reads the override value as the base class does, then encodes it with PasswordEncoder for the
 * specific BACnet device before it is written.
 */
package com.callazo.green.core.gcp.overrides;

import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.gen5.PasswordEncoder;

import org.jetbrains.annotations.Nullable;

public class PasswordInstanceOverrideValue extends PathedInstanceOverrideValue
{
    public PasswordInstanceOverrideValue(String path)
    {
        super(path);
    }

    @Nullable
    @Override
    public String getValueForPath(CoreNode device) throws CoreNotFoundException, CoreExpressionException
    {
        // The cast happens before the path is evaluated, so a device that is not a
        // CoreBACnetHWDevice fails here with ClassCastException.
        CoreBACnetHWDevice bDevice = (CoreBACnetHWDevice) device;
        String value = super.getValueForPath(device);
        return PasswordEncoder.encodeForDevice(value, bDevice);
    }
}
