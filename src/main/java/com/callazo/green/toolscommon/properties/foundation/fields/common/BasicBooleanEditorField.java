package com.callazo.green.toolscommon.properties.foundation.fields.common;

import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.PropertiesEditor;

/**
 * A yes/no editor field: keeps its original and current value; it has no error of its own.
 */
public class BasicBooleanEditorField extends AbstractEditorField implements BooleanEditorField
{
    private boolean originalValue;
    private boolean value;

    public BasicBooleanEditorField(boolean isEnabled)
    {
        super(isEnabled);
    }

    /**
     * Sets the value the field starts from; hasMadeChanges compares against it.
     */
    public void initialize(boolean value)
    {
        // Both values are set together, so a freshly initialized field reports no changes; no
        // value change is fired here.
        this.originalValue = value;
        this.value = value;
        checkForErrors();
    }

    /**
     * Sets the value the field starts from and adds the field to the editor.
     */
    @SuppressWarnings("unchecked")
    public void initialize(boolean value, PropertiesEditor editor)
    {
        // The value is set before the field is added, so the editor only ever sees an initialized
        // field.
        initialize(value);
        editor.add(this);
    }

    public boolean getValue()
    {
        return value;
    }

    public boolean getOriginalValue()
    {
        return originalValue;
    }

    public void setValue(boolean value)
    {
        // Setting the value already held fires nothing, so observers hear only real changes.
        if (this.value == value)
            return;
        this.value = value;
        fireValueChanged();
    }

    public void toggleValue()
    {
        setValue(!value);
    }

    public String getValueAsString()
    {
        return Boolean.toString(value);
    }

    public boolean hasMadeChanges()
    {
        return value != originalValue;
    }

    protected EditorFieldError validate()
    {
        // A yes/no value is always acceptable, so there is never an error of its own.
        return null;
    }

    public String toString()
    {
        return getClass().getSimpleName() + ": " + value + " " + dumpErrorForDebugPurposes();
    }
}
