/*
 * Write side of the semantics API, covering tags, rules and groups, with a validator accessor for
 * each section. Failed changes are reported through SemanticValidationException. The add and
 * update methods and setGroupMembers also take a Locale. To add or update a rule, a caller first
 * turns a rule definition and a string map into RuleParameters with buildRuleParameters, then
 * passes the result to addRule or updateRule.
 */
package com.callazo.green.semantics;

import com.callazo.green.semantics.groups.SemanticGroup;
import com.callazo.green.semantics.rules.RuleParameters;
import com.callazo.green.semantics.rules.SemanticRule;
import com.callazo.green.semantics.rules.SemanticRuleDefinition;
import com.callazo.green.semantics.tags.SemanticTag;
import com.callazo.green.semantics.tags.SemanticTagType;
import com.callazo.green.semantics.tags.SemanticValueTag;
import com.callazo.green.semantics.validation.GroupValidator;
import com.callazo.green.semantics.validation.RuleValidator;
import com.callazo.green.semantics.validation.SemanticValidationException;
import com.callazo.green.semantics.validation.TagValidator;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public interface SemanticsCreator {

    TagValidator getTagValidator();
    /**
     * addTag and updateTag return the resulting tag. createValueTag builds a value tag from an
     * existing base tag.
     */
    SemanticTag addTag(@NotNull String name, @NotNull String prefix, @NotNull String value, @NotNull SemanticTagType type, @NotNull Locale locale) throws SemanticValidationException;
    SemanticTag updateTag(@NotNull SemanticTag existingTag, @NotNull String name, @NotNull String prefix, @NotNull String value, @NotNull SemanticTagType type, @NotNull Locale locale) throws SemanticValidationException;
    void removeTags(@NotNull Collection<SemanticTag> tags) throws SemanticValidationException;
    SemanticValueTag createValueTag(@NotNull SemanticTag baseTag, @NotNull String value) throws SemanticValidationException;

    RuleValidator getRuleValidator();
    /**
     * Converts raw string values into the RuleParameters that addRule and updateRule need, and
     * rejects invalid input with SemanticValidationException.
     */
    RuleParameters buildRuleParameters(@NotNull SemanticRuleDefinition ruleDefinition, @NotNull Map<String,String> parametersMap) throws SemanticValidationException;
    SemanticRule addRule(@NotNull String name, @NotNull RuleParameters parameters, @NotNull Collection<SemanticTag> tags, @NotNull Locale locale) throws SemanticValidationException;
    void updateRule(@NotNull SemanticRule existingRule, @NotNull String name, @NotNull RuleParameters parameters, @NotNull Collection<SemanticTag> tags, @NotNull Locale locale) throws SemanticValidationException;
    /**
     * setEnabled is the only method here that changes state but declares no checked exception.
     */
    void setEnabled(@NotNull Collection<SemanticRule> rules, boolean enabled);
    /**
     * removeRule and removeGroup report their outcome as a boolean, while removeTags returns
     * nothing.
     */
    boolean removeRule(@NotNull SemanticRule rule) throws SemanticValidationException;

    GroupValidator getGroupValidator();
    /**
     * The mutually exclusive flag is set only at creation, because updateGroup has no such
     * argument. Members are assigned separately through setGroupMembers.
     */
    SemanticGroup addGroup(@NotNull String name, @NotNull String description, boolean mutuallyExclusive, @NotNull Locale locale) throws SemanticValidationException;
    void updateGroup(@NotNull SemanticGroup group, @NotNull String name, @NotNull String description, @NotNull Locale locale) throws SemanticValidationException;
    void setGroupMembers(@NotNull SemanticGroup group, @NotNull Collection<SemanticTag> tags, @NotNull Locale locale) throws SemanticValidationException;
    boolean removeGroup(@NotNull SemanticGroup group) throws SemanticValidationException;
}
