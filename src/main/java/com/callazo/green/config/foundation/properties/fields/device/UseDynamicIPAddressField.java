/*
 * Edits whether a hardware device is located by device instance, which is stored as a marker in
 * the device's MAC address attribute. The starting value is true only when that attribute holds a
 * dynamic-address marker and dynamic binding is supported. Calling update changes that support at
 * runtime.
 */
package com.callazo.green.config.foundation.properties.fields.device;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.fields.AbstractBooleanEditorCoreNodeField;
import com.callazo.green.core.comm.DynamicBindingUtility;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;

public class UseDynamicIPAddressField extends AbstractBooleanEditorCoreNodeField<CoreHWDevice>  {

    private boolean isNewNode;
    private boolean supported;

    public UseDynamicIPAddressField(boolean enabled, boolean isNewNode, boolean supported) {
        super(enabled);
        this.isNewNode = isNewNode;
        this.supported = supported;
    }

    @Override
    public String getFieldName() {
        return "Locate Controller by Device Instance";
    }

    @Override
    public void initialize(CoreHWDevice coreNode, PropertiesCoreNodeEditor propertiesEditor) {
        boolean value = getUseDefaultValue(coreNode);
        initialize(value, propertiesEditor);
    }

    public boolean getUseDefaultValue(CoreHWDevice coreNode) {
        // A missing attribute is read as an empty string rather than null before the marker check.
        String textValue = coreNode.getAttribute(CoreNodeConstants.MAC_ADDRESS, "");

        return DynamicBindingUtility.isDynamicAddressMarker(textValue) && supported;
    }

    @Override
    public boolean hasMadeChanges() {
        if (isNewNode) {
            return true;
        }
        return super.hasMadeChanges();
    }

    @Override
    public EditorFieldError save(CoreHWDevice saveToNode) {
        error = null; // clear any error that was set before
        try{
            // Only a checked field writes the marker; unchecking leaves the stored MAC address as
            // it was.
            if (getValue()) {
                saveToNode.setAttribute(CoreNodeConstants.MAC_ADDRESS,"dynamic");
            }
        } catch (CJDataValueException e) {
            error = new BasicEditorFieldError("Internal error. Failed to set "+ getFieldName());
        }
        return error;
    }

    /**
     * Turning support off while checked also unchecks the field; otherwise observers are told of a
     * value change directly, so linked fields such as the subnet mask field re-check their state.
     */
    public void update(boolean supported) {
        if (!supported && getValue()) {
            this.supported = supported;
            setValue(false);
        } else {
            this.supported = supported;
            editorFieldValueChangeObserverLord.notifyValueChanged();
        }
    }
}
