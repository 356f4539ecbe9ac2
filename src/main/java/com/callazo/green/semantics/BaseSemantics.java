/*
 * Keeps one tag, group, rule and namespace store per creator and answers lookups by delegating to
 * them. A subclass passes a version to the constructor and must then call init before any lookup,
 * because the store fields stay null until init runs. Most set-returning lookups copy the store's
 * result into a new HashSet and return it unmodifiable, so callers get a snapshot they cannot
 * change. Validators are built fresh on each call from the creator, the namespace field and the
 * provider passed in. The state counts as valid exactly while semanticInvalidStateException is
 * null.
 */
package com.callazo.green.semantics;

import com.callazo.green.semantics.groups.SemanticGroup;
import com.callazo.green.semantics.groups.SemanticGroupsStore;
import com.callazo.green.semantics.language.LanguageResourceStrategy;
import com.callazo.green.semantics.namespace.SemanticNamespace;
import com.callazo.green.semantics.namespace.SemanticNamespacesStore;
import com.callazo.green.semantics.rules.RuleParametersImpl;
import com.callazo.green.semantics.rules.SemanticRule;
import com.callazo.green.semantics.rules.SemanticRuleDefinition;
import com.callazo.green.semantics.rules.SemanticRulesStore;
import com.callazo.green.semantics.serialization.SemanticsArchive;
import com.callazo.green.semantics.tags.SemanticTag;
import com.callazo.green.semantics.tags.SemanticTagsStore;
import com.callazo.green.semantics.validation.GroupValidator;
import com.callazo.green.semantics.validation.GroupValidatorImpl;
import com.callazo.green.semantics.validation.NamespaceValidator;
import com.callazo.green.semantics.validation.NamespaceValidatorImpl;
import com.callazo.green.semantics.validation.RuleValidator;
import com.callazo.green.semantics.validation.RuleValidatorImpl;
import com.callazo.green.semantics.validation.SemanticValidationException;
import com.callazo.green.semantics.validation.SemanticValidationExceptionImpl;
import com.callazo.green.semantics.validation.SemanticValidationResult;
import com.callazo.green.semantics.validation.TagValidator;
import com.callazo.green.semantics.validation.TagValidatorImpl;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * References the semantic tags, groups, rules, namespaces and other entities.
 */
public abstract class BaseSemantics implements SemanticsProvider {

    protected SemanticCreatorType creator;
    protected SemanticTagsStore tagsStore;
    protected SemanticGroupsStore groupsStore;
    protected SemanticRulesStore rulesStore;
    protected SemanticNamespacesStore namespacesStore;
    protected SemanticsArchive semanticsArchive;
    protected SemanticNamespace namespace;
    protected LanguageResourceStrategy languageResourceStrategy;
    protected Version version;
    /**
     * Null means the semantics are in a valid state; isValidState and getValidStateException both
     * read only this field.
     */
    protected SemanticException semanticInvalidStateException = null;

    protected BaseSemantics(Version version) {
        this.version = version;
    }

    /**
     * Creates empty stores for the given creator and keeps the archive and the language resource strategy.
     * @param creator the type of the owner of the semantics
     * @param semanticsArchive SemanticsArchive instance
     * @param languageResourceStrategy LanguageResourceStrategy implementation instance
     */
    protected void init(SemanticCreatorType creator, SemanticsArchive semanticsArchive, LanguageResourceStrategy languageResourceStrategy) {
        // Each call builds four new, empty stores for the creator, so calling init again drops
        // everything the earlier stores held.
        this.creator = creator;
        tagsStore = new SemanticTagsStore(creator);
        groupsStore = new SemanticGroupsStore(creator);
        rulesStore = new SemanticRulesStore(creator);
        namespacesStore = new SemanticNamespacesStore(creator);

        this.semanticsArchive = semanticsArchive;

        this.languageResourceStrategy = languageResourceStrategy;
    }

    public Version getVersion() {
        return version;
    }

    public boolean isValidState() {
        return semanticInvalidStateException == null;
    }

    public SemanticException getValidStateException() {
        return semanticInvalidStateException;
    }

    /**
     * Calls SemanticsImpl.getInstance and ignores the returned instance.
     */
    public static void main(String[] args) {
        SemanticsImpl.getInstance();
    }

    public TagValidator getTagValidator(SemanticsProvider semanticsProvider) {
        // A new validator is built on each call; it gets the current creator and namespace values
        // and the caller's provider, not this object.
        return new TagValidatorImpl(creator, namespace, semanticsProvider);
    }

    @Override
    public SemanticTag getTagById(@NotNull String id) {
        return tagsStore.getTagById(id);
    }

    @Override
    @NotNull
    public Set<SemanticTag> getTags() {
        // Copying before wrapping means later changes to the store do not show up in the returned
        // set, though the tag objects themselves are shared.
        Set<SemanticTag> tags = new HashSet<>();
        tags.addAll(tagsStore.getTags());

        return Collections.unmodifiableSet(tags);
    }

    @NotNull
    public Set<SemanticTag> getTagsById(Collection<String> ids) {
        Set<SemanticTag> tags = new HashSet<>();
        tags.addAll(tagsStore.getTagsById(ids));

        return Collections.unmodifiableSet(tags);
    }

    @NotNull
    public Set<SemanticTag> getTagsByTagName(Collection<String> tagNames) {
        Set<SemanticTag> tags = new HashSet<>();
        tags.addAll(tagsStore.getTagsByTagName(tagNames));

        return Collections.unmodifiableSet(tags);
    }

    @NotNull
    @Override
    public Set<SemanticTag> getTagsByTagName(@NotNull String... tagNames) {
        // The varargs array is wrapped as a list and passed to the collection overload, so both
        // overloads return the same kind of snapshot.
        return getTagsByTagName(Arrays.asList(tagNames));
    }

    @NotNull
    @Override
    public Set<SemanticRuleDefinition> getRuleDefinitions() {
        // Unlike the other set getters, this returns the store's set as given, without copying or
        // wrapping it.
        return rulesStore.getRuleDefinitions();
    }

    public RuleValidator getRuleValidator(SemanticsProvider semanticsProvider) {
        return new RuleValidatorImpl(creator, semanticsProvider);
    }

    /**
     * Validation runs on the untrimmed parameters and throws before any trimming, so a map that
     * fails validation never reaches the trimming step.
     */
    public RuleParametersImpl buildRuleParameters(SemanticRuleDefinition ruleDefinition, Map<String, String> parameters, SemanticsProvider semanticsProvider) throws SemanticValidationException {
        RuleValidatorImpl ruleValidator = new RuleValidatorImpl(creator, semanticsProvider);
        SemanticValidationResult svr = ruleValidator.validateRuleParameters(ruleDefinition, parameters);

        if (svr.isInvalid()) {
            throw new SemanticValidationExceptionImpl(svr);
        }

        // Keys and values are trimmed into a new map, so the caller's map is left as it was; for
        // example " speed " becomes "speed". Two keys that differ only by whitespace, such as "a"
        // and "a ", collapse into one entry, and whichever comes later in HashMap iteration wins.
        Map<String, String> trimmedParameters = new HashMap<>();
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            trimmedParameters.put(entry.getKey().trim(), entry.getValue().trim());
        }

        return new RuleParametersImpl(ruleDefinition, trimmedParameters);
    }

    @Override
    @NotNull
    public Set<SemanticRule> getRules() {
        Set<SemanticRule> rules = new HashSet<>();
        rules.addAll(rulesStore.getRules());

        return Collections.unmodifiableSet(rules);
    }

    @NotNull
    public Set<SemanticRule> getRules(SemanticTag tag) {
        Set<SemanticRule> rules = new HashSet<>();
        // Only rules the rules store associates with the given tag are copied.
        rules.addAll(rulesStore.getRules(tag));

        return Collections.unmodifiableSet(rules);
    }

    public SemanticRule getRuleById(@NotNull String id) {
        return rulesStore.getRuleById(id);
    }

    public GroupValidator getGroupValidator(SemanticsProvider semanticsProvider) {
        return new GroupValidatorImpl(creator, namespace, semanticsProvider);
    }

    @Override
    @NotNull
    public Set<SemanticGroup> getGroups() {
        Set<SemanticGroup> groups = new HashSet<>();
        groups.addAll(groupsStore.getGroups());

        return Collections.unmodifiableSet(groups);
    }

    public SemanticGroup getGroupById(@NotNull String id) {
        return groupsStore.getGroupById(id);
    }

    /**
     * Returns a single group for the tag, as chosen by the groups store, rather than a set.
     */
    public SemanticGroup getGroup(SemanticTag tag) {
        return groupsStore.getGroup(tag);
    }

    public NamespaceValidator getNamespaceValidator(SemanticsProvider semanticsProvider) {
        return new NamespaceValidatorImpl(creator, semanticsProvider);
    }

    @Override
    @NotNull
    public Set<SemanticNamespace> getNamespaces() {
        Set<SemanticNamespace> namespaces = new HashSet<>();
        namespaces.addAll(namespacesStore.getNamespaces());

        return Collections.unmodifiableSet(namespaces);
    }

    @NotNull
    public Set<SemanticNamespace> getNamespaceByTag(SemanticTag semanticTag) {
        Set<SemanticNamespace> namespaces = new HashSet<>();
        // Namespaces linked to the tag are looked up in the store and copied into an unmodifiable
        // snapshot.
        namespaces.addAll(namespacesStore.getNamespaces(semanticTag));

        return Collections.unmodifiableSet(namespaces);
    }

    @NotNull
    public Set<SemanticNamespace> getNamespaceByGroup(SemanticGroup semanticGroup) {
        Set<SemanticNamespace> namespaces = new HashSet<>();
        namespaces.addAll(namespacesStore.getNamespaces(semanticGroup));

        return Collections.unmodifiableSet(namespaces);
    }

    @Override
    public SemanticNamespace getNamespace(String name) {
        // Returns whatever the namespaces store gives for the name, with no copying.
        return namespacesStore.getNamespace(name);
    }
}
