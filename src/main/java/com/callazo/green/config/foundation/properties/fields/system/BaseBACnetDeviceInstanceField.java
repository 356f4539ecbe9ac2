/*
 * Edits the base BACnet device instance stored at a fixed tool settings path, reaching it through
 * the session of whichever node is given. initialize loads the node's string into the inherited
 * number field. save runs the object instance rule, writes the value only when it passes, and
 * refreshes the UI when an error appears or an earlier one must be cleared. validate uses the same
 * object instance rule as save, so the live check and the save check stay in step.
 */
package com.callazo.green.config.foundation.properties.fields.system;

import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.fields.AbstractNumberEditorCoreNodeField;
import com.callazo.green.config.foundation.properties.fields.EditorCoreNodeField;
import com.callazo.green.config.foundation.properties.fields.NumberEditorCoreNodeField;
import com.callazo.green.config.foundation.services.ValidationService;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;

/**
 * Properties menu field for `/trees/config/system/toolsettings/deviceinstance_base`.
 */
public class BaseBACnetDeviceInstanceField extends AbstractNumberEditorCoreNodeField implements EditorCoreNodeField, NumberEditorCoreNodeField
{
    private static final String DEVICE_INSTANCE_PATH = "/trees/config/system/toolsettings/deviceinstance_base";

    public BaseBACnetDeviceInstanceField(boolean fieldEnabled)
    {
        super(fieldEnabled);
    }

    @Override
    public String getFieldName()
    {
        return "Base BACnet Device Instance";
    }

    @Override
    public void initialize(CoreNode coreNode, PropertiesCoreNodeEditor propertiesEditor)
    {
        // Only the session of coreNode matters here, because the value always comes from the fixed
        // tool settings path.
        CoreNode deviceInstanceNode = coreNode.getSession().getExpectedNode(DEVICE_INSTANCE_PATH);
        String deviceInstance = deviceInstanceNode.getValueString();
        initialize(deviceInstance, propertiesEditor);
    }

    public EditorFieldError validate(String value)
    {
        return ValidationService.validateObjectInstanceValue(getFieldName(), value);
    }

    @Override
    public EditorFieldError save(CoreNode saveToNode)
    {
        // The old error state must be read before error is reassigned, because otherwise a
        // now-valid field could not tell the UI to drop its stale message.
        boolean previousHadAnError = error != null;
        String instanceNumber = getValue();
        error = ValidationService.validateObjectInstanceValue(getFieldName(), instanceNumber);
        if (error == null)
        {
            CoreNode deviceInstanceNode = saveToNode.getSession().getExpectedNode(DEVICE_INSTANCE_PATH);
            // The store is skipped on any validation failure, so a bad entry never reaches the
            // tool settings node.
            deviceInstanceNode.setValueString(instanceNumber);
        }
        // For example, an error on either this or the last save sends an update, while two valid
        // saves in a row send none.
        if (error != null || previousHadAnError)
        {
            editorFieldUIObserverLord.notifyStateUpdated();
        }
        // The caller receives the same error object the field keeps, or null when the value was
        // stored.
        return error;
    }

}
