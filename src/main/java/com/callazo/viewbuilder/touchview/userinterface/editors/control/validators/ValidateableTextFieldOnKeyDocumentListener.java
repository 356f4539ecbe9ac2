/*
 * Rechecks a validateable text field's content on every insertion or removal and sets its valid
 * flag from the current validator. Checking can be switched off, which marks the field valid.
 * Calling setValidator, or validate directly, checks the current text immediately.
 */
package com.callazo.viewbuilder.touchview.userinterface.editors.control.validators;

import com.callazo.green.builder.common.validators.Validator;
import com.callazo.green.builder.userinterface.graphical.editors.ValidateableField;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class ValidateableTextFieldOnKeyDocumentListener implements DocumentListener {
    private ValidateableField textField;
    private Validator validator;
    private boolean validationEnabled;

    public ValidateableTextFieldOnKeyDocumentListener(ValidateableField textField, Validator validator) {
        this.textField = textField;
        this.validator = validator;
        this.validationEnabled = true;
    }

    public void setValidationEnabled(boolean enabled) {
        validationEnabled = enabled;
        // Turning validation on rechecks the current text; turning it off clears any invalid mark
        // by forcing the valid state.
        if(validationEnabled) {
            validate();
        } else {
            textField.setIsValid(true);
        }
    }

    public void setValidator(Validator validator) {
        this.validator = validator;
        // Checks at once, so a mark made by the old validator does not linger.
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
     * Attribute changes leave the text unchanged, so no check is needed.
     */
    @Override
    public void changedUpdate(DocumentEvent e) {
    }

    public void validate() {
        if(validationEnabled) {
            String value = textField.getText();
            // Only the validity flag of the result is used; its message is ignored.
            textField.setIsValid(validator.validate(value).isValid());
        }
    }
}
