/*
 * Shows an enumeration editor field as a combo box inside a header panel. Picking an entry calls
 * the field's setValue with that choice. updateState, called by the field as this UI's listener,
 * rebuilds the box from the field's choices and current choice, then sets the enabled state and
 * the error display. A flag raised during that rebuild keeps the box's action events from being
 * sent back to the field. The box is enabled only when both the local setEnabled flag and the
 * field allow it.
 */
package com.callazo.green.toolscommon.properties.swing.fields;

import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.ErrorLevel;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EnumerationEditorField;
import com.callazo.green.toolscommon.properties.swing.fields.components.BasicEditableFieldPanel;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.MouseListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.ListCellRenderer;
import javax.swing.border.Border;

/**
 * A combo box under a header showing an enumeration editor field: picking an entry sets the
 * field's choice, and the box follows the field's choices, value, enabled state and error.
 *
 * @param <F> type of the field shown
 */
public class EnumerationSwingEditorField<F extends EnumerationEditorField> implements SwingEditorField<F>, EditorField.EditorFieldUI
{
    protected JComboBox comboBox;
    protected BasicEditableFieldPanel component;
    private F enumerationEditorField;
    private boolean enabled = true;
    private boolean showErrorMessage = true;
    /**
     * True only during the model rebuild, so action events fired by it are ignored.
     */
    private boolean updatingFromField;
    /**
     * The box's border and text colour as first built, restored whenever the error clears.
     */
    private Border noErrorBorder;
    private Color noErrorTextColor;

    /**
     * @param header the text above the box, or null for none
     * @param isEditable has no lasting effect: whether the user may change the choice is the
     *                   field's own enabled state and setEnabled
     */
    public EnumerationSwingEditorField(String header, boolean isEditable)
    {
        // setupComboBox can be overridden and runs from this constructor, before any subclass
        // field initializers. The border and colour are read after it, so they belong to the box
        // it built.
        setupComboBox(header);
        noErrorBorder = comboBox.getBorder();
        noErrorTextColor = comboBox.getForeground();
        comboBox.addActionListener(e -> {
            if (!updatingFromField && enumerationEditorField != null)
                notifyComboBoxValueChanged();
        });
    }

    /**
     * Builds comboBox and component; subclasses may wrap the box in a larger panel.
     */
    protected void setupComboBox(String header)
    {
        comboBox = new JComboBox();
        component = createEditableFieldPanel(header, comboBox, null);
    }

    protected BasicEditableFieldPanel createEditableFieldPanel(String header, JComboBox enumerationComboBox, Character mnemonic)
    {
        return new BasicEditableFieldPanel(header, mnemonic, enumerationComboBox);
    }

    @SuppressWarnings("unchecked")
    private void notifyComboBoxValueChanged()
    {
        Object selected = comboBox.getSelectedItem();
        // Anything that is not a choice, such as a null selection, is ignored.
        if (selected instanceof EnumerationEditorField.EnumerationChoice)
            enumerationEditorField.setValue((EnumerationEditorField.EnumerationChoice) selected);
    }

    public void setEnumerationEditorField(F enumerationEditorField)
    {
        if (this.enumerationEditorField != null)
            this.enumerationEditorField.removeEditorFieldUI(this);
        this.enumerationEditorField = enumerationEditorField;
        if (enumerationEditorField != null)
        {
            enumerationEditorField.addEditorFieldUI(this);
            updateState();
        }
    }

    public F getEditorField()
    {
        return enumerationEditorField;
    }

    public void setShowErrorMessage(boolean showErrorMessage)
    {
        this.showErrorMessage = showErrorMessage;
        // Without a field there is nothing to redraw; the flag then applies at the next
        // updateState.
        if (enumerationEditorField != null)
            updateState();
    }

    @SuppressWarnings("unchecked")
    public void setListCellRenderer(ListCellRenderer renderer)
    {
        comboBox.setRenderer(renderer);
    }

    /**
     * Enables or disables the Swing field, on top of the field's own enabled state.
     */
    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
        // With a field, the enabled state is recomputed together with the field's own; without
        // one, the box just takes the flag.
        if (enumerationEditorField != null)
            updateState();
        else
            comboBox.setEnabled(enabled);
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setVisible(boolean visible)
    {
        component.setVisible(visible);
    }

    public void addMouseListener(MouseListener listener)
    {
        comboBox.addMouseListener(listener);
    }

    public final void updateState()
    {
        if (enumerationEditorField == null)
            return;
        updateStateInternal();
    }

    /**
     * Refills the box from the field's choices, selects the current choice, and shows the error.
     */
    @SuppressWarnings("unchecked")
    protected void updateStateInternal()
    {
        updatingFromField = true;
        try
        {
            List choices = enumerationEditorField.getChoices();
            Object current = enumerationEditorField.getCurrentChoice();
            // A fresh model is built on every update, so any change to the list of choices shows
            // in full.
            DefaultComboBoxModel model = new DefaultComboBoxModel(choices.toArray());
            // The current choice is appended when the list lacks it, as when a list narrowed to
            // common choices leaves it out, so the box can still show it. getIndexOf matches by
            // equals.
            if (current != null && model.getIndexOf(current) < 0)
                model.addElement(current);
            // A null current choice leaves the box with nothing selected.
            model.setSelectedItem(current);
            comboBox.setModel(model);
        }
        finally
        {
            updatingFromField = false;
        }
        comboBox.setEnabled(enabled && enumerationEditorField.isEnabled());
        showError(enumerationEditorField.getError());
    }

    private void showError(EditorFieldError error)
    {
        if (error == null || error.getErrorLevel() == ErrorLevel.None)
        {
            comboBox.setBorder(noErrorBorder);
            comboBox.setForeground(noErrorTextColor);
            comboBox.setToolTipText(null);
            component.removeErrorMessage();
            return;
        }
        Color color = error.getErrorLevel() == ErrorLevel.Fatal ? Color.red : Color.yellow.darker();
        // A coloured line with one pixel of padding inside it marks the error: red for Fatal,
        // darkened yellow for other levels except None.
        comboBox.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(color), BorderFactory.createEmptyBorder(1, 1, 1, 1)));
        comboBox.setForeground(color);
        comboBox.setToolTipText(error.getMessage());
        // When messages are turned off, the border, colour and tooltip still show the error, but
        // the panel gets no message line.
        if (showErrorMessage)
            component.setErrorMessage(error.getMessage());
        else
            component.removeErrorMessage();
    }

    public JComponent getComponent()
    {
        return component;
    }

    public void requestFocus()
    {
        comboBox.requestFocus();
    }

    public void setFont(Font font)
    {
        comboBox.setFont(font);
        component.setFont(font);
    }

    public void cleanup()
    {
        if (enumerationEditorField != null)
            enumerationEditorField.removeEditorFieldUI(this);
    }
}
