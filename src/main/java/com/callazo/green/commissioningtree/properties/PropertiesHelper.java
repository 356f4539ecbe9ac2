/*
 * Reads a hardware device's instance number and changes it. A new number is validated against the
 * device's session before it is stored.
 */
package com.callazo.green.commissioningtree.properties;

import com.callazo.green.commissioningtree.utility.DeviceNodeValidator;
import com.callazo.green.core.data.CoreHWDevice;

public class PropertiesHelper {

    public int getDeviceInstance(CoreHWDevice coreHWDevice)
    {
        return coreHWDevice.getDeviceNumber();
    }

    public boolean updateDeviceInstance(CoreHWDevice coreHWDevice, int deviceInstance)
            throws PropertyValidationException
    {
        // An unchanged number returns true at once, skipping validation, so saving the current
        // value again cannot raise PropertyValidationException.
        if (getDeviceInstance(coreHWDevice) == deviceInstance)
            return true;

        // Validation runs before the setter is called, and the setter's boolean result becomes
        // this method's result.
        DeviceNodeValidator.validateInstanceNumber(coreHWDevice.getSession(), deviceInstance);

        return coreHWDevice.setDeviceNumber(deviceInstance);
    }

}
