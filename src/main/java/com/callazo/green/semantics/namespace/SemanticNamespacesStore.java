/*
 * Keeps the set of namespaces for one creator type and is the entry point for creating, finding
 * and editing them. New namespaces take the store's creator, get an id from generateUniqueId
 * called on the current set, and start with no members. Reads return unmodifiable snapshots or
 * filtered copies taken under the store's lock; the store-wide filters and removals walk the
 * namespaces while holding that lock and take each namespace's own lock inside it. Jackson
 * persists the store as a sorted list under the property namespaces, and the archive file name is
 * fixed.
 */
package com.callazo.green.semantics.namespace;

import com.callazo.green.semantics.SemanticCreationComparator;
import com.callazo.green.semantics.SemanticCreatorType;
import com.callazo.green.semantics.SemanticStoreBase;
import com.callazo.green.semantics.groups.SemanticGroup;
import com.callazo.green.semantics.language.LanguageResourceStrategy;
import com.callazo.green.semantics.serialization.SemanticGroupCustomSerializerList;
import com.callazo.green.semantics.serialization.SemanticTagCustomSerializerList;
import com.callazo.green.semantics.tags.SemanticTag;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class SemanticNamespacesStore extends SemanticStoreBase<SemanticNamespace>{
    public final static String NAMESPACE_FILE_NAME = "semantic_namespace.json";
    private final static String NAMESPACE_ID_PREFIX = "NS";

    private Set<SemanticNamespaceImpl> namespaces = new HashSet<>();

    public SemanticNamespacesStore(SemanticCreatorType creator) {
        super(creator);
    }

    public SemanticNamespaceImpl addNamespace(@NotNull String displayNameKey, @NotNull String name, LanguageResourceStrategy languageResourceStrategy) {
        synchronized (lock) {
            // Generating the id and adding the namespace happen under one lock, so no other locked
            // store call can add a namespace between the two steps.
            String uniqueId = generateUniqueId(namespaces);
            SemanticTagCustomSerializerList semanticTagCustomSerializerList = new SemanticTagCustomSerializerList();
            SemanticGroupCustomSerializerList semanticGroupCustomSerializerList = new SemanticGroupCustomSerializerList();
            // The new namespace starts with empty tag and group lists.
            SemanticNamespaceImpl namespace = new SemanticNamespaceImpl(uniqueId, displayNameKey, name, semanticTagCustomSerializerList, semanticGroupCustomSerializerList, getCreator());
            namespace.setLanguageResourceStrategy(languageResourceStrategy);
            namespaces.add(namespace);
            return namespace;
        }
    }

    @Override
    public boolean isEmpty()
    {
        return namespaces.isEmpty();
    }

    @Override
    public String getArchiveName() {
        return NAMESPACE_FILE_NAME;
    }

    @Override
    @NotNull
    public String getIdPrefix() {
        // The creator's prefix is followed by NS, so a creator prefix of U gives UNS.
        return getCreator().getPrefix() + NAMESPACE_ID_PREFIX;
    }

    @JsonIgnore
    @NotNull
    public Set<SemanticNamespaceImpl> getNamespaces() {
        synchronized (lock) {
            return Collections.unmodifiableSet(new HashSet<>(namespaces));
        }
    }

    @NotNull
    public Set<SemanticNamespaceImpl> getNamespaces(SemanticTag tag) {
        synchronized (lock) {
            // Each isMember call takes the namespace's lock while the store's lock is held, the
            // same order the other filtering methods use.
            Set<SemanticNamespaceImpl> filteredNamespaces = namespaces.stream().filter(ns -> ns.isMember(tag)).collect(Collectors.toSet());
            return Collections.unmodifiableSet(filteredNamespaces);
        }
    }

    @NotNull
    public Set<SemanticNamespaceImpl> getNamespaces(SemanticGroup group) {
        synchronized (lock) {
            Set<SemanticNamespaceImpl> filteredNamespaces = namespaces.stream().filter(ns -> ns.isMember(group)).collect(Collectors.toSet());
            return Collections.unmodifiableSet(filteredNamespaces);
        }
    }

    public SemanticNamespaceImpl getNamespace(String namespace) {
        synchronized (lock) {
            // Names match ignoring case, so Lab and LAB find the same namespace; the result is
            // null when none matches, and when several differ only in case, the one returned
            // depends on hash-set iteration order.
            SemanticNamespaceImpl filteredNamespace = namespaces.stream().filter(ns -> ns.getName().equalsIgnoreCase(namespace.toLowerCase())).findFirst().orElse(null);
            return filteredNamespace;
        }
    }

    /**
     * Runs outside the store's lock, under the namespace's own lock only; the argument must be a
     * SemanticNamespaceImpl or the cast throws ClassCastException.
     */
    public void setNamespaceMemberTags(SemanticNamespace namespace, Collection<SemanticTag> memberTags) {
        ((SemanticNamespaceImpl) namespace).setMemberTags(memberTags);
    }

    public void setNamespaceMemberGroups(SemanticNamespace namespace, Collection<SemanticGroup> memberGroups) {
        ((SemanticNamespaceImpl) namespace).setMemberGroups(memberGroups);
    }

    @JsonProperty("namespaces")
    public List<SemanticNamespaceImpl> getSortedNamespaces() {
        synchronized (lock) {
            List<SemanticNamespaceImpl> sortedNamespaces = new ArrayList<>(namespaces);
            // Sorting with the comparator built from this store gives the written file a fixed
            // order, which iterating the hash set directly would not.
            Collections.sort(sortedNamespaces, new SemanticCreationComparator(this));
            return sortedNamespaces;
        }
    }

    public void setSortedNamespaces(List<SemanticNamespaceImpl> namespaces)
    {
        synchronized (lock) {
            // The list is copied into a new set that replaces the old one as a whole, so later
            // changes to the caller's list do not reach the store.
            this.namespaces = new HashSet<>(namespaces);
        }
    }

    public boolean addTag(SemanticNamespace namespace, SemanticTag memberTag) {
        return ((SemanticNamespaceImpl) namespace).addTag(memberTag);
    }

    public boolean addGroup(SemanticNamespace namespace, SemanticGroup memberGroup) {
        return ((SemanticNamespaceImpl) namespace).addGroup(memberGroup);
    }

    public boolean removeTags(Collection<SemanticTag> tags) {
        synchronized (lock) {
            // Overlap is tested on each namespace's snapshot; only namespaces holding at least one
            // of the tags are changed, and the result is true when any were.
            Set<SemanticNamespaceImpl> filteredNamespaces = namespaces.stream().filter(ns -> !Collections.disjoint(ns.getMemberTags(), tags)).collect(Collectors.toSet());
            filteredNamespaces.forEach(ns -> ns.removeTags(tags));
            return filteredNamespaces.size() > 0;
        }
    }

    public boolean removeGroup(SemanticGroup group) {
        synchronized (lock) {
            // Returns true when at least one namespace held the group before removal.
            Set<SemanticNamespaceImpl> filteredNamespaces = namespaces.stream().filter(g -> g.isMember(group)).collect(Collectors.toSet());
            filteredNamespaces.forEach(g -> g.removeGroup(group));
            return filteredNamespaces.size() > 0;
        }
    }
}
