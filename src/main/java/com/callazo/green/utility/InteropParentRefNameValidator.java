package com.callazo.green.utility;

import java.util.function.BiFunction;

/**
 * Class for interop validation of Parent Reference Name
 */
public class InteropParentRefNameValidator{
    /**
     * Used in the error message text and exposed through getFieldName.
     */
    private final String fieldName;

    /**
     * Create a parent reference name validator
     * @param fieldName The name of the parent reference name field, for use in error messages
     */
    public InteropParentRefNameValidator(String fieldName) {
        this.fieldName = fieldName;
    }

    /**
     * Validate the provided parent reference name
     * @param parentRefName The parent reference name to validate
     * @param errorCapture a callback to create an error message in the correct format
     * @return null if the name is valid, otherwise it is an error object determined by the callback
     * @param <R> the error object type
     */
    public <R> R validateParentReferenceNameContent(String parentRefName, BiFunction<String, String, R> errorCapture) {
        // Any non-empty value fails, including one made only of spaces, since isEmpty checks the
        // length alone.
        if(!parentRefName.isEmpty())
            return errorCapture.apply("For InterOp, the " + fieldName + " should be blank.",
                    "@lang_InteropParentRefNameBlank");

        // Null means valid, the same contract the other validators use.
        return null;
    }

    /**
     * For interop errors, be able to get field name
     * @return the name of the parent ref name field
     */
    public String getFieldName() {
        return fieldName;
    }
}
