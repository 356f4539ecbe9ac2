/*
 * A mutable tag that adds a name, a type and a description key to the id, creator and display name
 * key held by SemanticCreationBase. Every getter and setter here synchronizes on the inherited
 * lock. Most setters report whether the value really changed, and SemanticTagsStore.updateTag ORs
 * these results together. Localized description text goes through the inherited
 * languageResourceStrategy, which must be set before the description methods are called; otherwise
 * they throw.
 */
package com.callazo.green.semantics.tags;

import com.callazo.green.semantics.SemanticCreationBase;
import com.callazo.green.semantics.SemanticCreatorType;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public class SemanticTagImpl extends SemanticCreationBase implements SemanticTag {
    private String tagName;
    private SemanticTagType tagType;
    private String descriptionKey;

    /**
     * Jackson builds tags through this constructor from the named JSON properties. The language
     * strategy is not among them, so a deserialized tag cannot resolve text until one is set.
     */
    public SemanticTagImpl(@JsonProperty("id")@NotNull String id,
                           @JsonProperty("tagName")@NotNull String tagName,
                           @JsonProperty("displayNameKey")@NotNull String displayNameKey,
                           @JsonProperty("descriptionKey")@NotNull String descriptionKey,
                           @JsonProperty("creator")@NotNull SemanticCreatorType creator,
                           @JsonProperty("tagType")@NotNull SemanticTagType tagType) {
        super(id, creator, displayNameKey);
        this.tagName = tagName;
        this.descriptionKey = descriptionKey;
        this.tagType = tagType;
    }

    @NotNull
    @Override
    public String getTagName() {
        synchronized (lock) {
            return tagName;
        }
    }

    public boolean setTagName(@NotNull String tagName) {
        synchronized (lock) {
            // Relies on the stored name being non-null, as the constructor's @NotNull declares; an
            // equal name leaves the field alone and returns false.
            if (!this.tagName.equals(tagName)) {
                this.tagName = tagName;
                return true;
            }
        }
        return false;
    }

    @NotNull
    @Override
    public SemanticTagType getTagType() {
        synchronized (lock) {
            return tagType;
        }
    }

    public boolean setTagType(@NotNull SemanticTagType tagType) {
        synchronized (lock) {
            // The type is compared by reference, not with equals.
            if (this.tagType != tagType) {
                this.tagType = tagType;
                return true;
            }
        }
        return false;
    }

    @NotNull
    public String getDescriptionKey() {
        synchronized (lock) {
            return descriptionKey;
        }
    }

    /**
     * Unlike the other setters, this one neither checks for a change nor reports one.
     */
    public void setDescriptionKey(@NotNull String descriptionKey) {
        synchronized (lock) {
            this.descriptionKey = descriptionKey;
        }
    }

    @Override
    public String getDescription(@NotNull Locale locale) {
        synchronized (lock) {
            // The null check and the lookup both happen under the lock; when no strategy is set,
            // the exception is thrown after the lock is released.
            if (languageResourceStrategy != null) {
                return languageResourceStrategy.getValue(locale, getDescriptionKey());
            }
        }
        throw new RuntimeException("LanguageResourceStrategy not initialized!");
    }

    public boolean setDescription(@NotNull Locale locale, @NotNull String description) {
        synchronized (lock) {
            if (languageResourceStrategy != null) {
                // getDescription takes the same lock again, which Java's reentrant monitors allow.
                // Identical text returns false without writing to the strategy.
                if (!description.equals(getDescription(locale))) {
                    languageResourceStrategy.setValue(locale, getDescriptionKey(), description);
                    return true;
                }
                return false;
            }
        }
        throw new RuntimeException("LanguageResourceStrategy not initialized!");
    }

    @Override
    public boolean equals(Object that) {
        // Equality depends only on the id, so two tags with the same id but different names or
        // types are equal. instanceof also accepts subclasses.
        return that instanceof SemanticTagImpl && getId().equals(((SemanticTagImpl) that).getId());
    }
}
