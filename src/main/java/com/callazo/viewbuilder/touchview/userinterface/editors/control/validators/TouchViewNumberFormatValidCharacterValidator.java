/*
 * Checks, with a regular expression, that a number format mask uses only plus, minus, zero, comma,
 * period or space, in any order and any count, with no tip and no message.
 */
package com.callazo.viewbuilder.touchview.userinterface.editors.control.validators;

import com.callazo.green.builder.userinterface.graphical.editors.Validate;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TouchViewNumberFormatValidCharacterValidator implements Validate {

    //may only contain "+", "-", a zero, a comma, period or space.
    private static final String VALID_CHARS_REGEX = "^[+\\-0., ]*$";
    private Pattern pattern;

    public TouchViewNumberFormatValidCharacterValidator() {
        // Compiled once per instance and reused on every check.
        pattern = Pattern.compile(VALID_CHARS_REGEX);
    }

    @Override
    public boolean isValid(String value) {
        Matcher matcher = pattern.matcher(value);
        // matches() tests the whole string. Because of the star, the empty string passes;
        // "0,000.00" passes, but "1.0" fails because zero is the only digit allowed.
        return matcher.matches();
    }

    @Override
    public String getErrorMessage() {
        // The message is always empty, and hideValidationTip does nothing, so callers get only the
        // boolean result.
        return "";
    }

    @Override
    public void hideValidationTip() {
    }
}
