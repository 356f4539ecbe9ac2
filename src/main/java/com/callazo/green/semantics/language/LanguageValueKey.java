/*
 * Wraps a key string. Equality and hash use only that string, while ordering compares numbers when
 * both keys are "lvkey" followed by a parsable int and falls back to plain string order otherwise.
 */
package com.callazo.green.semantics.language;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The key of a user-defined language value, e.g. "lvkey12". Keys of the form "lvkey" + number
 * sort by their number; as a map key it is written as its key string.
 */
public class LanguageValueKey implements Comparable<LanguageValueKey> {
    private static final String PREFIX = "lvkey";

    @NotNull
    private String key;

    @JsonCreator
    public LanguageValueKey(@NotNull @JsonProperty("key") String key) {
        this.key = key;
    }

    @JsonProperty
    @NotNull
    public String getKey() {
        return key;
    }

    public void setKey(@NotNull String key) {
        this.key = key;
    }

    @Override
    public int compareTo(@NotNull LanguageValueKey other) {
        // Both keys must parse. For example, "lvkey2" sorts before "lvkey10" by number, even
        // though string order would put it after.
        Integer number = numberOf(key);
        Integer otherNumber = numberOf(other.key);
        if (number != null && otherNumber != null) {
            return number.compareTo(otherNumber);
        }
        // Used when either key has no number, e.g. "lvkeyA" against "lvkey3". A mixed list can
        // then be ordered partly by number and partly by text.
        return key.compareTo(other.key);
    }

    @Nullable
    private static Integer numberOf(@NotNull String key) {
        if (!key.startsWith(PREFIX)) {
            return null;
        }
        try {
            // Integer.valueOf also accepts a sign, so "lvkey-1" gives -1. A bare "lvkey", or a
            // suffix beyond the int range, throws and is treated as having no number.
            return Integer.valueOf(key.substring(PREFIX.length()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public boolean equals(Object that) {
        // Consistent with hashCode and with toString, which also use only the string. setKey
        // changes all three.
        return that instanceof LanguageValueKey && key.equals(((LanguageValueKey) that).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    @NotNull
    public String toString() {
        return key;
    }
}
