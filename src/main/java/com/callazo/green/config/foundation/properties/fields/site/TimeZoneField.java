/*
 * Site time zone field built on TimeZoneEditorField and controlled by a
 * UseWorkstationTimeZoneField. While that switch is on, this field is disabled, skips validation,
 * and save leaves the node's time zone untouched; every change of the switch revalidates and
 * refreshes the UI. For a new site with no stored zone, initialize proposes the workstation's
 * default zone.
 */
package com.callazo.green.config.foundation.properties.fields.site;

import com.callazo.green.common.CJTimeZone;
import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.fields.CoreEditorFieldTypes;
import com.callazo.green.config.foundation.properties.fields.EditorCoreNodeField;
import com.callazo.green.config.foundation.properties.fields.advanced.TimeZoneEditorField;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;

import java.util.EnumSet;
import java.util.TimeZone;

/**
 * EditorField for the site's time zone. It is disabled if the useWorkstationTimeZoneField is set to Yes.
 */
public class TimeZoneField extends TimeZoneEditorField implements EditorCoreNodeField<CoreSiteNode>
{
    private UseWorkstationTimeZoneField useWorkstationTimeZoneField;
    /**
     * Set only at construction and read only in initialize.
     */
    private boolean isNew;

    public TimeZoneField(boolean isEnabled, boolean isNew, UseWorkstationTimeZoneField useWorkstationTimeZoneField)
    {
        super(isEnabled);
        this.isNew = isNew;
        this.useWorkstationTimeZoneField = useWorkstationTimeZoneField;
        this.useWorkstationTimeZoneField.addEditorFieldValueChangeObserver(new EditorField.EditorFieldValueChangeObserver()
            {
                public void valueChanged()
                {
                    revalidate();
                    editorFieldUIObserverLord.notifyStateUpdated();
                }
            });
    }

    public boolean isEnabled()
    {
        return super.isEnabled() && !useWorkstationTimeZoneField.getValue();
    }

    public String getFieldName()
    {
        return "Time Zone";
    }

    public void initialize(final CoreSiteNode coreNode, final PropertiesCoreNodeEditor propertiesEditor)
    {
        String timeZone = coreNode.getTimeZone();
        // Loads the stored value first, which may be null or blank; for a new site the default
        // below then replaces it.
        initializeFromInternalValue(timeZone, propertiesEditor);
        if (isNew && (timeZone == null || timeZone.equals("")))
        {
            // The default zone's display name is mapped through CJTimeZone, so
            // setValueFromInternalValue receives an ID rather than a display name.
            String timeZoneDisplayName = TimeZone.getDefault().getDisplayName();
            timeZone = CJTimeZone.getTZId(timeZoneDisplayName);
            setValueFromInternalValue(timeZone);
        }
    }

    public boolean hasMadeChanges()
    {
        // A change of the switch alone makes this field report changes.
        return super.hasMadeChanges() || useWorkstationTimeZoneField.hasMadeChanges();
    }

    public EditorFieldError save(CoreSiteNode saveToNode)
    {
        if (!useWorkstationTimeZoneField.getValue())
        {
            String timeZoneID = getValueOfCurrentChoice();
            // The second argument to setTimeZone is true; save returns null in both branches.
            saveToNode.setTimeZone(timeZoneID, true);
        }
        return null;
    }

    public boolean matchesCoreEditorFieldType(EnumSet<CoreEditorFieldTypes> types)
    {
        return types.contains(CoreEditorFieldTypes.Other);
    }

    protected EditorFieldError validate()
    {
        // While the workstation zone is used, any current choice is accepted.
        if (useWorkstationTimeZoneField.getValue())
            return null;
        return super.validate();
    }
}
