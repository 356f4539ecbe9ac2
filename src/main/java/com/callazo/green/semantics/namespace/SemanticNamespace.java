/*
 * Named semantic creation that holds both tags and groups, with an isMember overload and a member
 * set for each kind.
 */
package com.callazo.green.semantics.namespace;

import com.callazo.green.semantics.SemanticCreation;
import com.callazo.green.semantics.groups.SemanticGroup;
import com.callazo.green.semantics.tags.SemanticTag;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public interface SemanticNamespace extends SemanticCreation {
    @NotNull String getName();
    boolean isMember(@NotNull SemanticTag semanticTag);
    boolean isMember(@NotNull SemanticGroup semanticGroup);
    @NotNull Set<SemanticTag> getMemberTags();
    @NotNull Set<SemanticGroup> getMemberGroups();
}
