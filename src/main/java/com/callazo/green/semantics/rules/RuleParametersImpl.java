/*
 * Pairs a rule definition with the string parameters that a rule passes to it, such as the pattern
 * keys the definitions read.
 */
package com.callazo.green.semantics.rules;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class RuleParametersImpl implements RuleParameters {

    private final SemanticRuleDefinition ruleDefinition;
    private final Map<String, String> parameters;

    public RuleParametersImpl(@JsonProperty("ruleDefinition") @NotNull SemanticRuleDefinition ruleDefinition, @JsonProperty("parameters") @NotNull Map<String, String> parameters) {
        this.ruleDefinition = ruleDefinition;
        // The map is stored as given, without a copy.
        this.parameters = parameters;
    }

    @Override
    @NotNull
    public SemanticRuleDefinition getRuleDefinition() {
        return ruleDefinition;
    }

    @Override
    @NotNull
    public Map<String, String> getParameters() {
        // Each call builds a new read-only copy, so callers cannot change the stored map through
        // it.
        return Collections.unmodifiableMap(new HashMap<>(parameters));
    }
}
