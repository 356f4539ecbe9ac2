/*
 * Mirrors a yes/no editor field in a check box. User clicks are written into the field, and
 * updateState, called by the field as this UI's listener, copies the field's value, enabled state
 * and error back into the box. A flag set during that copy keeps the box's item listener from
 * writing the value straight back into the field. The box is enabled only when both the local
 * setEnabled flag and the field allow it.
 */
package com.callazo.green.toolscommon.properties.swing.fields;

import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.ErrorLevel;
import com.callazo.green.toolscommon.properties.foundation.fields.common.BooleanEditorField;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.MouseListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

/**
 * A check box showing a yes/no editor field: ticking it sets the field, and it follows the
 * field's value, enabled state and error.
 */
public class BooleanSwingEditorField implements SwingEditorField<BooleanEditorField>, EditorField.EditorFieldUI
{
    private final JCheckBox checkBox;
    /**
     * Captured before any error colouring, so updateState can restore the normal text colour.
     */
    private final Color normalForeground;
    private BooleanEditorField booleanEditorField;
    /**
     * True only while updateState sets the box, so that item events it causes are not fed back to
     * the field.
     */
    private boolean updatingFromField;
    private boolean enabled = true;

    public BooleanSwingEditorField(String labelText)
    {
        checkBox = new JCheckBox(labelText);
        normalForeground = checkBox.getForeground();
        checkBox.addItemListener(e -> {
            if (!updatingFromField && booleanEditorField != null)
                booleanEditorField.setValue(checkBox.isSelected());
        });
    }

    /**
     * Passing null detaches from the old field and leaves the box showing what it last showed.
     */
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
        checkBox.setText(labelText);
    }

    /**
     * Turns the value over, as a click would.
     */
    public void toggleValue()
    {
        // Changes the field rather than the box; the box takes the new value when updateState
        // runs.
        if (booleanEditorField != null)
            booleanEditorField.setValue(!booleanEditorField.getValue());
    }

    public boolean isSelected()
    {
        return checkBox.isSelected();
    }

    /**
     * Enables or disables the check box, on top of the field's own enabled state.
     */
    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
        checkBox.setEnabled(enabled && (booleanEditorField == null || booleanEditorField.isEnabled()));
    }

    public void setVisible(boolean visible)
    {
        checkBox.setVisible(visible);
    }

    public boolean isVisible()
    {
        return checkBox.isVisible();
    }

    public void setHorizontalAlignment(int alignment)
    {
        checkBox.setHorizontalAlignment(alignment);
    }

    public void addMouseListener(MouseListener listener)
    {
        checkBox.addMouseListener(listener);
    }

    public void updateState()
    {
        if (booleanEditorField == null)
            return;
        // setSelected fires an item event when the state changes; without the flag, that event
        // would call setValue on the field with the value just read from it. The finally block
        // clears the flag even if the call throws.
        updatingFromField = true;
        try
        {
            checkBox.setSelected(booleanEditorField.getValue());
        }
        finally
        {
            updatingFromField = false;
        }
        checkBox.setEnabled(enabled && booleanEditorField.isEnabled());
        EditorFieldError error = booleanEditorField.getError();
        if (error == null || error.getErrorLevel() == ErrorLevel.None)
        {
            checkBox.setForeground(normalForeground);
            checkBox.setToolTipText(null);
        }
        else
        {
            // Fatal errors colour the text red; any other level except None uses a darkened
            // yellow, and the message becomes the tooltip.
            checkBox.setForeground(error.getErrorLevel() == ErrorLevel.Fatal ? Color.red : Color.yellow.darker());
            checkBox.setToolTipText(error.getMessage());
        }
    }

    public JComponent getComponent()
    {
        return checkBox;
    }

    public void requestFocus()
    {
        checkBox.requestFocus();
    }

    public void setFont(Font font)
    {
        checkBox.setFont(font);
    }

    public void cleanup()
    {
        if (booleanEditorField != null)
            booleanEditorField.removeEditorFieldUI(this);
    }
}
