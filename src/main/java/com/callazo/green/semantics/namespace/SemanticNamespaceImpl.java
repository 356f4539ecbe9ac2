/*
 * Holds one namespace: a mutable name plus sets of member tags and member groups, with every read
 * and write of that state done under the inherited lock. Jackson builds an instance through the
 * annotated constructor and writes it back through getTags and getGroups, which emit the members
 * under the same property names the constructor reads. Getters hand out unmodifiable snapshot
 * copies, so callers can iterate without holding the lock while the add, remove and set methods
 * change the live sets. Equality depends only on the id.
 */
package com.callazo.green.semantics.namespace;

import com.callazo.green.common.PropertyResource;
import com.callazo.green.semantics.SemanticCreationBase;
import com.callazo.green.semantics.SemanticCreatorType;
import com.callazo.green.semantics.groups.SemanticGroup;
import com.callazo.green.semantics.serialization.SemanticGroupCustomSerializerList;
import com.callazo.green.semantics.serialization.SemanticTagCustomSerializerList;
import com.callazo.green.semantics.tags.SemanticTag;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class SemanticNamespaceImpl extends SemanticCreationBase implements SemanticNamespace {

    private String name;
    @JsonIgnore
    private final Set<SemanticTag> memberTags;
    @JsonIgnore
    private final Set<SemanticGroup> memberGroups;

    public SemanticNamespaceImpl(@JsonProperty("id") @NotNull String id, @JsonProperty("displayNameKey") @NotNull String displayNameKey, @JsonProperty("name") @NotNull String name,
                                 @JsonProperty("memberTags") @NotNull SemanticTagCustomSerializerList memberTags,
                                 @JsonProperty("memberGroups") @NotNull SemanticGroupCustomSerializerList memberGroups,
                                 @JsonProperty("creator") @NotNull SemanticCreatorType creator)
    {
        super(id, creator, displayNameKey);
        this.name = name;
        // The incoming lists are copied into hash sets, so entries that are equal to each other
        // collapse into one and the object keeps no reference to the lists it was given.
        this.memberTags = new HashSet<>(memberTags);
        this.memberGroups = new HashSet<>(memberGroups);
    }

    @Override
    @NotNull
    public String getName() {
        synchronized (lock) {
            return name;
        }
    }

    public void setName(@NotNull String name) {
        synchronized (lock) {
            this.name = name;
        }
    }

    @Override
    public String getDisplayName(@NotNull Locale locale) {
        // User-created namespaces all share one fixed resource key, so their displayNameKey plays
        // no part here; namespaces from other creators fall back to the base lookup.
        if (getCreator() == SemanticCreatorType.User) {
            return new PropertyResource(locale, "semantics").lookup("User_Namespace");
        } else {
            return super.getDisplayName(locale);
        }
    }

    @Override
    @JsonIgnore
    @NotNull
    public Set<SemanticTag> getMemberTags() {
        synchronized (lock) {
            // The copy is made while the lock is held, so the returned view reflects one
            // consistent moment and later changes to the namespace do not show through it.
            return Collections.unmodifiableSet(new HashSet<>(memberTags));
        }
    }

    public void setMemberTags(@NotNull Collection<SemanticTag> tags) {
        synchronized (lock) {
            // Clearing and refilling under one lock means no reader sees a half-replaced set;
            // passing in this namespace's own snapshot works because that snapshot is a separate
            // copy.
            memberTags.clear();
            memberTags.addAll(tags);
        }
    }

    @Override
    @JsonIgnore
    @NotNull
    public Set<SemanticGroup> getMemberGroups() {
        synchronized (lock) {
            return Collections.unmodifiableSet(new HashSet<>(memberGroups));
        }
    }

    public void setMemberGroups(@NotNull Collection<SemanticGroup> groups) {
        synchronized (lock) {
            memberGroups.clear();
            memberGroups.addAll(groups);
        }
    }

    /**
     * Jackson writes the members under the same property names the constructor reads back. Like
     * the other accessors, this one copies the set under the lock.
     */
    @JsonProperty("memberTags")
    @NotNull
    public SemanticTagCustomSerializerList getTags()
    {
        synchronized (lock) {
            return new SemanticTagCustomSerializerList(memberTags);
        }
    }

    @JsonProperty("memberGroups")
    @NotNull
    public SemanticGroupCustomSerializerList getGroups()
    {
        synchronized (lock) {
            return new SemanticGroupCustomSerializerList(memberGroups);
        }
    }

    public boolean isMember(@NotNull SemanticTag tag) {
        synchronized (lock) {
            return memberTags.contains(tag);
        }
    }

    public boolean isMember(@NotNull SemanticGroup group) {
        synchronized (lock) {
            return memberGroups.contains(group);
        }
    }

    /**
     * Returns true if at least one of the given tags was a member and was removed.
     */
    public boolean removeTags(@NotNull Collection<SemanticTag> tags) {
        synchronized (lock) {
            return memberTags.removeAll(tags);
        }
    }

    /**
     * Returns false when the tag is already a member, since the set holds each tag once.
     */
    public boolean addTag(@NotNull SemanticTag tag) {
        synchronized (lock) {
            return memberTags.add(tag);
        }
    }

    public boolean removeGroup(@NotNull SemanticGroup group) {
        synchronized (lock) {
            return memberGroups.remove(group);
        }
    }

    public boolean addGroup(@NotNull SemanticGroup group) {
        synchronized (lock) {
            return memberGroups.add(group);
        }
    }

    @Override
    public boolean equals(Object that) {
        // Two namespaces are equal when their ids match, whatever their names or members.
        return (that instanceof SemanticNamespaceImpl) && getId().equals(((SemanticNamespaceImpl) that).getId());
    }
}
