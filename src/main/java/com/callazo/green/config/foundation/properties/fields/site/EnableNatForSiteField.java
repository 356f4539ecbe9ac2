/*
 * Boolean site-editor field loaded from and saved to the site's devices-behind-NAT flag;
 * DeliverAlarmsThroughNatField observes its value changes and locks itself while this value is
 * true.
 */
package com.callazo.green.config.foundation.properties.fields.site;

import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.fields.AbstractBooleanEditorCoreNodeField;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;

/**
 * EditorField that is used to determine if devices under the site are behind a NAT
 */
public class EnableNatForSiteField extends AbstractBooleanEditorCoreNodeField<CoreSiteNode>
{
    public EnableNatForSiteField(boolean isEnabled)
    {
        super(isEnabled);
    }

    public String getFieldName()
    {
        return "Devices under this site are behind a NAT";
    }

    public void initialize(final CoreSiteNode coreNode, final PropertiesCoreNodeEditor propertiesEditor)
    {
        initialize(coreNode.areDevicesBehindNat(), propertiesEditor);
    }

    public EditorFieldError save(CoreSiteNode saveToNode)
    {
        // The notification below fires when a new error is set or a previous one clears; a success
        // that follows a success stays silent.
        boolean previousHadAnError = error != null;
        error = null;

        try
        {
            // Only CoreNotFoundException is caught here; any other exception from the setter
            // reaches the caller.
            saveToNode.setDevicesBehindNat(getValue());
        } catch (CoreNotFoundException e)
        {
            e.printStackTrace();
            error = new BasicEditorFieldError("Unexpected error occurred while saving NAT settings for site");
        }
        if (error != null || previousHadAnError)
            editorFieldUIObserverLord.notifyStateUpdated();
        return error;
    }
}
