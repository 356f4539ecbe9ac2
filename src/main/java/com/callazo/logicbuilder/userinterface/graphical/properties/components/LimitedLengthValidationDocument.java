package com.callazo.logicbuilder.userinterface.graphical.properties.components;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;

/**
 * A validation document that rejects any insert that would push the text past 17 characters.
 */
public class LimitedLengthValidationDocument extends ValidationDocument {
    public LimitedLengthValidationDocument(RuleBasedDisplayedFieldUIComponent ruleBasedDisplayedFieldUIComponent) {
        super(ruleBasedDisplayedFieldUIComponent);
    }

    @Override
    public void insertString(int offset, String string, AttributeSet attributeSet) throws BadLocationException {
        // Skip the length check if validation is turned off or there is no displayed field
        if (!enableValidation || ruleBasedDisplayedFieldUIComponent.displayedField == null) {
            super.insertString(offset, string, attributeSet);
            return;
        }

        //If the insert would go past the character limit then don't allow it.
        if((string.length() + getLength()) > 17){
            return;
        }

        //Allow the insert
        super.insertString(offset, string, attributeSet);
    }
}
