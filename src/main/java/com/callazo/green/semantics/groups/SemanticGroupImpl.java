/*
 * Models one semantic group whose members are the union of two tag sets: original tags, which go
 * to and come from JSON under "originalTags", and addendum tags, which this class's JSON ignores
 * and which are filled in later through setAddendumTags. Every mutable field is read and written
 * while holding the inherited lock, and the set getters hand out unmodifiable copies, so callers
 * never touch the live sets. Descriptions are resolved through the inherited language strategy
 * using the description key. Two groups count as equal when their ids match.
 */
package com.callazo.green.semantics.groups;

import com.callazo.green.semantics.SemanticCreationBase;
import com.callazo.green.semantics.SemanticCreatorType;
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

public class SemanticGroupImpl extends SemanticCreationBase implements SemanticGroup {

    private String descriptionKey;
    private final Set<SemanticTag> originalTags;
    private final boolean mutuallyExclusive;
    private final Set<SemanticTag> addendumTags;

    public SemanticGroupImpl(@JsonProperty("id") @NotNull String id,
                             @JsonProperty("displayNameKey") @NotNull String displayNameKey,
                             @JsonProperty("descriptionKey") @NotNull String descriptionKey,
                             @JsonProperty("originalTags") @NotNull SemanticTagCustomSerializerList tags,
                             @JsonProperty("mutuallyExclusive") boolean mutuallyExclusive,
                             @JsonProperty("creator") @NotNull SemanticCreatorType creator) {
        super(id, creator, displayNameKey);
        this.descriptionKey = descriptionKey;

        // Copying into a HashSet collapses duplicate tags in the incoming list, and the addendum
        // set always starts out empty.
        originalTags = new HashSet<>(tags);
        this.mutuallyExclusive = mutuallyExclusive;
        addendumTags = new HashSet<>();
    }

    @NotNull
    public String getDescriptionKey() {
        synchronized (lock) {
            return descriptionKey;
        }
    }

    public void setDescriptionKey(@NotNull String descriptionKey) {
        synchronized (lock) {
            this.descriptionKey = descriptionKey;
        }
    }

    /**
     * Throws if no language strategy has been attached yet; a group made by
     * SemanticGroupsStore.addGroup gets one at once.
     */
    public String getDescription(@NotNull Locale locale) {
        synchronized (lock) {
            if(languageResourceStrategy != null){
                return languageResourceStrategy.getValue(locale, getDescriptionKey());
            }
        }
        throw new RuntimeException("LanguageResourceStrategy not initialized!");
    }

    /**
     * Returns true only when the text changed: if the stored text for the locale already equals
     * the new text, nothing is written and the result is false.
     */
    public boolean setDescription(@NotNull Locale locale, @NotNull String description) {
        synchronized (lock) {
            if(languageResourceStrategy != null){
                // getDescription takes the same lock again, which Java monitors allow on the same
                // thread.
                if(!description.equals(getDescription(locale))){
                    languageResourceStrategy.setValue(locale, getDescriptionKey(), description);
                    return true;
                }
                else {
                    return false;
                }
            }
        }
        throw new RuntimeException("LanguageResourceStrategy not initialized!");
    }

    @JsonIgnore
    @NotNull
    public Set<SemanticTag> getOriginalTags() {
        synchronized (lock){
            return Collections.unmodifiableSet(new HashSet<>(originalTags));
        }
    }

    public void setOriginalTags(@NotNull Collection<SemanticTag> tags){
        synchronized (lock){
            originalTags.clear();
            originalTags.addAll(tags);
        }
    }

    public boolean isMember(@NotNull SemanticTag tag) {
        synchronized (lock){
            // A tag counts as a member if it is in either set.
            return originalTags.contains(tag) || addendumTags.contains(tag);
        }
    }

    @Override
    @JsonIgnore
    @NotNull
    public Set<SemanticTag> getMemberTags() {
        synchronized (lock){
            Set<SemanticTag> allTags = new HashSet<>();
            allTags.addAll(originalTags);
            allTags.addAll(addendumTags);
            return Collections.unmodifiableSet(allTags);
        }
    }

    /**
     * Serialized view of the original tags only; it pairs with the "originalTags" constructor
     * argument so that a saved group can be read back.
     */
    @JsonProperty("originalTags")
    @NotNull
    public SemanticTagCustomSerializerList getTags() {
        synchronized (lock){
            return new SemanticTagCustomSerializerList(originalTags);
        }
    }

    @JsonIgnore
    @NotNull
    public Set<SemanticTag> getAddendumTags(){
        synchronized (lock) {
            return Collections.unmodifiableSet(new HashSet<>(addendumTags));
        }
    }

    public void setAddendumTags(@NotNull Collection<SemanticTag> tags){
        synchronized (lock){
            addendumTags.clear();
            addendumTags.addAll(tags);
        }
    }

    /**
     * No lock is needed because the field is final.
     */
    @Override
    public boolean isMutuallyExclusive(){
        return mutuallyExclusive;
    }

    public boolean removeTags(@NotNull Collection<SemanticTag> tags){
        synchronized (lock){
            boolean tagsRemoved = originalTags.removeAll(tags);
            // The compound assignment is used instead of a short-circuit form, so the addendum set
            // is still cleaned even when the original set already changed; the result is true if
            // either set lost a tag.
            tagsRemoved |= addendumTags.removeAll(tags);
            return tagsRemoved;
        }
    }

    /**
     * Adds only to the original set and returns false when the tag is already there.
     */
    boolean addTag(@NotNull SemanticTag tag){
        synchronized (lock){
            return originalTags.add(tag);
        }
    }

    @Override
    public boolean equals(Object that) {
        return that instanceof SemanticGroupImpl && this.getId().equals(((SemanticGroupImpl) that).getId());
    }
}
