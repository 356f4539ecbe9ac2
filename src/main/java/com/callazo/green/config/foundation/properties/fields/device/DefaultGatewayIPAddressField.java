package com.callazo.green.config.foundation.properties.fields.device;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.fields.AbstractIPAddressEditorCoreNodeField;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;

public class DefaultGatewayIPAddressField extends AbstractIPAddressEditorCoreNodeField<CoreHWDevice> implements EditorField.EditorFieldValueChangeObserver {

    public static final String DEFAULT = "0.0.0.0";

    private UseDynamicIPAddressField useDynamicIPAddressField;
    private AbstractDeviceTypeField abstractDeviceTypeField;

    public DefaultGatewayIPAddressField(boolean isEnabled, UseDynamicIPAddressField useDynamicIPAddressField, AbstractDeviceTypeField abstractDeviceTypeField) {
        super(isEnabled, "Default Gateway", true);
        this.useDynamicIPAddressField = useDynamicIPAddressField;
        this.abstractDeviceTypeField = abstractDeviceTypeField;
    }

    /**
     * Returns the human readable name of this field
     *
     * @return The {@link ResultEditorField#getFieldName} value
     */
    @Override
    public String getFieldName() {
        return "Default Gateway IP Address";
    }

    /**
     * Called when the device type or dynamic addressing changes; resets the address
     * to the default if needed, then revalidates and notifies the lord
     */
    @Override
    public void valueChanged() {
        if (shouldResetToDefault()) {
            setValue(DEFAULT);
        }

        revalidate();
        editorFieldUIObserverLord.notifyStateUpdated();
    }

    /**
     * An enabled field is reset only when both the original and current values are blank. A
     * disabled field is reset whenever dynamic addressing is on.
     */
    private boolean shouldResetToDefault() {
        if (isEnabled()) {
            // If this address is supposed to be interactable, ensure it has been initialized
            // Otherwise, it is (purposefully) disabled and it shouldn't change it
            return isAddressNotYetSet();
        } else {
            // If it's disabled, it should always match dynamic addressing
            return useDynamicIPAddressField.getValue();
        }
    }

    private boolean isAddressNotYetSet() {
        boolean originalValueIsBlank = getOriginalValue() == null || getOriginalValue().equals("");
        boolean currentValueIsBlank = getValue() == null || getValue().equals("");

        return originalValueIsBlank && currentValueIsBlank;
    }

    /**
     * valueChanged is called afterwards, so it may set DEFAULT a second time and will revalidate
     * either way.
     */
    private void updateAddressBasedOnDynamicSetting() {
        if (useDynamicIPAddressField.getValue()) {
            setValueInternal(DEFAULT, false);
        }

        valueChanged();
    }

    /**
     * Determines if the Default Gateway field should be enabled.
     * {@inheritDoc}
     */
    @Override
    public boolean isEnabled() {

        if (!super.isEnabled()) {
            return false;
        }

        if (useDynamicIPAddressField.getValue()) {
            return false;
        }

        AbstractDeviceTypeField.DeviceTypeChoice choice = abstractDeviceTypeField.getCurrentChoice();
        // A null choice, meaning no device type is selected, disables the field.
        return choice != null && choice.isIPNetworkSupported();
    }

    @Override
    public void initialize(CoreHWDevice coreNode, PropertiesCoreNodeEditor propertiesEditor) {
        String address = coreNode.getAttribute(CoreNodeConstants.DEFAULT_GATEWAY);
        initialize(address, propertiesEditor);

        // The observers are registered before the reset check, so the setValue call below may
        // re-enter valueChanged.
        abstractDeviceTypeField.addEditorFieldValueChangeObserver(this);
        useDynamicIPAddressField.addEditorFieldValueChangeObserver(this);

        if (shouldResetToDefault()) {
            setValue(DEFAULT);
        }
    }

    /**
     * {@inheritDoc}
     *  If this field is disabled, then no error can exist
     */
    @Override
    public EditorFieldError validate(String value) {
        if (!isEnabled()) {
            return null; // If gateway is disabled no error can exist.
        } else {
            return super.validate(value);
        }
    }

    /**
     * Saves the default gateway value to the addressable HWDevice
     *
     * @param saveToNode The CoreNode representing the node that should be modified.
     *
     * @return An {@link EditorFieldError error} indicating any problems that
     * occurred otherwise null indicating success.
     */
    @Override
    public EditorFieldError save(CoreHWDevice saveToNode) {
        boolean previousHadAnError = (error != null);

        if (!isEnabled()) {
            // If this field isn't enabled, clear the stored default gateway.
            saveToNode.clearAttribute(CoreNodeConstants.DEFAULT_GATEWAY);
            error = null;
        } else {
            String address = getValue();

            try {
                saveToNode.setAttribute(CoreNodeConstants.DEFAULT_GATEWAY, address);
                error = null;
            } catch (CJDataValueException e) {
                e.printStackTrace();
                error = new BasicEditorFieldError("Internal error. Failed to set " + getAddressFieldName());
            }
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
}
