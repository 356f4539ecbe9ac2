/*
 * Element number field that keeps its value in the node's MAC_ADDRESS attribute. Initialize shows
 * the attribute text as is, and save writes the current text back unchanged. Range checking of the
 * text comes from the inherited validate, while save reports only a failure of the attribute write
 * itself.
 */
package com.callazo.green.config.foundation.properties.fields.ccn;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;

public class DeviceElementNumberField extends AbstractElementNumberField {
    public DeviceElementNumberField(boolean enabled) {
        super(enabled);
    }

    @Override
    public void initialize(CoreNode coreNode, PropertiesCoreNodeEditor propertiesEditor) {
        String value = coreNode.getAttribute(CoreNodeConstants.MAC_ADDRESS);
        initialize(value, propertiesEditor);
    }

    @Override
    public EditorFieldError save(CoreNode saveToNode) {
        boolean previousHadAnError = error != null;

        String value = getValue();
        try {
            saveToNode.setAttribute(CoreNodeConstants.MAC_ADDRESS, value);
            // Cleared on success so an error from an earlier failed save does not linger;
            // previousHadAnError then still triggers one notification.
            error = null;
        } catch (CJDataValueException e) {
            e.printStackTrace();
            // The data layer's rejection is turned into a field error, and the attribute is left
            // as the setter left it.
            error = new BasicEditorFieldError("Internal error. Failed to set Element.");
        }

        if (error != null || previousHadAnError) {
            editorFieldUIObserverLord.notifyStateUpdated();
        }

        return error;
    }
}
