/*
 * Holds the tags of one creator in a set and is where they are added, looked up, updated and
 * removed. Most operations synchronize on the lock from SemanticStoreBase; isEmpty reads without
 * it, and updateTag relies on each tag's own locking. New ids come from the base class's
 * generateUniqueId, using the creator prefix followed by "T". For JSON, getSortedTags is exposed
 * as the "tags" property in SemanticCreationComparator order, while the other getters carry
 * @JsonIgnore, and setSortedTags replaces the whole set.
 */
package com.callazo.green.semantics.tags;

import com.callazo.green.semantics.SemanticCreationComparator;
import com.callazo.green.semantics.SemanticCreatorType;
import com.callazo.green.semantics.SemanticStoreBase;
import com.callazo.green.semantics.language.LanguageResourceStrategy;
import com.callazo.green.semantics.validation.SemanticValidationException;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class SemanticTagsStore extends SemanticStoreBase<SemanticTagImpl> {
    public static final String TAGS_FILE_NAME = "semantic_tags.json";
    private static final String TAG_ID_PREFIX = "T";
    /**
     * Membership follows SemanticTagImpl.equals, which compares ids only.
     */
    private Set<SemanticTagImpl> tags;

    public SemanticTagsStore(SemanticCreatorType creator) {
        super(creator);
        tags = new HashSet<>();
    }

    @Override
    public String getArchiveName() {
        return TAGS_FILE_NAME;
    }

    @Override
    @NotNull
    public String getIdPrefix() {
        // For example, a creator whose getPrefix returns "X" gives the prefix "XT".
        return getCreator().getPrefix() + TAG_ID_PREFIX;
    }

    /**
     * The id is generated and the tag inserted under one lock, so two concurrent adds cannot both
     * receive the same id.
     */
    public SemanticTagImpl addTag(String tagName, String displayNameKey, String descriptionKey, SemanticTagType tagType,
                                  LanguageResourceStrategy languageResourceStrategy) {
        synchronized (lock) {
            return addTagWithId(generateUniqueId(tags), tagName, displayNameKey, descriptionKey, tagType,
                    languageResourceStrategy);
        }
    }

    @NotNull
    public SemanticTagImpl addTagWithId(String uniqueId, String tagName, String displayNameKey, String descriptionKey,
                                        SemanticTagType tagType, LanguageResourceStrategy languageResourceStrategy) {

        synchronized (lock) {
            SemanticTagImpl tag = new SemanticTagImpl(uniqueId, tagName, displayNameKey, descriptionKey, getCreator(), tagType);
            // The strategy is attached before the tag is published, so display and description
            // lookups work as soon as the tag is returned.
            tag.setLanguageResourceStrategy(languageResourceStrategy);
            tags.add(tag);
            return tag;
        }
    }

    /**
     * Tags that are not SemanticTagImpl fail the cast with ClassCastException. Changing the
     * description throws when the tag has no language strategy.
     */
    public boolean updateTag(SemanticTag semanticTag, String tagName, String displayName,
                             String description, SemanticTagType tagType, Locale locale) throws SemanticValidationException {

        SemanticTagImpl semanticTagImpl = (SemanticTagImpl) semanticTag;
        // The non-short-circuit |= makes all four setters run even after an earlier one has
        // reported a change.
        boolean wasUpdated = semanticTagImpl.setTagName(tagName);
        wasUpdated |= semanticTagImpl.setDisplayName(locale, displayName);
        wasUpdated |= semanticTagImpl.setDescription(locale, description);
        wasUpdated |= semanticTagImpl.setTagType(tagType);

        return wasUpdated;
    }

    @Override
    public boolean isEmpty() {
        return this.tags.isEmpty();
    }

    public boolean removeTags(Collection<SemanticTag> tagsToRemove) {
        synchronized (lock) {
            // Matching uses the tags' id-based equals; returns true if at least one tag was
            // removed.
            return tags.removeAll(tagsToRemove);
        }
    }

    @JsonIgnore
    public SemanticTagImpl getTagById(String id) {
        synchronized (lock) {
            // Linear scan over the set; returns null when no tag has the id.
            Optional<SemanticTagImpl> matchingTag = tags.stream().filter(t -> t.getId().equals(id)).findFirst();
            if (matchingTag.isPresent()) {
                return matchingTag.get();
            }
        }
        return null;
    }

    @JsonIgnore
    @NotNull
    public Set<SemanticTag> getTags() {
        synchronized (lock) {
            // Returns a read-only copy, so later adds or removals do not show through to callers.
            return Collections.unmodifiableSet(new HashSet<>(tags));
        }
    }

    @JsonIgnore
    @NotNull
    public Set<SemanticTagImpl> getTagsById(Collection<String> ids) {
        synchronized (lock) {
            // An empty ids collection gives an empty set; the cost of each contains depends on the
            // collection passed in.
            Set<SemanticTagImpl> filteredTags = tags.stream().filter(t -> ids.contains(t.getId()))
                    .collect(Collectors.toSet());
            return Collections.unmodifiableSet(filteredTags);
        }
    }

    @JsonIgnore
    @NotNull
    public Set<SemanticTagImpl> getTagsByTagName(Collection<String> tagNames) {
        synchronized (lock) {
            // Names match case-insensitively, e.g. "Color" finds a tag named "color". The
            // lowercased name list is rebuilt for every tag, and toLowerCase uses the default
            // locale.
            Set<SemanticTagImpl> filteredTags = tags.stream().filter(t -> tagNames.stream()
                    .map(String::toLowerCase).collect(Collectors.toList())
                    .contains(t.getTagName().toLowerCase())).collect(Collectors.toSet());
            return Collections.unmodifiableSet(filteredTags);
        }
    }

    @JsonProperty("tags")
    public List<SemanticTagImpl> getSortedTags() {
        synchronized (lock) {
            List<SemanticTagImpl> sortedTags = new ArrayList<>(tags);
            // Sorts a copy, so the set itself is unchanged; the returned list is mutable and not
            // shared with the store.
            Collections.sort(sortedTags, new SemanticCreationComparator(this));
            return sortedTags;
        }
    }

    public void setSortedTags(List<SemanticTagImpl> rules) {
        synchronized (lock) {
            // Replaces the whole set, not a merge; list entries with equal ids are kept only once.
            tags = new HashSet<>(rules);
        }
    }
}
