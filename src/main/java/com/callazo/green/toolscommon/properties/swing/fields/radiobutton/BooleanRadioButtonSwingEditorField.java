/*
 * Binds one radio button to one value of a yes/no editor field, in both directions. When a click
 * selects the button, its represented value is written into the field. The field calls updateState
 * through the EditorFieldUI registration, which reselects the button to match the field. Nothing
 * is written until setBooleanEditorField has given the button a field. The updatingFromField flag
 * stops the field's own updates from coming back as writes.
 */
package com.callazo.green.toolscommon.properties.swing.fields.radiobutton;

import com.callazo.green.toolscommon.properties.foundation.fields.common.BooleanEditorField;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;
import com.callazo.green.toolscommon.properties.swing.fields.SwingEditorField;

import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.JRadioButton;

/**
 * A radio button standing for one value of a yes/no editor field: two of them (one for true, one
 * for false) in a RadioButtonEditorFieldGroup show the field as a choice between two texts.
 */
public class BooleanRadioButtonSwingEditorField implements SwingEditorField<BooleanEditorField>, EditorField.EditorFieldUI
{
    private final JRadioButton radioButton;
    private final boolean representedValue;
    private BooleanEditorField booleanEditorField;
    /**
     * True only while updateState sets the selection, so the item listener does not write the
     * value it was just given back into the field.
     */
    private boolean updatingFromField;

    /**
     * @param representedValue the value of the field this button selects
     */
    public BooleanRadioButtonSwingEditorField(String labelText, boolean representedValue)
    {
        this.radioButton = new JRadioButton(labelText);
        this.representedValue = representedValue;
        radioButton.addItemListener(e -> {
            // Only selection writes. The button that loses the selection inside the group stays
            // silent, so one click makes one setValue call.
            if (!updatingFromField && booleanEditorField != null && radioButton.isSelected())
                booleanEditorField.setValue(this.representedValue);
        });
    }

    public void setBooleanEditorField(BooleanEditorField booleanEditorField)
    {
        // Unregisters from the previous field first, so an old field can no longer call
        // updateState and move this button.
        if (this.booleanEditorField != null)
            this.booleanEditorField.removeEditorFieldUI(this);
        this.booleanEditorField = booleanEditorField;
        if (booleanEditorField != null)
        {
            booleanEditorField.addEditorFieldUI(this);
            // Syncs the button at once, without waiting for the field's next notification.
            updateState();
        }
    }

    public BooleanEditorField getEditorField()
    {
        return booleanEditorField;
    }

    JRadioButton getRadioButton()
    {
        return radioButton;
    }

    public void updateState()
    {
        if (booleanEditorField == null)
            return;
        updatingFromField = true;
        try
        {
            // For example, a button standing for false is selected only while the field holds
            // false.
            radioButton.setSelected(booleanEditorField.getValue() == representedValue);
        }
        finally
        {
            updatingFromField = false;
        }
        radioButton.setEnabled(booleanEditorField.isEnabled());
    }

    public void setVisible(boolean visible)
    {
        radioButton.setVisible(visible);
    }

    public JComponent getComponent()
    {
        return radioButton;
    }

    public void requestFocus()
    {
        radioButton.requestFocus();
    }

    public void setFont(Font font)
    {
        radioButton.setFont(font);
    }

    public void cleanup()
    {
        // Only unregisters from the field; the field reference is kept, so getEditorField still
        // returns it.
        if (booleanEditorField != null)
            booleanEditorField.removeEditorFieldUI(this);
    }
}
