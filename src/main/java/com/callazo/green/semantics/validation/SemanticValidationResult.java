/*
 * Reports whether validation failed, with a localized message and a raw list of the invalid
 * values.
 */
package com.callazo.green.semantics.validation;

import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public interface SemanticValidationResult
{
    boolean isInvalid();

    @NotNull
    String getMessage(@NotNull Locale locale);

    @NotNull List getInvalidValues();
}
