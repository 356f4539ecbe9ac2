/*
 * A plain text document that passes every inserted string through a ValidTextGenerator and inserts
 * the generator's output in place of the original text, at the same offset and with the same
 * attributes.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import org.jetbrains.annotations.NotNull;

/**
 * Will ensure only valid characters are added to a text field.
 */
public class CharacterValidationDocument extends PlainDocument {
    @NotNull
    ValidTextGenerator validTextGenerator;

    public CharacterValidationDocument(@NotNull ValidTextGenerator validTextGenerator) {
        this.validTextGenerator = validTextGenerator;
    }

    @Override
    public void insertString(int offset, String text, AttributeSet attributeSet) throws BadLocationException {
        String validString = validTextGenerator.generateValidString(text);
        super.insertString(offset, validString, attributeSet);
    }
}
