/*
 * Filters text typed into a rule-based field and re-validates the whole field after each edit.
 * Each inserted character passes through the owner's displayedField.validate(char), which may
 * replace it; a result of 0 drops it. After each insert or removal the owner's validate runs. With
 * validation switched off, or while the owner has no displayed field, text passes through
 * unchanged and is not re-validated.
 */
package com.callazo.logicbuilder.userinterface.graphical.properties.components;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

class ValidationDocument extends PlainDocument {
    /**
     * Reused for every insert and cleared at the start of each one.
     */
    private StringBuffer buffer = new StringBuffer();
    protected boolean enableValidation = true;
	protected RuleBasedDisplayedFieldUIComponent ruleBasedDisplayedFieldUIComponent;

	protected void enableValidation(boolean enableValidation) {
        this.enableValidation = enableValidation;
    }

    public ValidationDocument(RuleBasedDisplayedFieldUIComponent ruleBasedDisplayedFieldUIComponent) {
		this.ruleBasedDisplayedFieldUIComponent = ruleBasedDisplayedFieldUIComponent;
	}

	public void insertString(int offs, String s, AttributeSet attributeSet) throws BadLocationException {
        if (!enableValidation) {
            super.insertString(offs, s, attributeSet);
            return;
        }

		if(ruleBasedDisplayedFieldUIComponent.displayedField == null) {
			super.insertString(offs, s, attributeSet);
			return;
		}

		buffer.setLength(0);
		for(int i=0; i<s.length(); i++) {
			char ch = s.charAt(i);
			ch = ruleBasedDisplayedFieldUIComponent.displayedField.validate(ch);
			// A zero result rejects the character; any other result is kept, possibly altered from
			// what was typed.
			if(ch != 0) {
				buffer.append(ch);
			}
		}
		super.insertString(offs, buffer.toString(), attributeSet);

		ruleBasedDisplayedFieldUIComponent.validate();
    }

	@Override
	public void remove(int offs, int len) throws BadLocationException {
		// The removal always happens first; only the re-validation afterwards depends on the
		// switch and on a displayed field being present.
		super.remove(offs, len);
        if (!enableValidation) {
            return;
        }

		if(ruleBasedDisplayedFieldUIComponent.displayedField == null) {
			return;
		}

		ruleBasedDisplayedFieldUIComponent.validate();
	}
}
