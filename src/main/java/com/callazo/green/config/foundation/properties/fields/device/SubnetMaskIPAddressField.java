/*
 * Edits a hardware device's subnet mask attribute, tied to the dynamic-address checkbox and the
 * device type selector. The mask is editable only when the base field is enabled, dynamic
 * addressing is off and the chosen device type supports an IP network. While disabled, it skips
 * validation and save removes the attribute. It observes both linked fields from initialize until
 * cleanup; on each change it may fill in the default mask, then revalidates and refreshes the UI.
 */
package com.callazo.green.config.foundation.properties.fields.device;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.fields.AbstractIPAddressEditorCoreNodeField;
import com.callazo.green.config.foundation.properties.fields.CoreEditorFieldTypes;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;

import java.util.EnumSet;

public class SubnetMaskIPAddressField extends AbstractIPAddressEditorCoreNodeField<CoreHWDevice>  implements EditorField.EditorFieldValueChangeObserver {
    /**
     * Filled in when a device gets its first address, or whenever the dynamic address is selected.
     */
    public static final String DEFAULT = "255.255.255.0";

    private UseDynamicIPAddressField useDynamicIPAddressField;
    private AbstractDeviceTypeField abstractDeviceTypeField;

    public SubnetMaskIPAddressField(boolean isEnabled, UseDynamicIPAddressField useDynamicIPAddressField, AbstractDeviceTypeField abstractDeviceTypeField) {
        super(isEnabled, "Subnet Mask", false);
        this.useDynamicIPAddressField = useDynamicIPAddressField;
        this.abstractDeviceTypeField = abstractDeviceTypeField;
    }

    @Override
    public String getFieldName() {
        return "Subnet Mask";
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
     * For example, an enabled field with no stored mask and nothing typed gets the default; a
     * disabled field gets it only while the dynamic-address box is checked.
     */
    private boolean shouldResetToDefault() {
        if (isEnabled()) {
            // we are enabled, so set if this is the first time giving this device an address
            return isAddressNotYetSet();
        } else {
            // not enabled, so do not set unless the dynamic address is used
            return useDynamicIPAddressField.getValue();
        }
    }

    /**
     * True only when both the value loaded at initialize and the edited value are null or empty,
     * so a mask the user cleared on an existing device is not refilled.
     */
    private boolean isAddressNotYetSet() {
        boolean originalValueIsBlank = (getOriginalValue() == null) || (getOriginalValue().equals(""));
        boolean currentValueIsBlank = (getValue() == null) || (getValue().equals(""));
        return originalValueIsBlank && currentValueIsBlank;
    }

    private void updateAddressBasedOnDynamicSetting() {
        if (useDynamicIPAddressField.getValue()) {
            // internally change the address to 255.255.255.0, but don't tell anyone because the field won't be able to set anything
            setValueInternal(DEFAULT, false);
        }
        valueChanged();
    }

    @Override
    public boolean isEnabled() {
        if (!super.isEnabled()) {
            return false;
        }
        // also not enabled if dynamic address is selected or the device type has no IP network
        if (useDynamicIPAddressField.getValue()) {
            return false;
        }
        AbstractDeviceTypeField.DeviceTypeChoice choice = abstractDeviceTypeField.getCurrentChoice();
        // A missing device type choice counts as no IP network, so the field stays disabled.
        return (choice != null) && (choice.isIPNetworkSupported());
    }

    @Override
    public EditorFieldError validate(String value) {
        // A disabled field accepts any text, so hidden values never block a save.
        if (!isEnabled()) {
            return null;
        }
        return super.validate(value);
    }

    @Override
    public void initialize(CoreHWDevice coreNode, PropertiesCoreNodeEditor propertiesEditor) {
        String address = coreNode.getAttribute(CoreNodeConstants.SUBNET_MASK);
        initialize(address, propertiesEditor);
        abstractDeviceTypeField.addEditorFieldValueChangeObserver(this);
        useDynamicIPAddressField.addEditorFieldValueChangeObserver(this);
        // Runs after the stored value is loaded and the observers are attached, so the default
        // shows as soon as the editor opens when it applies.
        if (shouldResetToDefault()) {
            setValue(DEFAULT);
        }
    }

    @Override
    public EditorFieldError save(CoreHWDevice saveToNode) {
        boolean previousHadAnError = error != null;
        if (isEnabled()) {
            String address;
            address = getValue();
            try {
                saveToNode.setAttribute(CoreNodeConstants.SUBNET_MASK, address);
                return null;
            } catch (CJDataValueException e) {
                // internal error
                e.printStackTrace();
                error = new BasicEditorFieldError("Internal error. Failed to set " + getAddressFieldName());
            }
        } else {
            // A disabled mask does not apply, so any stored value is removed rather than kept.
            saveToNode.clearAttribute(CoreNodeConstants.SUBNET_MASK);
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
        useDynamicIPAddressField.removeEditorFieldValueChangeObserver(this);
        abstractDeviceTypeField.removeEditorFieldValueChangeObserver(this);
    }

    @Override
    public boolean matchesCoreEditorFieldType(EnumSet<CoreEditorFieldTypes> types) {
        // Lets editors pick this field out as one of the address fields.
        return types.contains(CoreEditorFieldTypes.Address);
    }
}
