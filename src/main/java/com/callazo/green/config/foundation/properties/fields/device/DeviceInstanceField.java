/*
 * Edits a hardware device's instance number. An existing node shows its stored device number. A
 * new node starts empty and then takes the next free number for the session. Saving does nothing
 * when the number is unchanged; otherwise it checks uniqueness before storing the number.
 */
package com.callazo.green.config.foundation.properties.fields.device;

import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.fields.AbstractNumberEditorCoreNodeField;
import com.callazo.green.config.foundation.services.ValidationService;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;

public class DeviceInstanceField extends AbstractNumberEditorCoreNodeField<CoreHWDevice> {

    private boolean isNewNode;

    public DeviceInstanceField(boolean isEnabled, boolean isNewNode) {
        super(isEnabled);
        this.isNewNode = isNewNode;

    }

    @Override
    public String getFieldName() {
        return "Device Instance";
    }

    @Override
    public void initialize(CoreHWDevice coreNode, PropertiesCoreNodeEditor propertiesEditor) {
        // Example: an existing node numbered 1200 shows 1200; a new node shows
        // CoreHWDevice.getNextDeviceNumber for its session.
        if (!isNewNode) {
            int value = coreNode.getDeviceNumber();
            super.initialize(value, propertiesEditor);
        } else {
            super.initialize("", propertiesEditor);

            int value = CoreHWDevice.getNextDeviceNumber(coreNode.getSession());
            setValue(value);
        }
    }

    @Override
    public EditorFieldError save(CoreHWDevice saveToNode) {
        boolean previousHadAnError = error != null;
        int value = getNumericValue();
        int currentValue = saveToNode.getDeviceNumber();
        // An unchanged number skips validation and writes, and clears any stored error.
        if (currentValue != value) {
            // The number is stored only when no other device in the session already uses it.
            error = ValidationService.validateDeviceInstanceUniqueness(value, saveToNode.getSession());
            if (error == null) {
                saveToNode.setDeviceNumber(value);
            }

            try {
                // On a BACNET_IPV6 network the instance text is also written to MAC_ADDRESS. This
                // runs whether or not the uniqueness check passed, and a failure replaces the
                // error with an internal-error message.
                if (((CoreNetwork)saveToNode.findMyNetwork()).getMediaType() == MediaType.BACNET_IPV6)
                    saveToNode.setAttribute(CoreNodeConstants.MAC_ADDRESS, this.getValue());
            } catch (CoreNotFoundException|CJDataValueException e) {
                e.printStackTrace();
                error = new BasicEditorFieldError("Internal error. Failed to set mac address.");
            }
        } else {
            error = null;
        }
        if (error != null || previousHadAnError) {
            editorFieldUIObserverLord.notifyStateUpdated();
        }

        return error;
    }

    public EditorFieldError validate(String deviceInstanceText) {
        // Only the text's content is checked here; uniqueness is checked in save.
        return ValidationService.validateDeviceInstanceContent(deviceInstanceText);
    }
}
