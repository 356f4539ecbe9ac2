package com.callazo.green.semantics.validation;

import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/** Implements a validation exception backed by a validation result.
 *
 */
public class SemanticValidationExceptionImpl extends SemanticValidationException {

    private final SemanticValidationResult semanticValidationResult;

    /** Creates a new instance of this exception.
     *
     * @param semanticValidationResult the result of a validation procedure
     */
    public SemanticValidationExceptionImpl(@NotNull final SemanticValidationResult semanticValidationResult) {
        // The result is kept, not copied, so the message and invalid values come straight from it
        // on every call.
        this.semanticValidationResult = semanticValidationResult;
    }

    /** Returns the localized message of the validation result.
     *
     * @param locale an operator's GUI language
     * @return the localized message
     */
    @NotNull
    public String getMessage(@NotNull final Locale locale) {
        return semanticValidationResult.getMessage(locale);
    }

    /** {@inheritDoc} */
    @NotNull
    public List getInvalidValues() {
        return semanticValidationResult.getInvalidValues();
    }
}
