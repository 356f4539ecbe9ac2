/*
 * Checks proposed group changes before they are made: display names, creation, updates, removal
 * and member tag sets. Each check returns a result that reports whether the change is invalid,
 * gives a localized message and lists the offending values.
 */
package com.callazo.green.semantics.validation;

import com.callazo.green.semantics.groups.SemanticGroup;
import com.callazo.green.semantics.tags.SemanticTag;

import java.util.Collection;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public interface GroupValidator
{
    @NotNull
    SemanticValidationResult validateDisplayName(@NotNull String displayName, @NotNull Locale locale);

    @NotNull
    SemanticValidationResult validateAdd(@NotNull String name, @NotNull String displayName, boolean valueAllowed, @NotNull Locale locale);

    @NotNull
    SemanticValidationResult validateUpdate(@NotNull SemanticGroup group, @NotNull String name, @NotNull String displayName, @NotNull Locale locale);

    /**
     * Takes no locale, so any message must be localized later through the result's getMessage.
     */
    @NotNull
    SemanticValidationResult validateRemove(@NotNull SemanticGroup group);

    @NotNull
    SemanticValidationResult validateMemberTags(@NotNull SemanticGroup group, @NotNull Collection<SemanticTag> memberTags, @NotNull Locale locale);
}
