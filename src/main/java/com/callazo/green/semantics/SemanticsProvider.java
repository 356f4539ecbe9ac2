/*
 * Query side of the semantics API: looks up tags, rule definitions, rules, groups and namespaces
 * by id, by name or by relation to a tag or group.
 */
package com.callazo.green.semantics;

import com.callazo.green.semantics.groups.SemanticGroup;
import com.callazo.green.semantics.namespace.SemanticNamespace;
import com.callazo.green.semantics.rules.SemanticRule;
import com.callazo.green.semantics.rules.SemanticRuleDefinition;
import com.callazo.green.semantics.tags.SemanticTag;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public interface SemanticsProvider {
    /**
     * The single-item lookups (getTagById, getRuleById, getGroupById, getGroup and getNamespace)
     * are not marked NotNull, unlike the methods that return sets.
     */
    SemanticTag getTagById(@NotNull String id);
    @NotNull Set<SemanticTag> getTags();
    @NotNull Set<SemanticTag> getTagsById(@NotNull Collection<String> ids);
    @NotNull Set<SemanticTag> getTagsByTagName(@NotNull Collection<String> tagNames);
    /**
     * Varargs form of the name lookup, for callers with a fixed list of names.
     */
    @NotNull Set<SemanticTag> getTagsByTagName(@NotNull String... tagNames);

    @NotNull Set<SemanticRuleDefinition> getRuleDefinitions();
    @NotNull Set<SemanticRule> getRules();
    SemanticRule getRuleById(@NotNull String ruleId);
    @NotNull Set<SemanticRule> getRules(@NotNull SemanticTag tag);

    @NotNull Set<SemanticGroup> getGroups();
    SemanticGroup getGroupById(@NotNull String groupId);
    /**
     * A tag maps to one group here, while getNamespaceByTag returns a set of namespaces.
     */
    SemanticGroup getGroup(@NotNull SemanticTag tag);

    @NotNull Set<SemanticNamespace> getNamespaces();
    @NotNull Set<SemanticNamespace> getNamespaceByTag(@NotNull SemanticTag tag);
    @NotNull Set<SemanticNamespace> getNamespaceByGroup(@NotNull SemanticGroup group);
    SemanticNamespace getNamespace(@NotNull String namespaceName);
}
