/*
 * Checks number format masks one character at a time. It accepts only characters from "+-0., " and
 * shows or hides a validation tip according to the result.
 */
package com.callazo.viewbuilder.touchview.userinterface.editors.control.validators;

import com.callazo.green.builder.userinterface.graphical.editors.BaseValidator;

import javax.swing.JComponent;

public class TouchViewNumberFormatCharacterValidator extends BaseValidator {
    private static final String VALID_CHARS = "+-0., ";

    public TouchViewNumberFormatCharacterValidator(JComponent component) {
        super(component, VALID_CHARS, true);
    }

    @Override
    public boolean isValid(String value) {
        super.isValid(value);
        boolean isValid = allCharsInTheSet(value);
        // For example, "0.00" passes and hides the tip, while "#,##0" fails and pops up a tip that
        // lists the allowed characters.
        if (isValid) {
            hideValidationTip();
        } else {
            popupValidationTip("number format masks can only contain: " + VALID_CHARS);
        }
        return isValid;
    }
}
