/*
 * Declares a named tag with a localized description and a type that marks it as a value tag or a
 * marker tag.
 */
package com.callazo.green.semantics.tags;

import com.callazo.green.semantics.SemanticCreation;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public interface SemanticTag extends SemanticCreation
{
    @NotNull
    String getTagName();

    String getDescription(@NotNull Locale locale);

    @NotNull
    SemanticTagType getTagType();
}
