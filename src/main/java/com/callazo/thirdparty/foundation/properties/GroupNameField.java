/*
 * Edits a discovered object group's name and, on save, writes it straight onto the group. Input
 * checks come from the reference name field it extends. The uniqueness check happens only at save
 * time, by asking the grouping editor for a group that already has the new name.
 */
package com.callazo.thirdparty.foundation.properties;

import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.ErrorCode;
import com.callazo.green.toolscommon.properties.foundation.fields.advanced.ReferenceNameField;
import com.callazo.green.toolscommon.properties.foundation.fields.common.SelfSavingEditorField;
import com.callazo.thirdparty.foundation.DiscoveredObjectGroup;
import com.callazo.thirdparty.foundation.DiscoveredObjectsGroupingEditor;

/**
 * Field that enables editing of a group name.
 * Any group name is valid as long as its not duplicate of another group name
 *
 */
public class GroupNameField extends ReferenceNameField implements SelfSavingEditorField<DiscoveredObjectGroup>
{
    public static enum ErrorCodes implements ErrorCode
    {
        AlreadyInUse
    }

    /**
     * Grouping editor used during save to look up other groups by name.
     */
    private DiscoveredObjectsGroupingEditor editor;

    public GroupNameField(boolean editable, DiscoveredObjectsGroupingEditor editor)
    {
        super(editable);
        this.editor = editor;
    }

    @Override
    protected String getFieldName()
    {
        return "Name";
    }

    @Override
    public EditorFieldError validate(String value)
    {
        EditorFieldError error = super.validate(value);
        if (error != null)
            return error;

        return null;
    }

    /**
     * Reads the field value, and only if it was changed looks for a group already carrying that
     * name, so an untouched name is never checked; a hit sets an AlreadyInUse error. The name is
     * written to objectGroup with setNameInternal even when that error is set, and error is then
     * returned to the caller.
     */
    public EditorFieldError save(DiscoveredObjectGroup objectGroup)
    {
        String value = getValue();

        if (hasMadeChanges())
        {
            DiscoveredObjectGroup group = editor.findGroup(value);
            if (group != null)
            {
                // found existing group with that name
                error = new BasicEditorFieldError("Group name already in use", ErrorCodes.AlreadyInUse);
            }
        }

        objectGroup.setNameInternal(value);
        return error;
    }
}
