/*
 * Semantic creation that groups member tags, with a localized description and a flag for whether
 * the group is mutually exclusive.
 */
package com.callazo.green.semantics.groups;

import com.callazo.green.semantics.SemanticCreation;
import com.callazo.green.semantics.tags.SemanticTag;

import java.util.Locale;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public interface SemanticGroup extends SemanticCreation {
    String getDescription(@NotNull Locale locale);
    boolean isMember(@NotNull SemanticTag tag);
    @NotNull Set<SemanticTag> getMemberTags();
    boolean isMutuallyExclusive();
}
