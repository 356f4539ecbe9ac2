/*
 * Decides whether rule add, update and remove requests and rule parameter maps are acceptable,
 * returning a SemanticValidationResult rather than throwing. Update and remove first check that
 * the rule was made by the creator type given at construction. Add and update then pass the
 * implicit tags to a TagCollectionValidatorImpl built from the same provider, whose first failure
 * becomes the result.
 */
package com.callazo.green.semantics.validation;

import com.callazo.green.semantics.SemanticCreatorType;
import com.callazo.green.semantics.SemanticsProvider;
import com.callazo.green.semantics.SemanticsUtility;
import com.callazo.green.semantics.rules.RuleParameters;
import com.callazo.green.semantics.rules.SemanticRule;
import com.callazo.green.semantics.rules.SemanticRuleDefinition;
import com.callazo.green.semantics.tags.SemanticTag;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/** Implements a validator for validating rules.
 *
 */
public class RuleValidatorImpl implements RuleValidator {

    private final SemanticsProvider semanticsProvider;
    private final SemanticCreatorType creator;
    /**
     * Created in the constructor, which is the only time the provider's groups are fetched for
     * these tag checks.
     */
    private final TagCollectionValidator tagCollectionValidator;

    /** Creates a new instance of this validator.
     *
     * @param creator  the creator type that users of this validator must match to edit rules
     * @param semanticsProvider the semantics provider
     */
    public RuleValidatorImpl(@NotNull final SemanticCreatorType creator, @NotNull final SemanticsProvider semanticsProvider) {
        this.creator = creator;
        this.semanticsProvider = semanticsProvider;
        tagCollectionValidator = new TagCollectionValidatorImpl(semanticsProvider, new SemanticsUtility());
    }

    /** {@inheritDoc} */
    @Override
    @NotNull
    public SemanticValidationResult validateAdd(@NotNull final String displayName,
                                                @NotNull final RuleParameters ruleParameters,
                                                @NotNull final Collection<SemanticTag> implicitTags) {
        // Only the implicit tags decide the result here; the display name and parameters passed in
        // play no part.
        return tagCollectionValidator.validateCollection(implicitTags);
    }

    /** {@inheritDoc} */
    @NotNull
    @Override
    public SemanticValidationResult validateUpdate(@NotNull final SemanticRule rule,
                                                   @NotNull final String displayName,
                                                   @NotNull final RuleParameters ruleParameters,
                                                   @NotNull final Collection<SemanticTag> implicitTags) {
        // The ownership check comes first, so a rule from another creator is rejected, with the
        // rule itself as the invalid value, even when its tags would pass.
        if (!creator.createdByMe(rule)) {
            return SemanticValidationResultImpl.createInvalidResult("rule.system_update_error",
                    Collections.singletonList(rule));
        }
        return tagCollectionValidator.validateCollection(implicitTags);
    }

    /** {@inheritDoc} */
    @NotNull
    @Override
    public SemanticValidationResult validateRemove(@NotNull final SemanticRule rule) {
        // Removal needs only ownership; no tag or parameter check is made.
        if (!creator.createdByMe(rule)) {
            return SemanticValidationResultImpl.createInvalidResult("rule.system_update_error",
                    Collections.singletonList(rule));
        }
        return SemanticValidationResultImpl.createValidResult();
    }

    /** Validates that the parameters are non-empty and have exactly the keys the rule definition expects.
     *
     * @param ruleDefinition the rule definition
     * @param parameters the proposed parameters
     * @return a validation result
     */
    @NotNull
    public SemanticValidationResult validateRuleParameters(@NotNull final SemanticRuleDefinition ruleDefinition,
                                                           @NotNull final Map<String, String> parameters) {

        // The key set must equal the definition's keys exactly: with expected keys a and b, {a, b}
        // passes while {a} or {a, b, c} fails. An empty map always fails, even for a definition
        // whose key set is empty. Values are not inspected.
        if (!parameters.isEmpty() && parameters.keySet().equals(ruleDefinition.getParameterKeys())){
            return SemanticValidationResultImpl.createValidResult();
        }
        // The failure carries no invalid values, only the message key.
        return SemanticValidationResultImpl.createInvalidResult("rule.parameters.incorrect",
                Collections.EMPTY_LIST);
    }
}
