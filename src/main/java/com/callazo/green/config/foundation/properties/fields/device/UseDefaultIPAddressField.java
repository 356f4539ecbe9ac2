/*
 * Edits a yes/no attribute telling whether a hardware device uses its default IP address. The
 * starting value depends on whether the node is new and on the current device type. The field
 * observes the device type field from initialize on; when the chosen type has no IP network, the
 * value is forced to true and the field is disabled. Save always writes the value and reports no
 * error.
 */
package com.callazo.green.config.foundation.properties.fields.device;

import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.fields.AbstractBooleanEditorCoreNodeField;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;

public class UseDefaultIPAddressField extends AbstractBooleanEditorCoreNodeField<CoreHWDevice> implements EditorField.EditorFieldValueChangeObserver {

    private boolean isNewNode;
    private AbstractDeviceTypeField abstractDeviceTypeField;

    public UseDefaultIPAddressField(boolean enabled, boolean isNewNode, AbstractDeviceTypeField abstractDeviceTypeField) {
        super(enabled);
        this.isNewNode = isNewNode;
        this.abstractDeviceTypeField = abstractDeviceTypeField;
    }

    @Override
    public String getFieldName() {
        return "Use Default IP Address";
    }

    @Override
    public void initialize(CoreHWDevice coreNode, PropertiesCoreNodeEditor propertiesEditor) {
        boolean value = getUseDefaultValue(coreNode);
        initialize(value, propertiesEditor);
        abstractDeviceTypeField.addEditorFieldValueChangeObserver(this);
    }

    /**
     * Example: a new node with no stored attribute starts as true, but becomes false if the
     * current type lacks the IP dial setting; any stored text overrides the new-node default, with
     * only "true" in any case parsing as true.
     */
    public boolean getUseDefaultValue(CoreHWDevice coreNode) {
        boolean value = isNewNode; // without a stored setting only new nodes default to "true"
        String textValue = coreNode.getAttribute(CoreNodeConstants.USE_DEFAULT_IP_ADDRESS);
        if (textValue != null) {
            value = Boolean.parseBoolean(textValue);
        }

        boolean supportsIPDialSetting = abstractDeviceTypeField.getCurrentChoice().supportsIPDialSetting();

        return value && supportsIPDialSetting;
    }

    @Override
    public boolean hasMadeChanges() {
        // A new node always counts as changed, so its value is saved even if never edited.
        if (isNewNode) {
            return true;
        }
        return super.hasMadeChanges();
    }

    @Override
    public void valueChanged() {
        // value cannot be false if the device type has no IP network
        AbstractDeviceTypeField.DeviceTypeChoice choice = abstractDeviceTypeField.getCurrentChoice();
        if (choice != null && !choice.isIPNetworkSupported())
            setValue(true);
        editorFieldUIObserverLord.notifyStateUpdated();
    }

    @Override
    public boolean isEnabled() {
        if (!super.isEnabled()) {
            return false;
        }

        AbstractDeviceTypeField.DeviceTypeChoice choice = abstractDeviceTypeField.getCurrentChoice();
        return (choice != null) && choice.isIPNetworkSupported();
    }

    @Override
    public EditorFieldError save(CoreHWDevice saveToNode) {
        boolean value = getValue();
        // Written even while the field is disabled, so a forced true is stored.
        saveToNode.setBooleanAttribute(CoreNodeConstants.USE_DEFAULT_IP_ADDRESS, value);
        return null;
    }
}
