package com.callazo.green.toolscommon.properties.swing.fields;

import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.ErrorLevel;
import com.callazo.green.toolscommon.properties.foundation.fields.common.BooleanEditorField;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;

import java.awt.Color;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

/**
 * A check box showing a yes/no editor field: ticking it sets the field, and it follows the
 * field's value, enabled state and error.
 */
public class BooleanSwingEditorField extends JCheckBox implements SwingEditorField<BooleanEditorField>, EditorField.EditorFieldUI
{
    private BooleanEditorField booleanEditorField;
    private boolean updatingFromField;
    private Color normalForeground;

    public BooleanSwingEditorField(String labelText)
    {
        super(labelText);
        normalForeground = getForeground();
        addItemListener(e -> {
            if (!updatingFromField && booleanEditorField != null)
                booleanEditorField.setValue(isSelected());
        });
    }

    public void setBooleanEditorField(BooleanEditorField booleanEditorField)
    {
        if (this.booleanEditorField != null)
            this.booleanEditorField.removeEditorFieldUI(this);
        this.booleanEditorField = booleanEditorField;
        if (booleanEditorField != null)
        {
            booleanEditorField.addEditorFieldUI(this);
            updateState();
        }
    }

    public BooleanEditorField getEditorField()
    {
        return booleanEditorField;
    }

    public void setLabelText(String labelText)
    {
        setText(labelText);
    }

    /**
     * Turns the value over, as a click would.
     */
    public void toggleValue()
    {
        if (booleanEditorField != null)
            booleanEditorField.setValue(!booleanEditorField.getValue());
    }

    public void updateState()
    {
        if (booleanEditorField == null)
            return;
        updatingFromField = true;
        try
        {
            setSelected(booleanEditorField.getValue());
        }
        finally
        {
            updatingFromField = false;
        }
        setEnabled(booleanEditorField.isEnabled());
        EditorFieldError error = booleanEditorField.getError();
        if (error == null || error.getErrorLevel() == ErrorLevel.None)
        {
            setForeground(normalForeground);
            setToolTipText(null);
        }
        else
        {
            setForeground(error.getErrorLevel() == ErrorLevel.Fatal ? Color.red : Color.yellow.darker());
            setToolTipText(error.getMessage());
        }
    }

    public JComponent getComponent()
    {
        return this;
    }

    public void cleanup()
    {
        if (booleanEditorField != null)
            booleanEditorField.removeEditorFieldUI(this);
    }
}
