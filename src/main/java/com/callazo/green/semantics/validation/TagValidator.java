/*
 * Checks proposed tag names, tag creation, updates and removal, returning a validation result with
 * a localized message instead of throwing. Removal can be checked for one tag or for many at once.
 */
package com.callazo.green.semantics.validation;

import com.callazo.green.semantics.tags.SemanticTag;
import com.callazo.green.semantics.tags.SemanticTagType;

import java.util.Collection;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public interface TagValidator
{
    @NotNull
    SemanticValidationResult validateTagName(@NotNull String tagName, @NotNull Locale locale);

    /**
     * value is marked NotNull even when tagType is MarkerTag, so callers must pass some string for
     * it.
     */
    @NotNull
    SemanticValidationResult validateAdd(@NotNull String tagName,
                                         @NotNull String description,
                                         @NotNull String value,
                                         @NotNull SemanticTagType tagType,
                                         @NotNull Locale locale);

    /**
     * tagType lacks the NotNull mark that every other parameter has, so null may reach
     * implementations here.
     */
    @NotNull
    SemanticValidationResult validateUpdate(@NotNull SemanticTag tag,
                                            @NotNull String tagName,
                                            @NotNull String description,
                                            @NotNull String value,
                                            SemanticTagType tagType,
                                            @NotNull Locale locale);

    @NotNull
    SemanticValidationResult validateRemove(@NotNull SemanticTag tags);

    @NotNull
    SemanticValidationResult validateRemove(@NotNull Collection<SemanticTag> tags);
}
