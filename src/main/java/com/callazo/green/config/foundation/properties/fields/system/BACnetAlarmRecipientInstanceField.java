/*
 * Edits a system-wide alarm recipient instance number that lives at a fixed node path. The
 * passed-in node is used only to reach its session. initialize reads the stored string into the
 * inherited number field. save checks the current text with the server id rule and writes it back
 * only when it passes. After save, the UI observers are notified whenever the error state needs
 * redrawing. validate applies that same server id rule, so live checks and save agree.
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
 * Properties field for `/trees/config/system/event_recipient_instance`.
 */
public class BACnetAlarmRecipientInstanceField extends AbstractNumberEditorCoreNodeField implements EditorCoreNodeField, NumberEditorCoreNodeField
{
    /**
     * The path is absolute, so every node in one session resolves to the same recipient setting.
     */
    private static final String EVENT_RECIPIENT_INSTANCE_PATH = "/trees/config/system/event_recipient_instance";

    public BACnetAlarmRecipientInstanceField(boolean fieldEnabled)
    {
        super(fieldEnabled);
    }

    @Override
    public String getFieldName()
    {
        return "BACnet Alarm Recipient Instance";
    }

    @Override
    public void initialize(CoreNode coreNode, PropertiesCoreNodeEditor propertiesEditor)
    {
        // getExpectedNode is called on the session rather than on coreNode, so the node passed in
        // does not change which value is loaded.
        CoreNode recipientCoreNode = coreNode.getSession().getExpectedNode(EVENT_RECIPIENT_INSTANCE_PATH);
        String value = recipientCoreNode.getValueString();
        initialize(value, propertiesEditor);
    }

    public EditorFieldError validate(String value)
    {
        return ValidationService.validateServerId(getFieldName(), value);
    }

    @Override
    public EditorFieldError save(CoreNode saveToNode)
    {
        // This is captured before error is overwritten, so a field that moves from invalid to
        // valid can still trigger a redraw that clears its old error.
        boolean previousHadAnError = error != null;
        String instanceNumber = getValue();
        error = ValidationService.validateServerId(getFieldName(), instanceNumber);
        if (error == null)
        {
            CoreNode recipientCoreNode = saveToNode.getSession().getExpectedNode(EVENT_RECIPIENT_INSTANCE_PATH);
            // This write is reached only when validation returned null, so a rejected value leaves
            // the stored node untouched.
            recipientCoreNode.setValueString(instanceNumber);
        }
        // For example, an earlier error followed by valid input notifies, a new error notifies,
        // and valid input with no earlier error skips the notification.
        if (error != null || previousHadAnError)
        {
            editorFieldUIObserverLord.notifyStateUpdated();
        }
        return error;
    }

}
