/*
 * Routes each editing operation on user-defined semantics (tags, rules, rule enablement and
 * groups) to the shared UserSemantics store, and passes the SemanticsProvider along on every call.
 * Validators are also fetched from UserSemantics, bound to that same provider, so callers can
 * check input before changing anything. Building a value tag is the only work done locally, and
 * its value is trimmed first. In SemanticsImpl.init the provider is built over the same
 * UserSemantics instance that receives these calls, so reads through the provider come from the
 * store being edited here.
 */
package com.callazo.green.semantics;

import com.callazo.green.semantics.groups.SemanticGroup;
import com.callazo.green.semantics.rules.RuleParameters;
import com.callazo.green.semantics.rules.SemanticRule;
import com.callazo.green.semantics.rules.SemanticRuleDefinition;
import com.callazo.green.semantics.tags.SemanticTag;
import com.callazo.green.semantics.tags.SemanticTagType;
import com.callazo.green.semantics.tags.SemanticValueTag;
import com.callazo.green.semantics.tags.SemanticValueTagImpl;
import com.callazo.green.semantics.validation.GroupValidator;
import com.callazo.green.semantics.validation.RuleValidator;
import com.callazo.green.semantics.validation.SemanticValidationException;
import com.callazo.green.semantics.validation.TagValidator;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * SemanticsCreatorImpl implements SemanticsCreator.
 *
 */
class SemanticsCreatorImpl implements SemanticsCreator {
    /**
     * Store that receives every mutation below; SemanticsImpl.init hands the same instance to the
     * SemanticsProviderImpl.
     */
    private UserSemantics userSemantics;
    /**
     * Combined system-and-user read view passed as the last argument of each UserSemantics call.
     */
    private SemanticsProvider semanticsProvider;

    SemanticsCreatorImpl(SystemSemantics systemSemantics, UserSemantics userSemantics, SemanticsProvider semanticsProvider) {
        this.userSemantics = userSemantics;
        this.semanticsProvider = semanticsProvider;
    }

    /**
     * {@inheritDoc}
     */
    public TagValidator getTagValidator(){
        // Fetched from UserSemantics on each call rather than cached here, and bound to the same
        // provider that addTag and updateTag receive.
        return userSemantics.getTagValidator(semanticsProvider);
    }

    /**
     * {@inheritDoc}
     */
    public SemanticTag addTag(@NotNull String tagName, @NotNull String displayName, @NotNull String description,
                              @NotNull SemanticTagType tagType, @NotNull Locale locale) throws SemanticValidationException {
        // Validation and storage both happen in UserSemantics; a SemanticValidationException
        // raised there reaches the caller unchanged.
        return userSemantics.addTag(tagName, displayName, description, tagType, locale, semanticsProvider);
    }

    /**
     * {@inheritDoc}
     */
    public SemanticTag updateTag(@NotNull SemanticTag semanticTag, @NotNull String tagName, @NotNull String displayName,
                                 @NotNull String description, @NotNull SemanticTagType tagType, @NotNull Locale locale)
            throws SemanticValidationException {
        // The existing tag goes in with a full set of new field values and nothing is merged here,
        // so callers must pass every field, even the unchanged ones.
        return userSemantics.updateTag(semanticTag, tagName, displayName, description, tagType, locale, semanticsProvider);
    }

    /**
     * {@inheritDoc}
     */
    public void removeTags(@NotNull Collection<SemanticTag> tags) throws SemanticValidationException {
        // The whole collection is handed over in one call rather than tag by tag.
        userSemantics.removeTags(tags, semanticsProvider);
    }

    @Override
    public SemanticValueTag createValueTag(@NotNull SemanticTag tag, @NotNull String value) throws SemanticValidationException{
        // Unlike the other operations this never reaches UserSemantics and stores nothing; a value
        // of "  21.5 " becomes "21.5", and a null value fails here with NullPointerException.
        value = value.trim();
        return new SemanticValueTagImpl(tag, value);
    }

    /**
     * {@inheritDoc}
     */
    public RuleValidator getRuleValidator(){
        // Bound to the provider in the same way as the tag validator.
        return userSemantics.getRuleValidator(semanticsProvider);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RuleParameters buildRuleParameters(@NotNull SemanticRuleDefinition ruleDefinition, @NotNull Map<String, String> parameters) throws SemanticValidationException {
        // Turns the raw name-to-value map into the RuleParameters that addRule and updateRule
        // take, so this call comes first when a rule is created or edited.
        return userSemantics.buildRuleParameters(ruleDefinition, parameters, semanticsProvider);
    }

    /**
     * {@inheritDoc}
     */
    public SemanticRule addRule(@NotNull String displayName, @NotNull RuleParameters ruleParameters,
                                @NotNull Collection<SemanticTag> implicitTags, @NotNull Locale locale) throws SemanticValidationException {
        // The created rule is returned exactly as UserSemantics builds it.
        return userSemantics.addRule(displayName, ruleParameters, implicitTags, locale, semanticsProvider);
    }

    /**
     * {@inheritDoc}
     */
    public void updateRule(@NotNull SemanticRule rule, @NotNull String displayName, @NotNull RuleParameters ruleParameters,
                           @NotNull Collection<SemanticTag> implicitTags, @NotNull Locale locale) throws SemanticValidationException {
        // Replaces name, parameters and implicit tags with the values given; nothing is returned,
        // so callers keep using their own rule reference.
        userSemantics.updateRule(rule, displayName, ruleParameters, implicitTags, locale, semanticsProvider);
    }

    /**
     * {@inheritDoc}
     */
    public void setEnabled(@NotNull Collection<SemanticRule> rules, boolean enabled){
        // No checked exception is declared here, unlike the other mutators, so enabling or
        // disabling a batch cannot report a SemanticValidationException.
        userSemantics.setEnabled(rules, enabled, semanticsProvider);
    }

    /**
     * {@inheritDoc}
     */
    public boolean removeRule(@NotNull SemanticRule rule) throws SemanticValidationException {
        // The boolean is passed back exactly as UserSemantics reports it.
        return userSemantics.removeRule(rule, semanticsProvider);
    }

    /**
     * {@inheritDoc}
     */
    public GroupValidator getGroupValidator(){
        return userSemantics.getGroupValidator(semanticsProvider);
    }

    /**
     * {@inheritDoc}
     */
    public SemanticGroup addGroup(@NotNull String displayName, @NotNull String description,
                                  boolean mutuallyExclusive, @NotNull Locale locale)
            throws SemanticValidationException {
        // mutuallyExclusive can only be set here, because updateGroup takes no such argument.
        return userSemantics.addGroup(displayName, description, mutuallyExclusive, locale, semanticsProvider);
    }

    /**
     * {@inheritDoc}
     */
    public void updateGroup(SemanticGroup group, String displayName, String description, Locale locale)
            throws SemanticValidationException {
        // Only name, description and locale change through this call; membership changes go
        // through setGroupMembers.
        userSemantics.updateGroup(group, displayName, description, locale, semanticsProvider);
    }

    /**
     * {@inheritDoc}
     */
    public void setGroupMembers(@NotNull SemanticGroup group, @NotNull Collection<SemanticTag> members, @NotNull Locale locale)
            throws SemanticValidationException {
        // The full member collection is handed over each time, together with the locale.
        userSemantics.setGroupMembers(group, members, locale, semanticsProvider);
    }

    /**
     * {@inheritDoc}
     */
    public boolean removeGroup(@NotNull SemanticGroup group) throws SemanticValidationException{
        // The boolean comes straight from UserSemantics.
        return userSemantics.removeGroup(group, semanticsProvider);
    }
}
