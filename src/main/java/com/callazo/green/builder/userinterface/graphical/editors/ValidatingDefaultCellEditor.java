/*
 * Cell editor whose text field must pass its DocumentValidator before an edit is committed.
 * stopCellEditing asks stopEdit, which defers to the document's own stopEdit and marks a
 * ValidateableTextField red or normal, then returns false on failure so the editor stays open. A
 * field whose document is not a DocumentValidator always passes. Stopping and cancelling both hide
 * the document's validation tip, and a one-shot four-second timer, once started, hides it as well.
 */
package com.callazo.green.builder.userinterface.graphical.editors;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;
import javax.swing.JToolTip;
import javax.swing.Popup;
import javax.swing.Timer;

/**
 * Changes behavior of DefaultCellEditor so that the text field is validated before editing is stopped.
 */

public class ValidatingDefaultCellEditor extends DefaultCellEditor
{
    public ValidatingDefaultCellEditor()
    {
        super(new JTextField());
        timer = new Timer(4000,new TimerAction());
        timer.setRepeats(false);
    }

    public ValidatingDefaultCellEditor(JTextField textField)
    {
        super(textField);
        timer = new Timer(4000,new TimerAction());
        timer.setRepeats(false);
    }

    public void cancelCellEditing(){
        hideValidationTip();
        super.cancelCellEditing();
    }

    public boolean stopCellEditing(){
        // Returning early leaves the cell in edit mode and skips hiding the tip, so the error
        // stays on screen.
        boolean isValid = stopEdit();
        if(!isValid)
            return false;
        hideValidationTip();
        return super.stopCellEditing();
    }

    /**
     * Hides the tip when the editor field's document is a DocumentValidator; any other document
     * has no tip to hide.
     */
    protected void hideValidationTip(){
        if (((JTextField)editorComponent).getDocument() instanceof DocumentValidator)
            ((DocumentValidator)((JTextField)editorComponent).getDocument()).hideValidationTip();
    }

    protected boolean stopEdit()
    {
        JTextField editorField = (JTextField)editorComponent;
        // Any other document has no rules here, so its text is accepted.
        if (!(editorField.getDocument() instanceof DocumentValidator))
            return true;
        DocumentValidator documentValidator = (DocumentValidator)editorField.getDocument();
        boolean isValid = documentValidator.stopEdit();

        // need error notification in field as well as in popups
        if (editorField instanceof ValidateableTextField)
            ((ValidateableTextField)editorField).setIsValid(isValid);

        return isValid;
    }

    protected class TimerAction implements ActionListener{
        public void actionPerformed(ActionEvent e){
            hideValidationTip();
        }
    }

    protected Popup validationPopup = null;
    protected JToolTip validationTip = null;
    protected Timer timer = null;
    protected final Color VALIDATION_TIP_FOREGROUND_COLOR = new Color(244,52,0);
}
