/*
 * Text field for the device password, stored as the VALUE attribute of the "device_password" child
 * of the edited node. validate accepts everything while editing; save applies the password policy
 * when it is enabled, then writes or clears the attribute and pushes the password to devices
 * through DeviceSettings. Policy and write failures become fatal field errors, and the UI is
 * notified when an error appears or a previous one clears.
 */
package com.callazo.green.config.foundation.properties.fields.site;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.fields.AbstractTextEditorCoreNodeField;
import com.callazo.green.config.foundation.properties.fields.CoreEditorFieldTypes;
import com.callazo.green.config.foundation.properties.fields.TextEditorCoreNodeField;
import com.callazo.green.core.bacnet.DeviceSettings;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.PasswordPolicyManager;
import com.callazo.green.core.data.SitePasswordValidator;
import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.ErrorLevel;

import java.util.EnumSet;

/**
 * EditorField for the site password. Its initialized value is pulled from a child node of the node.
 */
public class SitePasswordField extends AbstractTextEditorCoreNodeField<CoreNode> implements TextEditorCoreNodeField<CoreNode>
{
    public SitePasswordField(boolean isEnabled)
    {
        super(isEnabled, true);
    }

    public String getFieldName()
    {
        return "Device Password";
    }

    public void initialize(CoreNode coreNode, PropertiesCoreNodeEditor propertiesEditor)
    {
        // The child must exist, since its value string becomes the starting text.
        CoreNode passwordNode = coreNode.getExpectedChild("device_password");
        String password = passwordNode.getValueString();
        initialize(password, propertiesEditor);
    }

    public EditorFieldError validate(String value)
    {
        // Every value passes here; the policy check happens only in save.
        return null;
    }

    public boolean isValidCharacter(char character)
    {
        return true;
    }

    public EditorFieldError save(CoreNode saveToNode)
    {
        boolean previousHadAnError = error != null;

        try
        {
            CoreNode passwordNode = saveToNode.getExpectedChild("device_password");
            String password = getValue();

            if (PasswordPolicyManager.getInstance().isPasswordPolicyEnabled())
            {
                try
                {
                    // The policy check takes the password node's parent and the untrimmed
                    // password; a CJException stops the save before anything is written and
                    // reports the policy description.
                    SitePasswordValidator.validatePassword(passwordNode.getParent(), password);
                } catch (CJException e)
                {
                    error = new BasicEditorFieldError(PasswordPolicyManager.getInstance().getPasswordPolicyDescription(), ErrorLevel.Fatal);
                    editorFieldUIObserverLord.notifyStateUpdated();
                    return error;
                }
            }

            // A null value clears the attribute, and in this branch devices are not updated.
            if (password == null)
            {
                //Trying to erase the password. The correct way is to clear the value, not set it to null String
                passwordNode.clearAttribute(CoreNodeConstants.VALUE);
                error = null;
            }
            else 
            {
                String trimmedPassword = password.trim();
                // Whitespace-only text also clears the value: "   " is stored as no password,
                // while non-blank text is stored untrimmed, so " ab " keeps its spaces.
                if (trimmedPassword.isEmpty())
                {
                    passwordNode.clearAttribute(CoreNodeConstants.VALUE);
                }
                else
                {
                    passwordNode.setAttribute(CoreNodeConstants.VALUE, password);
                }

                // Devices are updated after either a clear or a set in this branch.
                DeviceSettings.setDevicePasswordOnDevices(saveToNode);
                error = null;
            }


        } catch (CJDataValueException e)
        {
            e.printStackTrace();
            error = new BasicEditorFieldError("Failed to save notes", ErrorLevel.Fatal);
        }

        if (error != null || previousHadAnError)
            editorFieldUIObserverLord.notifyStateUpdated();

        return error;
    }

    public boolean matchesCoreEditorFieldType(EnumSet<CoreEditorFieldTypes> types)
    {
        return types.contains(CoreEditorFieldTypes.Other);
    }
}
