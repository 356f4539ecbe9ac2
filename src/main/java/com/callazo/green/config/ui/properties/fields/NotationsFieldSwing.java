/*
 * A multi-line notes editor bound to a NotationsField. setNotationsField stores the model,
 * registers this widget as its UI, attaches the focus listener and refreshes the display. When
 * focus is lost, the text area's contents are written back to the model and validated. A refresh
 * copies the model value into the text area, keeps the caret in range, sets editability and
 * background, and re-validates. checkValidity styles the text area by error level and shows or
 * hides an error area that is created on first use at the top of the panel. cleanup undoes the
 * registration and the listener.
 */
package com.callazo.green.config.ui.properties.fields;

import com.callazo.green.config.foundation.properties.fields.EditorCoreNodeField;
import com.callazo.green.config.foundation.properties.fields.NotationsField;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.ErrorLevel;
import com.callazo.green.toolscommon.properties.swing.fields.SwingEditorField;
import com.callazo.green.toolscommon.properties.swing.fields.SwingEditorFieldUtility;
import com.callazo.green.toolscommon.properties.swing.fields.components.AbstractEditableFieldErrorPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.SoftBevelBorder;

public class NotationsFieldSwing implements SwingEditorField
{
    private JTextArea notesTextField = new JTextArea();
    private JComponent component;
    private NotationsField notesField;
    /**
     * Created once so that cleanup removes the same instance that setNotationsField added.
     */
    private FocusAdapter focusAdapter;
    protected JTextArea errorField;
    /**
     * When false, the border, colour and tooltip still reflect the error, but no message area is
     * shown.
     */
    private boolean showErrorMessage = true;
    protected EditorFieldError error;

    public NotationsFieldSwing()
    {
        component = createNotesTab();

        focusAdapter = new FocusAdapter()
        {
            public void focusLost(FocusEvent e)
            {
                // The model is updated first, so the validation that follows checks the text the
                // user just typed.
                notesField.setValue(notesTextField.getText());
                checkValidity();
            }
        };
        notesTextField.setFont(UIManager.getFont("TextField.font"));
    }

    private JComponent createNotesTab()
    {
        JPanel panel = new JPanel(new BorderLayout());

        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        notesTextField.setLineWrap(true);
        notesTextField.setWrapStyleWord(true);
        notesTextField.setBorder(new SoftBevelBorder(SoftBevelBorder.LOWERED));

        panel.add(notesTextField);

        return panel;
    }

    /**
     * This refreshes synchronously rather than through invokeLater as updateState does. notesField
     * must be non-null.
     */
    public void setNotationsField(NotationsField notesField)
    {
        this.notesField = notesField;
        this.notesField.addEditorFieldUI(this);
        notesTextField.addFocusListener(focusAdapter);

        updateStateInternally();
    }

    /**
     * Deferred to the event thread, so this can be called from a model change on any thread.
     */
    public void updateState()
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                updateStateInternally();
            }
        });
    }

    private void updateStateInternally()
    {
        // The caret is read before setText so the user's position survives a refresh. For example,
        // caret 12 with new text "hello" (length 5) becomes 4, and empty text gives -1, which is
        // then raised to 0.
        int caretLocation = notesTextField.getCaretPosition();
        // The value's length is read below, so getValue must not return null here.
        String text = notesField.getValue();
        notesTextField.setText(text);

        if (caretLocation > text.length())
        {
            caretLocation = text.length() - 1;
        }

        if (caretLocation < 0)
        {
            caretLocation = 0;
        }

        notesTextField.setCaretPosition(caretLocation);

        // Editability follows the model's enabled state, and the background switches between the
        // UIManager active and inactive text field colours to match.
        boolean shouldBeEditable = notesField.isEnabled();
        notesTextField.setEditable(shouldBeEditable);
        Color backgroundColor;

        if (shouldBeEditable)
        {
            backgroundColor = UIManager.getColor("TextField.background");
        }

        else
        {
            backgroundColor = UIManager.getColor("TextField.inactiveBackground");
        }

        notesTextField.setBackground(backgroundColor);

        checkValidity();
    }

    /**
     * Validates the model's value, not the text area's. A null error or ErrorLevel.None gives the
     * no-error border, the normal colour, a null tooltip and a hidden message. Fatal gives the
     * fatal border and colour, and any other level gives the warning styling.
     */
    protected void checkValidity()
    {
        notesField.validate(notesField.getValue());
        EditorFieldError editorFieldError = notesField.getError();

        Color foregroundColor = SwingEditorFieldUtility.noErrorTextColor;
        String errorMessage = null;
        Border border = getNoErrorBorder();

        if (editorFieldError != null && editorFieldError.getErrorLevel() != ErrorLevel.None)
        {
            errorMessage = editorFieldError.getMessage();

            if (editorFieldError.getErrorLevel() == ErrorLevel.Fatal)
            {
                border = SwingEditorFieldUtility.fatalErrorTextBorder;
                foregroundColor = SwingEditorFieldUtility.fatalErrorTextColor;
            }

            else
            {
                border = SwingEditorFieldUtility.warningErrorTextBorder;
                foregroundColor = SwingEditorFieldUtility.warningErrorTextColor;
            }

            if (showErrorMessage)
            {
                setErrorMessage(errorMessage);
            }
        }

        else
        {
            hideErrorMessage();
        }

        notesTextField.setBorder(border);
        notesTextField.setToolTipText(errorMessage);
        notesTextField.setForeground(foregroundColor);

        // Border and error-area changes alter sizes, so the text area is invalidated and its
        // parent panel, always the one from createNotesTab, is laid out again.
        notesTextField.invalidate();
        notesTextField.getParent().validate();
    }

    /**
     * Protected so that a subclass can supply a different border for the error-free state.
     */
    protected Border getNoErrorBorder()
    {
        return SwingEditorFieldUtility.noErrorTextBorder;
    }

    private void setErrorMessage(String errorMessage)
    {
        instantiateErrorField();

        errorField.setText(errorMessage);
        errorField.setVisible(true);
    }

    /**
     * The error area is created on the first error and added once to the panel's NORTH slot, and
     * later messages reuse it. Its background and font are copied from the panel only at creation,
     * so a later setFont does not reach it.
     */
    private void instantiateErrorField()
    {
        if (errorField != null)
        {
            return;
        }

        errorField = new AbstractEditableFieldErrorPanel.BetterSizedTextArea();
        errorField.setEditable(false);
        errorField.setFocusable(false);
        errorField.setLineWrap(true);
        errorField.setWrapStyleWord(true);

        errorField.setForeground(Color.red);
        errorField.setBackground(component.getBackground());
        errorField.setBorder(BorderFactory.createEmptyBorder(0, 15, 0, 15));
        errorField.setFont(component.getFont());

        component.add(errorField, BorderLayout.NORTH);
    }

    /**
     * Before any error has occurred there is no error area, so there is nothing to hide.
     */
    private void hideErrorMessage()
    {
        if (errorField == null)
        {
            return;
        }

        errorField.setVisible(false);
    }

    public JComponent getComponent()
    {
        return component;
    }

    public void cleanup()
    {
        notesTextField.removeFocusListener(focusAdapter);
        notesField.removeEditorFieldUI(this);
    }

    public EditorCoreNodeField getEditorField()
    {
        return notesField;
    }

    /**
     * Selecting all the text lets typing replace the whole note at once.
     */
    public void requestFocus()
    {
        notesTextField.requestFocus();
        notesTextField.selectAll();
    }

    public void setFont(Font font)
    {
        component.setFont(font);
        notesTextField.setFont(font);
    }
}
