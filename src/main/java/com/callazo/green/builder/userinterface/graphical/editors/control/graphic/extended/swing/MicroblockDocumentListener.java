/*
 * Keeps a ValidateableTextField's validity flag in step with its text: on each document change it
 * runs the field's whole current text through the expression validator and stores the outcome on
 * the field.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.swing;

import com.callazo.green.builder.common.validators.GQLExpressionValidator;
import com.callazo.green.builder.userinterface.graphical.editors.ValidateableTextField;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class MicroblockDocumentListener implements DocumentListener {
    private GQLExpressionValidator gqlExpressionValidator;
    private ValidateableTextField field;

    public MicroblockDocumentListener(GQLExpressionValidator gqlExpressionValidator, ValidateableTextField field) {
        this.gqlExpressionValidator = gqlExpressionValidator;
        this.field = field;
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        // Revalidates the full text, not just the inserted part, so the flag reflects the whole
        // expression after each edit; removals and attribute changes below do the same.
        field.setIsValid(gqlExpressionValidator.validate(field.getText()).isValid());
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        field.setIsValid(gqlExpressionValidator.validate(field.getText()).isValid());
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        field.setIsValid(gqlExpressionValidator.validate(field.getText()).isValid());
    }
}
