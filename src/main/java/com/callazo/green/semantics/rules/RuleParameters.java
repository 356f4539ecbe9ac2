/*
 * Pairs a rule definition with the string parameters that one rule is configured with.
 */
package com.callazo.green.semantics.rules;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public interface RuleParameters
{
    @NotNull
    SemanticRuleDefinition getRuleDefinition();

    @NotNull
    Map<String,String> getParameters();
}
