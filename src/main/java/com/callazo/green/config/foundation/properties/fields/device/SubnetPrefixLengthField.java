/*
 * Edits a hardware device's subnet prefix length attribute, linked to the IPv6 auto-assign
 * checkbox and the device type selector. It is editable only when the base field is enabled,
 * auto-assign is off and the chosen device type supports an IP network. Otherwise validation
 * passes and save clears the attribute. From initialize until cleanup it observes both linked
 * fields; each change may fill in the default of 64, then revalidates and refreshes the UI.
 */
package com.callazo.green.config.foundation.properties.fields.device;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.fields.AbstractNumberEditorCoreNodeField;
import com.callazo.green.config.foundation.services.ValidationService;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;

public class SubnetPrefixLengthField extends AbstractNumberEditorCoreNodeField<CoreHWDevice>  implements EditorField.EditorFieldValueChangeObserver {
    /**
     * Kept as text like other attribute values; applied for a first address or while auto-assign
     * is checked.
     */
    public static final String DEFAULT = "64";
    private AutoAssignIPv6AddressField autoAssignIPv6AddressField;
    private AbstractDeviceTypeField abstractDeviceTypeField;

    public SubnetPrefixLengthField(boolean isEnabled, AutoAssignIPv6AddressField autoAssignIPv6AddressField,
                                   AbstractDeviceTypeField abstractDeviceTypeField) {
        super(isEnabled);
        this.autoAssignIPv6AddressField = autoAssignIPv6AddressField;
        this.abstractDeviceTypeField = abstractDeviceTypeField;
    }

    @Override
    public String getFieldName() {
        return "Subnet Prefix Length";
    }

    @Override
    public void valueChanged() {
        if (shouldResetToDefault()) {
            setValue(DEFAULT);
        }
        revalidate();
        editorFieldUIObserverLord.notifyStateUpdated();
    }

    /**
     * Example: with auto-assign checked the field is disabled and this returns true, so the value
     * becomes 64 even over an existing entry.
     */
    private boolean shouldResetToDefault() {
        if (isEnabled()) {
            // we are enabled, so set if this is the first time giving this device an address
            return isAddressNotYetSet();
        } else {
            // not enabled, so do not set unless the address is auto-assigned
            return autoAssignIPv6AddressField.getValue();
        }
    }

    /**
     * Checks both the value loaded at initialize and the current value against null or empty, so
     * only a device that never had a prefix length, and has none typed, gets the default.
     */
    private boolean isAddressNotYetSet() {
        boolean originalValueIsBlank = (getOriginalValue() == null) || (getOriginalValue().equals(""));
        boolean currentValueIsBlank = (getValue() == null) || (getValue().equals(""));
        return originalValueIsBlank && currentValueIsBlank;
    }

    @Override
    public boolean isEnabled() {
        if (!super.isEnabled()) {
            return false;
        }
        // also not enabled if the address is auto-assigned or the device type has no IP network
        if (autoAssignIPv6AddressField.getValue()) {
            return false;
        }
        AbstractDeviceTypeField.DeviceTypeChoice choice = abstractDeviceTypeField.getCurrentChoice();
        // A null choice counts as no IP network.
        return (choice != null) && (choice.isIPNetworkSupported());
    }

    public EditorFieldError validate(String value) {
        if (!isEnabled()) {
            return null;
        }
        // Format and range checks are left to ValidationService; a disabled field reports no
        // error.
        return ValidationService.validateSubnetPrefixLength(value);
    }

    @Override
    public void initialize(CoreHWDevice coreNode, PropertiesCoreNodeEditor propertiesEditor) {
        String prefixLength = coreNode.getAttribute(CoreNodeConstants.SUBNET_PREFIX_LENGTH);
        initialize(prefixLength, propertiesEditor);
        abstractDeviceTypeField.addEditorFieldValueChangeObserver(this);
        autoAssignIPv6AddressField.addEditorFieldValueChangeObserver(this);
        // Done after the observers are attached, so the default appears as soon as the field opens
        // when it applies.
        if (shouldResetToDefault()) {
            setValue(DEFAULT);
        }
    }

    @Override
    public EditorFieldError save(CoreHWDevice saveToNode) {
        boolean previousHadAnError = error != null;
        if (isEnabled()) {
            String prefixLength;
            prefixLength = getValue();
            try {
                saveToNode.setAttribute(CoreNodeConstants.SUBNET_PREFIX_LENGTH, prefixLength);
                return null;
            } catch (CJDataValueException e) {
                // internal error
                e.printStackTrace();
                error = new BasicEditorFieldError("Internal error. Failed to set " + getFieldName());
            }
        } else {
            // A disabled field removes any stored length, so auto-assigned or non-IP devices keep
            // no prefix length.
            saveToNode.clearAttribute(CoreNodeConstants.SUBNET_PREFIX_LENGTH);
            error = null; // clear error if it was set before
        }
        if (error != null || previousHadAnError) {
            editorFieldUIObserverLord.notifyStateUpdated();
        }
        return error;
    }

    @Override
    public void cleanup() {
        super.cleanup();
        // Removes the observers added in initialize so the linked fields stop calling
        // valueChanged.
        autoAssignIPv6AddressField.removeEditorFieldValueChangeObserver(this);
        abstractDeviceTypeField.removeEditorFieldValueChangeObserver(this);
    }
}
