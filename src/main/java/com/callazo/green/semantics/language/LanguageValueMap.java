/*
 * Holds one locale's translated values, keyed by LanguageValueKey in a TreeMap so iteration and
 * serialization follow key order. A map can be loaded from a properties set and written back to
 * one through getProperties. LanguageValueStore fills and prunes it through add, update, put and
 * removeResources. A lookup of a missing key gives a placeholder value instead of null.
 */
package com.callazo.green.semantics.language;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.jetbrains.annotations.NotNull;

/**
 * Language Value Map data type
 *
 */
public class LanguageValueMap {

    /*
     * TreeMap is used here because it allows us to maintain key order for serialization/deserialzation as well.
     */
    @JsonProperty
    @JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
    private final TreeMap<LanguageValueKey, LanguageValue> languageValueMap = new TreeMap<>();

    private final Locale locale;

    public LanguageValueMap(Locale locale) {
        this.locale = locale;
    }

    public LanguageValueMap(Locale locale, @NotNull LanguageValueMapProperties properties) {
        this(locale);
        List<String> keys = new ArrayList<>(properties.stringPropertyNames());
        Collections.sort(keys);
        keys.forEach(key -> {
            LanguageValueKey languageValueKey = new LanguageValueKey(key);
            // Each property becomes a LanguageValue whose key object is the same one used as the
            // map key.
            languageValueMap.put(languageValueKey, new LanguageValue(languageValueKey, properties.get(key).toString()));
        });
    }

    public boolean isEmpty() {
        return languageValueMap.isEmpty();
    }

    @NotNull
    LanguageValue add(LanguageValueKey languageValueKey, String value) {
        LanguageValue languageValue = new LanguageValue(languageValueKey, value);
        // An existing entry for the same key is replaced. The new LanguageValue is returned so the
        // caller gets the stored instance.
        languageValueMap.put(languageValueKey, languageValue);
        return languageValue;
    }

    @NotNull
    public LanguageValueMapProperties getProperties() {
        LanguageValueMapProperties properties = new LanguageValueMapProperties();
        // Only keys and plain string values are copied, so the result can be handed to
        // LanguageValueMapProperties.store for output.
        languageValueMap.keySet().forEach((LanguageValueKey key) -> properties.put(key.getKey(), languageValueMap.get(key).getValue()));
        return properties;
    }

    public LanguageValue get(LanguageValueKey key) {
        if (languageValueMap.containsKey(key)) {
            return languageValueMap.get(key);
        }
        // A missing key yields a fresh "-vacant-" value that is not stored in the map.
        // UserResourceStrategy compares against this exact text to detect absence and fall back to
        // other locales.
        return new LanguageValue(key, "-vacant-");
    }

    @NotNull
    public Integer size() {
        return languageValueMap.size();
    }

    @NotNull
    public List<LanguageValueKey> keys() {
        // Returns a copy in TreeMap key order, so callers can change the list without touching the
        // map.
        return new ArrayList<>(languageValueMap.keySet());
    }

    public Locale getLanguage() {
        return locale;
    }

    public void put(@NotNull LanguageValue languageValue) {
        this.languageValueMap.put(languageValue.getKey(), languageValue);
    }

    /**
     * Adds the key if it is absent. Otherwise it changes the stored LanguageValue in place, so any
     * reference already obtained from get or getResources sees the new value.
     */
    public void update(LanguageValueKey key, String value) {
        if (!languageValueMap.containsKey(key)) {
            LanguageValue languageValue = new LanguageValue(key, value);
            this.put(languageValue);
        } else {
            languageValueMap.get(key).setValue(value);
        }
    }

    void removeResources(@NotNull Set<LanguageValueKey> keys) {
        for (LanguageValueKey languageValueKey : keys) {
            languageValueMap.remove(languageValueKey);
        }
    }

    @NotNull
    List<LanguageValue> getResources() {
        return new ArrayList<>(languageValueMap.values());
    }


    @Override
    public boolean equals(Object that) {
        // The reflection builders compare and hash every field, so two maps are equal only if both
        // their locale and all their entries match.
        return EqualsBuilder.reflectionEquals(this, that);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    @NotNull
    public String toString() {
        // Needs a non-null locale, because getDisplayName is called on it.
        return "LanguageResourceMap[" + locale.getDisplayName() + "]";
    }
}
