/*
 * Edits a hardware device's NAT address attribute, loading it as text and, on save, checking that
 * the address is unique before writing it back to the node.
 */
package com.callazo.green.config.foundation.properties.fields.device;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.fields.AbstractIPAddressEditorCoreNodeField;
import com.callazo.green.config.foundation.services.ValidationService;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;

public class NATAddressField extends AbstractIPAddressEditorCoreNodeField<CoreHWDevice> {

    public NATAddressField(boolean isEnabled) {
        super(isEnabled, "NAT Address", true);
    }

    @Override
    public String getFieldName() {
        return "NAT Address";
    }

    @Override
    public void initialize(CoreHWDevice coreNode, PropertiesCoreNodeEditor propertiesEditor) {
        String value = coreNode.getAttribute(CoreNodeConstants.NAT_ADDRESS);
        initialize(value, propertiesEditor);

    }

    @Override
    public EditorFieldError save(CoreHWDevice saveToNode) {
        // Remembered so the UI is also refreshed when this save clears an earlier error, not only
        // when a new one appears.
        boolean previousHadAnError = error != null;
        String value = getValue();
        // A uniqueness failure skips the write and becomes the field's returned error.
        error = ValidationService.validateNAT_AddressUniqueness(value, saveToNode);
        if (error == null) {
            try {
                saveToNode.setAttribute(CoreNodeConstants.NAT_ADDRESS, value);
                error = null; // clear error if it was set before
            } catch (CJDataValueException e) {
                // internal error
                error = new BasicEditorFieldError("Internal Error. Failed to set NAT address");
                editorFieldUIObserverLord.notifyStateUpdated();
            }
        }
        // Refreshes only when the error state may have changed: an error now, or one that existed
        // before this save.
        if (error != null || previousHadAnError) {
            editorFieldUIObserverLord.notifyStateUpdated();
        }
        return error;
    }
}
