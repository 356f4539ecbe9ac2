package com.callazo.green.toolscommon.properties.foundation.fields.common;

import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.PropertiesEditor;

/**
 * Base of the fields whose value is kept by the subclass in its own form (lists, groups of
 * settings); it has no error unless the subclass checks one.
 */
public abstract class AbstractGenericEditorField extends AbstractEditorField
{
    protected AbstractGenericEditorField(boolean isEnabled)
    {
        super(isEnabled);
    }

    /**
     * Checks the value the subclass set up and adds the field to the editor.
     */
    @SuppressWarnings("unchecked")
    public void initialize(PropertiesEditor propertiesEditor)
    {
        // The value is checked before the field is added, so the editor sees its error. With a
        // null editor the field is only checked.
        checkForErrors();
        if (propertiesEditor != null)
            propertiesEditor.add(this);
    }

    protected EditorFieldError validate()
    {
        return null;
    }

    /**
     * Tells the UIs and observers that the value changed.
     */
    public void fireValueChanged()
    {
        // This is public so code holding the value outside the field can report its changes.
        super.fireValueChanged();
    }
}
