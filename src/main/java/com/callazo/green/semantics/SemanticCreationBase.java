package com.callazo.green.semantics;

import com.callazo.green.semantics.language.LanguageResourceStrategy;

import java.util.Locale;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.jetbrains.annotations.NotNull;

/**
 * An object, which represents creation of some semantic concept.
 */
public abstract class SemanticCreationBase {

    private final String id;
    private final SemanticCreatorType creator;
    /**
     * Guards the display-name key and the language lookups; subclasses share it.
     */
    protected final Object lock = new Object();
    protected LanguageResourceStrategy languageResourceStrategy;
    protected String displayNameKey;

    protected SemanticCreationBase(@NotNull String id, @NotNull SemanticCreatorType creator, @NotNull String displayNameKey) {
        this.id = id;
        this.creator = creator;
        this.displayNameKey = displayNameKey;
    }

    @NotNull
    public SemanticCreatorType getCreator() {
        return creator;
    }

    /**
     * Sets the strategy that provides localized names
     * @param languageResourceStrategy LanguageResourceStrategy instance
     */
    public void setLanguageResourceStrategy(@NotNull LanguageResourceStrategy languageResourceStrategy) {
        this.languageResourceStrategy = languageResourceStrategy;
    }

    /**
     * The identifier of a semantic creation should be unique in the scope of its entity (tag, group, rule etc.).
     * @return the id of this creation
     */
    @NotNull
    public String getId() {
        return id;
    }

    @NotNull
    public String getDisplayNameKey() {
        synchronized (lock) {
            return displayNameKey;
        }
    }

    public void setDisplayNameKey(@NotNull String displayNameKey) {
        synchronized (lock) {
            this.displayNameKey = displayNameKey;
        }
    }

    /**
     * @param locale the locale to look up
     * @return the display name in the given locale
     */
    public String getDisplayName(@NotNull Locale locale) {
        synchronized (lock) {
            if (languageResourceStrategy != null) {
                return languageResourceStrategy.getValue(locale, getDisplayNameKey());
            } else {
                throw new RuntimeException("LanguageResourceStrategy not initialized!");
            }
        }
    }

    /**
     * @param locale the locale to set the name for
     * @param displayName the new display name
     * @return boolean - if value was set by this method.
     */
    public boolean setDisplayName(@NotNull Locale locale, @NotNull String displayName) {
        synchronized (lock) {
            if (languageResourceStrategy != null) {
                // Writes only when the text differs, so the return tells whether anything changed;
                // a missing strategy throws in both methods.
                if (! displayName.equals(getDisplayName(locale))) {
                    languageResourceStrategy.setValue(locale, getDisplayNameKey(), displayName);
                    return true;
                }
                return false;
            } else {
                throw new RuntimeException("LanguageResourceStrategy not initialized!");
            }
        }
    }

    /**
     * Hash depends only on the id; equals is not overridden here.
     */
    @Override
    public int hashCode() {
        return getId().hashCode();
    }

    @Override
    @NotNull
    public String toString() {
        synchronized (lock) {
            return ToStringBuilder.reflectionToString(this);
        }
    }
}
