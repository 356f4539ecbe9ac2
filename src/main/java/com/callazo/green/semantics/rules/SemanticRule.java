/*
 * Describes a configured rule: its parameters, the tags it implies, whether it is enabled and
 * whether it applies at a given location.
 */
package com.callazo.green.semantics.rules;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.semantics.SemanticCreation;
import com.callazo.green.semantics.tags.SemanticTag;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public interface SemanticRule extends SemanticCreation
{
    @NotNull
    RuleParameters getRuleParameters();

    @NotNull
    Collection<SemanticTag> getImplicitTags();

    /**
     * Tests a single tag against this rule's implied tags; the matching logic belongs to each
     * implementation.
     */
    boolean isImplied(@NotNull SemanticTag tag);

    boolean isEnabled();

    boolean doesApply(@NotNull Location location);
}
