/*
 * Checks a group of tags as a whole and returns one result for the entire collection.
 */
package com.callazo.green.semantics.validation;

import com.callazo.green.semantics.tags.SemanticTag;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public interface TagCollectionValidator
{
    @NotNull
    SemanticValidationResult validateCollection(@NotNull Collection<SemanticTag> tags);
}
