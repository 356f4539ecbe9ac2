/*
 * Checks text against a lower-case identifier pattern and, on every check, shows or hides a
 * validation tip to match the result.
 */
package com.callazo.green.builder.userinterface.graphical.association.ui.variables;

import com.callazo.green.builder.userinterface.graphical.editors.BaseValidator;

import java.util.regex.Pattern;

import javax.swing.JComponent;

public class ReferenceNameValidator extends BaseValidator
{
    private static final Pattern TABLE_NAME_PATTERN = Pattern.compile("[a-z_][a-z0-9_]*");
    private static final String ERROR_MESSAGE = "Value must start with a letter or underscore and only contain lower-case letters, numbers and underscores.";

    public ReferenceNameValidator(JComponent component) {
        super(component, null, false);
    }

    @Override
    public boolean isValid(String value)
    {
        // matches() needs the whole string to fit. Empty text passes so a field can be left blank.
        // For example, "col_1" passes while "Col" and "1col" fail.
        boolean isValid = TABLE_NAME_PATTERN.matcher(value).matches() || value.isEmpty();

        if(isValid)
            hideValidationTip();
        else
            popupValidationTip(ERROR_MESSAGE);

        return isValid;
    }
}
