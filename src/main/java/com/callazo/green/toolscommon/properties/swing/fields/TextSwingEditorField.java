/*
 * Binds a JTextField, laid out in a BasicEditableFieldPanel, to a TextEditorField in both
 * directions. Typing reaches textChanged through the document listener and is pushed to the field
 * with setValue. setTextEditorField registers this object as a UI of the field and runs
 * updateState, which copies the value back, sets the enabled state and shows the field's error.
 * The updatingFromField flag links the two paths, so text written by updateState is not sent back
 * as a new value.
 */
package com.callazo.green.toolscommon.properties.swing.fields;

import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.ErrorLevel;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;
import com.callazo.green.toolscommon.properties.foundation.fields.common.TextEditorField;
import com.callazo.green.toolscommon.properties.swing.fields.components.BasicEditableFieldPanel;

import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A text field showing a TextEditorField: typing sets the field's value, and the field's error is
 * shown by the border, the text color and a message below.
 */
public class TextSwingEditorField<T extends TextEditorField> implements SwingEditorField<T>, EditorField.EditorFieldUI
{
    private final JTextField textField;
    private final BasicEditableFieldPanel component;
    /**
     * Captured from the text field that createTextField made, so clearing an error restores that
     * field's own default border and colour, such as the look of a JPasswordField in a subclass.
     */
    private final Border noErrorBorder;
    private final Color noErrorTextColor;
    private T textEditorField;
    /**
     * Editing is allowed only when this flag and the field's isEnabled are both true.
     */
    private boolean isEditable = true;
    private boolean showErrorMessage = true;
    /**
     * True only while updateState calls setText, so the document events raised by that call are
     * not turned back into setValue.
     */
    private boolean updatingFromField = false;

    public TextSwingEditorField(String fieldName)
    {
        this(fieldName, null);
    }

    public TextSwingEditorField(String fieldName, Character mnemonic)
    {
        // createTextField is an overridable call made during construction, so an override runs
        // before the subclass's own fields are set and must not depend on them.
        textField = createTextField();
        noErrorBorder = textField.getBorder();
        noErrorTextColor = textField.getForeground();
        textField.getDocument().addDocumentListener(new DocumentListener()
        {
            public void insertUpdate(DocumentEvent e)
            {
                textChanged();
            }

            public void removeUpdate(DocumentEvent e)
            {
                textChanged();
            }

            public void changedUpdate(DocumentEvent e)
            {
                textChanged();
            }
        });
        component = createEditableFieldPanel(fieldName, textField, mnemonic);
    }

    protected JTextField createTextField()
    {
        return new JTextField();
    }

    /**
     * Builds the panel around the text field; subclasses add their own parts (e.g. a button).
     */
    protected BasicEditableFieldPanel createEditableFieldPanel(String fieldName, JTextField textField, Character mnemonic)
    {
        return new BasicEditableFieldPanel(fieldName, mnemonic, textField);
    }

    private void textChanged()
    {
        // Ignores text written by updateState, and any typing before a field is attached.
        if (!updatingFromField && textEditorField != null)
            textEditorField.setValue(textField.getText());
    }

    public void setTextEditorField(T textEditorField)
    {
        // Unregistering from the old field first stops it from updating this UI after the switch.
        if (this.textEditorField != null)
            this.textEditorField.removeEditorFieldUI(this);
        this.textEditorField = textEditorField;
        textEditorField.addEditorFieldUI(this);
        updateState();
    }

    public T getEditorField()
    {
        return textEditorField;
    }

    public void updateState()
    {
        String value = textEditorField.getValue();
        if (value == null)
            value = "";
        // Only text that differs is written, so a value that already matches what was typed leaves
        // the document and caret alone. A null value is shown as empty text: null against an empty
        // field writes nothing.
        if (!value.equals(textField.getText()))
        {
            updatingFromField = true;
            try
            {
                textField.setText(value);
            }
            finally
            {
                updatingFromField = false;
            }
        }
        enableTextField(isEditable && textEditorField.isEnabled());
        showError(textEditorField.getError());
    }

    private void showError(EditorFieldError error)
    {
        if (error == null || error.getErrorLevel() == ErrorLevel.None)
        {
            textField.setBorder(noErrorBorder);
            textField.setForeground(noErrorTextColor);
            textField.setToolTipText(null);
            component.removeErrorMessage();
            return;
        }
        // Fatal is red; any other level that is not None, such as a warning, gets dark yellow.
        Color color = error.getErrorLevel() == ErrorLevel.Fatal ? Color.red : Color.yellow.darker();
        textField.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(color), BorderFactory.createEmptyBorder(1, 1, 1, 1)));
        textField.setForeground(color);
        // The tooltip keeps the message even when the message line below the field is turned off.
        textField.setToolTipText(error.getMessage());
        if (showErrorMessage)
            component.setErrorMessage(error.getMessage());
        else
            component.removeErrorMessage();
    }

    /**
     * Shows or hides the error text under the field; the field is still marked.
     */
    public void setShowErrorMessage(boolean showErrorMessage)
    {
        this.showErrorMessage = showErrorMessage;
        if (textEditorField != null)
            updateState();
    }

    public void addFocusListener(java.awt.event.FocusListener listener)
    {
        textField.addFocusListener(listener);
    }

    protected void enableTextField(boolean isEnabled)
    {
        textField.setEnabled(isEnabled);
    }

    public void setEditable(boolean isEditable)
    {
        this.isEditable = isEditable;
        // Before a field is attached, only the text field's enabled state is set. Attaching later
        // runs updateState, which combines this flag with the field's isEnabled.
        if (textEditorField != null)
            updateState();
        else
            enableTextField(isEditable);
    }

    /**
     * Same as setEditable: the field can be typed in only when enabled here and by its field.
     */
    public void setEnabled(boolean isEnabled)
    {
        setEditable(isEnabled);
    }

    public void addMouseListener(java.awt.event.MouseListener listener)
    {
        textField.addMouseListener(listener);
    }

    public String getText()
    {
        return textField.getText();
    }

    protected JTextField getTextField()
    {
        return textField;
    }

    public JComponent getComponent()
    {
        return component;
    }

    public Font getFont()
    {
        return textField.getFont();
    }

    public void setFont(Font font)
    {
        // The panel's setFont also sets its header and error labels.
        component.setFont(font);
        textField.setFont(font);
    }

    public void requestFocus()
    {
        textField.requestFocus();
    }

    public void cleanup()
    {
        // The field stays referenced, so getEditorField still returns it after cleanup.
        if (textEditorField != null)
            textEditorField.removeEditorFieldUI(this);
    }
}
