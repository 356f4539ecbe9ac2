/*
 * Holds one language's values in a TreeMap ordered by key, so keys() and getResources() return
 * snapshot lists in key order. Entries are replaced by key on put, edited in place by update, and
 * removed in bulk by removeResources.
 */
package com.callazo.viewbuilder.touchview.foundation.view.languages;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class LanguageValueMap {
    @JsonProperty
    @JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
    private TreeMap<LanguageValueKey, LanguageValue> languageValueMap = new TreeMap<>();

    private SupportedLanguage language;

    public LanguageValueMap(SupportedLanguage language) {
        this.language = language;
    }

    @Deprecated
    public LanguageValueMap() {
    }

    public LanguageValueMap(SupportedLanguage language, List<LanguageValue> languageValues) {
        this.language = language;
        putAll(languageValues);
    }

    void populateResourcesFromAnotherMap(LanguageValueMap languageResourceMap) {
        languageResourceMap.getResources();
    }

    public LanguageValue get(LanguageValueKey key){
        return languageValueMap.get(key);
    }

    public Boolean containsKey(LanguageValueKey key){
        return languageValueMap.containsKey(key);
    }

    public Integer size(){
        return languageValueMap.size();
    }

    public List<LanguageValueKey> keys(){
        return new ArrayList<LanguageValueKey>(languageValueMap.keySet());
    }

    public SupportedLanguage getLanguage() {
        return language;
    }

    /**
     * A later value with an equal key replaces the earlier one, so putAll keeps the last
     * duplicate.
     */
    public void put(LanguageValue languageValue){
        languageValueMap.put(languageValue.getKey(), languageValue);
    }

    public void putAll(List<LanguageValue> languageValues){
        for(LanguageValue languageValue : languageValues){
            put(languageValue);
        }
    }

    /**
     * Changes the stored LanguageValue object itself; a missing key makes get return null and this
     * call throws NullPointerException.
     */
    public void update(LanguageValueKey key, String value){
        languageValueMap.get(key).setValue(value);
    }

    /**
     * Keys absent from this map are ignored.
     */
    void removeResources(List<LanguageValueKey> keys) {
        for (LanguageValueKey languageValueKey : keys) {
            languageValueMap.remove(languageValueKey);
        }
    }

    /**
     * The list is new, but its elements are the stored LanguageValue objects, so edits to them
     * change this map.
     */
    List<LanguageValue> getResources() {
        return new ArrayList<>(languageValueMap.values());
    }

    /**
     * Compares fields by reflection, so equality depends on both the language and the value
     * TreeMap.
     */
    @Override
    public boolean equals(Object that) {
        return EqualsBuilder.reflectionEquals(this, that);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public String toString(){
        return "LanguageResourceMap[" + this.language.displayLanguage() + "]";
    }
}
