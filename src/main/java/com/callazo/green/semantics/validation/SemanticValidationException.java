/*
 * Carries a validation failure as a checked exception with localized messages and a list of
 * invalid values; the plain getMessage yields the English text.
 */
package com.callazo.green.semantics.validation;

import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public abstract class SemanticValidationException extends Exception
{
    @Override
    @NotNull
    public String getMessage()
    {
        return getMessage(Locale.ENGLISH);
    }

    @NotNull
    public abstract String getMessage(@NotNull Locale locale);

    @NotNull
    public abstract List getInvalidValues();
}
