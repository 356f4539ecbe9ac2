/*
 * Checks proposed rule creation, updates and removal. Each check receives the full description,
 * parameters and implicit tags the rule would have, and returns a validation result.
 */
package com.callazo.green.semantics.validation;

import com.callazo.green.semantics.rules.RuleParameters;
import com.callazo.green.semantics.rules.SemanticRule;
import com.callazo.green.semantics.tags.SemanticTag;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public interface RuleValidator
{
    /**
     * No locale is taken here, so messages are produced later by calling getMessage on the
     * returned result.
     */
    @NotNull
    SemanticValidationResult validateAdd(@NotNull String description,
                                         @NotNull RuleParameters ruleParameters,
                                         @NotNull Collection<SemanticTag> implicitTags);

    @NotNull
    SemanticValidationResult validateUpdate(@NotNull SemanticRule rule,
                                            @NotNull String description,
                                            @NotNull RuleParameters parameters,
                                            @NotNull Collection<SemanticTag> implicitTags);

    @NotNull
    SemanticValidationResult validateRemove(@NotNull SemanticRule rule);
}
