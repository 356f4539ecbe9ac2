/*
 * Accepts text only when the inherited decimal check passes and the text does not start with a
 * minus sign, then shows or hides the tip.
 */
package com.callazo.green.builder.userinterface.graphical.editors;

import javax.swing.JComponent;

public class PositiveDecimalValidator extends DecimalValidator {
    public PositiveDecimalValidator(final JComponent component, final String exclusionSet, final boolean allowExclusionCharsOnly) {
        super(component, exclusionSet, allowExclusionCharsOnly);
    }

    public boolean isValid(final String text) {
        boolean result = super.isValid(text);
        // The &= keeps any parent failure, and "-2.5" is rejected here even if the parent accepts
        // it.
        result  &= !text.startsWith("-");


        if (result)
            hideValidationTip();
        else
    		popupValidationTip("positive decimal only");


        return result;
    }
}
