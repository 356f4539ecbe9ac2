/*
 * Rechecks the text typed into an editable combo box on every insertion or removal and marks the
 * box valid or invalid. Checking can be switched off, which marks the box valid. Replacing the
 * validator triggers a check at once, so the mark always reflects the current rule.
 */
package com.callazo.viewbuilder.touchview.userinterface.editors.control.validators;

import com.callazo.green.builder.common.validators.Validator;
import com.callazo.green.builder.userinterface.graphical.editors.ValidateableComboBox;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class ValidateableComboBoxOnKeyDocumentListener implements DocumentListener {
    private ValidateableComboBox comboBox;
    private Validator validator;
    private boolean validationEnabled;

    public ValidateableComboBoxOnKeyDocumentListener(ValidateableComboBox comboBox, Validator validator) {
        this.comboBox = comboBox;
        this.validator = validator;
        this.validationEnabled = true;
    }

    public void setValidationEnabled(boolean enabled) {
        validationEnabled = enabled;
        // Turning validation on rechecks the current text; turning it off forces the valid state
        // so no stale invalid mark stays on the box.
        if(validationEnabled) {
            validate();
        } else {
            comboBox.setIsValid(true);
        }
    }

    public void setValidator(Validator validator) {
        this.validator = validator;
        validate();
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        this.validate();
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        this.validate();
    }

    /**
     * Attribute changes do not alter the text, so they are not checked.
     */
    @Override
    public void changedUpdate(DocumentEvent e) {
    }

    public void validate() {
        if(validationEnabled) {
            // The cast requires the combo box editor component to be a JTextField; any other
            // editor throws ClassCastException.
            JTextField textField = (JTextField)comboBox.getEditor().getEditorComponent();
            String value = textField.getText();
            comboBox.setIsValid(validator.validate(value).isValid());
        }
    }
}
