/*
 * Keeps a BACnet/SC MAC address field derived from the device instance field. setup must be called
 * once after construction: it registers syncMacAddress as an observer of the device instance field
 * and runs it at once when the MAC field is blank.
 */
package com.callazo.green.config.ui.properties.editors.bacnet;

import com.callazo.green.config.foundation.properties.fields.advanced.MACAddressCoreNodeEditorField;
import com.callazo.green.config.foundation.properties.fields.device.DeviceInstanceField;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.toolscommon.properties.swing.fields.TextSwingEditorField;

/**
 * Keeps a device's BACnet/SC MAC address field in sync with its BACnet device instance field.
 */
public class SCMacAddressHelper
{
    private final DeviceInstanceField devField;
    private final MACAddressCoreNodeEditorField macField;

    private final TextSwingEditorField deviceAddressField;

    SCMacAddressHelper(TextSwingEditorField deviceAddressField, DeviceInstanceField devField,
                              MACAddressCoreNodeEditorField macField)
    {
        this.deviceAddressField = deviceAddressField;
        this.devField = devField;
        this.macField = macField;
    }

    public void setup()
    {
        devField.addEditorFieldValueChangeObserver(this::syncMacAddress);

        if (macField.getValue().isBlank()) {
            syncMacAddress();
        }
    }

    private void syncMacAddress()
    {
        // Runs on every device instance edit and checks the MAC field's value at that moment, not
        // once at setup.
        if (shouldMacAddressUpdate()) {
            setSCMacAddress(devField.getValue());
        }
    }

    /**
     * The mac address is only changed if its current value is able to sync with the device instance.
     */
    private boolean shouldMacAddressUpdate()
    {
        String value = macField.getValue();
        return CoreBACnetHWDevice.isSCMacAbleToSyncWithDeviceIntance(value);
    }

    private void setSCMacAddress(String devIdStr)
    {
        try {
            // A device instance that is empty or not a whole number throws NumberFormatException
            // here; the exception is swallowed, leaving the MAC field unchanged.
            Integer devId = Integer.valueOf(devIdStr);
            String scMacAddress = CoreBACnetHWDevice.getSCMacForDeviceInstance(devId);
            macField.setValue(scMacAddress);

            // The Swing device address field is told to refresh after the model value changes.
            deviceAddressField.updateState();
        }
        catch (NumberFormatException ignored) { }
    }
}
