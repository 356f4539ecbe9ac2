/*
 * Gives one read-only view over the system and user semantics stores. Collection queries copy both
 * sources' answers into a new HashSet and return it unmodifiable, so an item equal in both sources
 * appears once and callers cannot change the result. Single-item lookups return the first non-null
 * answer: tags, rules and groups looked up by id try system first, while getGroup by tag and
 * getNamespace try user first. Rule definitions come from user semantics alone. A null result from
 * a lookup means neither source returned a match.
 */
package com.callazo.green.semantics;

import com.callazo.green.semantics.groups.SemanticGroup;
import com.callazo.green.semantics.namespace.SemanticNamespace;
import com.callazo.green.semantics.rules.SemanticRule;
import com.callazo.green.semantics.rules.SemanticRuleDefinition;
import com.callazo.green.semantics.tags.SemanticTag;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * SemanticsProviderImpl implements SemanticsProvider.
 *
 */
class SemanticsProviderImpl implements SemanticsProvider {
    /**
     * Consulted first by the id lookups and second by getGroup and getNamespace.
     */
    private SystemSemantics systemSemantics;
    /**
     * The store that SemanticsCreatorImpl edits; it is the only source of rule definitions.
     */
    private UserSemantics userSemantics;

    SemanticsProviderImpl(SystemSemantics systemSemantics, UserSemantics userSemantics) {
        this.systemSemantics = systemSemantics;
        this.userSemantics = userSemantics;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SemanticTag getTagById(@NotNull String tagId) {
        // System wins when both sources know the id; null comes back when neither does.
        SemanticTag semanticTag = systemSemantics.getTagById(tagId);

        if(semanticTag == null) {
            semanticTag = userSemantics.getTagById(tagId);
        }
        return semanticTag;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @NotNull
    public Set<SemanticTag> getTags() {
        // A new set is built on every call, so later changes in either store do not show up in a
        // set already returned.
        Set<SemanticTag> semanticTags = new HashSet<>();
        semanticTags.addAll(systemSemantics.getTags());
        semanticTags.addAll(userSemantics.getTags());
        return Collections.unmodifiableSet(semanticTags);
    }

    /**
     * {@inheritDoc}
     */
    @NotNull
    public Set<SemanticTag> getTagsById(@NotNull Collection<String> tagIds) {
        Set<SemanticTag> semanticTags = new HashSet<>();
        // Both sources receive the whole id collection, and their matches are merged.
        semanticTags.addAll(systemSemantics.getTagsById(tagIds));
        semanticTags.addAll(userSemantics.getTagsById(tagIds));
        return Collections.unmodifiableSet(semanticTags);
    }

    /**
     * {@inheritDoc}
     */
    @NotNull
    public Set<SemanticTag> getTagsByTagName(@NotNull Collection<String> tagNames) {
        Set<SemanticTag> semanticTags = new HashSet<>();
        semanticTags.addAll(systemSemantics.getTagsByTagName(tagNames));
        semanticTags.addAll(userSemantics.getTagsByTagName(tagNames));
        return Collections.unmodifiableSet(semanticTags);
    }

    @Override
    @NotNull
    public Set<SemanticTag> getTagsByTagName(@NotNull String... tagNames) {
        // The names are wrapped in a fixed-size list view and passed to the collection overload,
        // so getTagsByTagName("a", "b") behaves like getTagsByTagName(Arrays.asList("a", "b")).
        List<String> namesCollection = Arrays.asList(tagNames);
        return getTagsByTagName(namesCollection);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @NotNull Set<SemanticRuleDefinition> getRuleDefinitions() {
        // System semantics are not asked for rule definitions.
        return userSemantics.getRuleDefinitions();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @NotNull
    public Set<SemanticRule> getRules() {
        Set<SemanticRule> rules = new HashSet<>();
        rules.addAll(systemSemantics.getRules());
        rules.addAll(userSemantics.getRules());
        return Collections.unmodifiableSet(rules);
    }

    /**
     * {@inheritDoc}
     */
    @NotNull
    public Set<SemanticRule> getRules(@NotNull SemanticTag implicitTag) {
        Set<SemanticRule> rules = new HashSet<>();
        // Both sources are queried with the same implicit tag, and their answers are merged.
        rules.addAll(systemSemantics.getRules(implicitTag));
        rules.addAll(userSemantics.getRules(implicitTag));
        return Collections.unmodifiableSet(rules);
    }

    /**
     * {@inheritDoc}
     */
    public SemanticRule getRuleById(@NotNull String ruleId) {
        // Same order as getTagById: system first, then user.
        SemanticRule rule = systemSemantics.getRuleById(ruleId);
        if(rule == null) {
            rule = userSemantics.getRuleById(ruleId);
        }
        return rule;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @NotNull
    public Set<SemanticGroup> getGroups() {
        Set<SemanticGroup> groups = new HashSet<>();
        groups.addAll(systemSemantics.getGroups());
        groups.addAll(userSemantics.getGroups());
        return Collections.unmodifiableSet(groups);
    }

    /**
     * {@inheritDoc}
     */
    public SemanticGroup getGroupById(@NotNull String groupId) {
        SemanticGroup semanticGroup = systemSemantics.getGroupById(groupId);
        if(semanticGroup == null) {
            semanticGroup = userSemantics.getGroupById(groupId);
        }
        return semanticGroup;
    }

    /**
     * {@inheritDoc}
     */
    public SemanticGroup getGroup(@NotNull SemanticTag tag) {
        // This is the reverse of getGroupById, so a user group returned for the tag takes
        // precedence over a system group.
        SemanticGroup semanticGroup = userSemantics.getGroup(tag);
        if(semanticGroup == null) {
            semanticGroup = systemSemantics.getGroup(tag);
        }
        return semanticGroup;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @NotNull
    public Set<SemanticNamespace> getNamespaces() {
        Set<SemanticNamespace> semanticNamespaces = new HashSet<>();
        semanticNamespaces.addAll(systemSemantics.getNamespaces());
        semanticNamespaces.addAll(userSemantics.getNamespaces());
        return Collections.unmodifiableSet(semanticNamespaces);
    }

    /**
     * {@inheritDoc}
     */
    @NotNull
    public Set<SemanticNamespace> getNamespaceByTag(@NotNull SemanticTag tag) {
        Set<SemanticNamespace> semanticNamespaces = new HashSet<>();
        // Both sources' namespaces for the tag are merged; duplicates collapse through equals.
        semanticNamespaces.addAll(systemSemantics.getNamespaceByTag(tag));
        semanticNamespaces.addAll(userSemantics.getNamespaceByTag(tag));
        return Collections.unmodifiableSet(semanticNamespaces);
    }

    /**
     * {@inheritDoc}
     */
    @NotNull
    public Set<SemanticNamespace> getNamespaceByGroup(@NotNull SemanticGroup group) {
        Set<SemanticNamespace> semanticNamespaces = new HashSet<>();
        // Merged in the same way as getNamespaceByTag.
        semanticNamespaces.addAll(systemSemantics.getNamespaceByGroup(group));
        semanticNamespaces.addAll(userSemantics.getNamespaceByGroup(group));
        return Collections.unmodifiableSet(semanticNamespaces);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SemanticNamespace getNamespace(@NotNull String namespaceId) {
        // User namespaces are checked first, so a user namespace with the same id hides the system
        // one.
        SemanticNamespace namespace = userSemantics.getNamespace(namespaceId);
        if(namespace == null) {
            namespace = systemSemantics.getNamespace(namespaceId);
        }
        return namespace;
    }
}
