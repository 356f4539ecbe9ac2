/*
 * Pairs a fixed key with a text that can change. Equality and hash cover both, so two entries with
 * the same key but different text are not equal, and calling setValue changes the hash of the
 * instance.
 */
package com.callazo.green.semantics.language;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import org.jetbrains.annotations.NotNull;

import java.util.Objects;

/**
 * A user-defined text in one language, stored under a {@link LanguageValueKey}.
 */
public class LanguageValue {
    @JsonProperty
    @NotNull
    private final LanguageValueKey key;

    @JsonProperty
    private String value;

    @JsonCreator
    public LanguageValue(@NotNull @JsonProperty("key") LanguageValueKey key, @JsonProperty("value") String value) {
        this.key = key;
        this.value = value;
    }

    @NotNull
    public LanguageValueKey getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object that) {
        if (!(that instanceof LanguageValue)) {
            return false;
        }
        LanguageValue other = (LanguageValue) that;
        // key is dereferenced directly, because @NotNull is not checked at run time. value is
        // compared null-safely, so two null texts count as equal.
        return key.equals(other.key) && Objects.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, value);
    }

    @Override
    @NotNull
    public String toString() {
        // For example, "lvkey12=Hello"; a null text prints as "lvkey12=null".
        return key + "=" + value;
    }
}
