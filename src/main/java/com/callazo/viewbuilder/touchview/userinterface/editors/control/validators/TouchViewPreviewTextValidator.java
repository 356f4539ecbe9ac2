/*
 * Treats any non-empty preview text as valid and always returns an empty message.
 */
package com.callazo.viewbuilder.touchview.userinterface.editors.control.validators;

import com.callazo.green.builder.common.validators.ValidationResult;
import com.callazo.green.builder.common.validators.Validator;

/**
 * A validator for preview text; any non-empty text is valid.
 */
public class TouchViewPreviewTextValidator implements Validator {
    @Override
    public ValidationResult validate(String subjectString) {
        // Whitespace counts as content, so " " is valid; only "" fails.
        boolean result = !subjectString.isEmpty();
        String message = "";

        return new ValidationResult(result, message);
    }
}
