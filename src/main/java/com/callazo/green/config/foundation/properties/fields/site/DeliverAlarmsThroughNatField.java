/*
 * Boolean site-editor field backed by the site's server-behind-NAT flag and tied to an
 * EnableNatForSiteField. The constructor registers an observer on that field, so each of its value
 * changes calls updateState, which forces this value to true while devices are behind a NAT and
 * then refreshes the UI. isEnabled locks this field while the NAT field is true. save writes the
 * value to the node and turns any exception into a field error.
 */
package com.callazo.green.config.foundation.properties.fields.site;

import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.fields.AbstractBooleanEditorCoreNodeField;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;

/**
 * EditorField that is used to determine whether alarms will be delivered
 * through a NAT to the server.
 */
public class DeliverAlarmsThroughNatField extends AbstractBooleanEditorCoreNodeField<CoreSiteNode>
{
    private EnableNatForSiteField enableNatForSiteField;

    public DeliverAlarmsThroughNatField(boolean isEnabled, EnableNatForSiteField enableNatForSiteField)
    {
        super(isEnabled);
        this.enableNatForSiteField = enableNatForSiteField;
        // The observer is added once per instance, so every later value change on the NAT field
        // reaches updateState.
        enableNatForSiteField.addEditorFieldValueChangeObserver(new EditorField.EditorFieldValueChangeObserver()
        {
            public void valueChanged()
            {
                updateState();
            }
        });
    }

    public String getFieldName()
    {
        return "Deliver alarms from this site to the server through a NAT";
    }

    public void initialize(final CoreSiteNode coreNode, final PropertiesCoreNodeEditor propertiesEditor)
    {
        initialize(coreNode.isServerBehindNat(), propertiesEditor);
    }

    public EditorFieldError save(CoreSiteNode saveToNode)
    {
        // Remembers an earlier failure so the UI is notified when that error clears, not only when
        // a new error appears.
        boolean previousHadAnError = error != null;
        error = null;

        try
        {
            saveToNode.setServerBehindNat(getValue());
        } catch (Exception e)
        {
            e.printStackTrace();
            error = new BasicEditorFieldError("Unexpected error occurred while saving NAT settings for site");
        }
        if (error != null || previousHadAnError)
            editorFieldUIObserverLord.notifyStateUpdated();
        return error;
    }

    public boolean isEnabled()
    {
        // Example: a field built as enabled still reads as disabled while devices are behind a
        // NAT, because updateState has already forced its value to true.
        return super.isEnabled() && !enableNatForSiteField.getValue();
    }

    private void updateState()
    {
        // Setting the NAT field to false leaves this value as it was; only true forces it.
        if (enableNatForSiteField.getValue())
            setValue(true);
        editorFieldUIObserverLord.notifyStateUpdated();
    }
}
