/*
 * Edits the base network number held at a fixed tool settings path, using the given node only to
 * reach its session. initialize pulls the stored string into the inherited number field. save
 * checks the text with the content-only network number rule, stores it on success, and notifies UI
 * observers when the error state needs redrawing. validate shares that same rule, so a value that
 * passes validate also passes in save.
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
 * Properties menu field for `/trees/config/system/toolsettings/networknumber_base`.
 */
public class BaseNetworkNumberField extends AbstractNumberEditorCoreNodeField implements EditorCoreNodeField, NumberEditorCoreNodeField
{
    private static final String BASE_NUMBER_PATH = "/trees/config/system/toolsettings/networknumber_base";

    public BaseNetworkNumberField(boolean fieldEnabled)
    {
        super(fieldEnabled);
    }

    @Override
    public String getFieldName()
    {
        return "Base Network Number";
    }

    @Override
    public void initialize(CoreNode coreNode, PropertiesCoreNodeEditor propertiesEditor)
    {
        // The lookup goes through the session, so any node from that session yields the same base
        // network number.
        CoreNode networkNumberCoreNode = coreNode.getSession().getExpectedNode(BASE_NUMBER_PATH);
        String baseNetworkNumber = networkNumberCoreNode.getValueString();
        initialize(baseNetworkNumber, propertiesEditor);
    }

    public EditorFieldError validate(String value)
    {
        return ValidationService.validateNetworkNumberContentOnly(getFieldName(), value);
    }

    @Override
    public EditorFieldError save(CoreNode saveToNode)
    {
        // The prior error state is recorded first so that a correction after a failed save still
        // triggers a UI refresh.
        boolean previousHadAnError = error != null;
        String baseNetworkNumber = getValue();
        error = ValidationService.validateNetworkNumberContentOnly(getFieldName(), baseNetworkNumber);
        if (error == null)
        {
            CoreNode networkNumberCoreNode = saveToNode.getSession().getExpectedNode(BASE_NUMBER_PATH);
            // This write is reached only when the content-only check returned null, so invalid
            // text never replaces the stored number.
            networkNumberCoreNode.setValueString(baseNetworkNumber);
        }
        // For example, an invalid value notifies, fixing a previously invalid value notifies, and
        // re-saving a valid value stays quiet.
        if (error != null || previousHadAnError)
        {
            editorFieldUIObserverLord.notifyStateUpdated();
        }
        // A null return means the number was written, and a non-null return carries the message
        // the UI was just told to show.
        return error;
    }

}
