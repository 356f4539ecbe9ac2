package com.callazo.viewbuilder.touchview.foundation.view.languages;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Store, Organize, Retrieve, Update LanguageValues
 */
@Component
@Scope(value = "prototype")
public class LanguageValueDirector {
    /**
     * The constructor registers this language first, so an active map exists as soon as the object
     * is built.
     */
    private final static SupportedLanguage DEFAULT_LANGUAGE = SupportedLanguage.english;
    @JsonProperty
    //TreeMap<><String language, LanguageValueMap languageValueMap>
    private TreeMap<String, LanguageValueMap> languageValueMaps = new TreeMap<>();
    private LanguageValueMap activeLanguageValueMap;

    /*
        Initialize with default language values and active language selection
     */
    public LanguageValueDirector(){
        addSupportedLanguageMapsDoesNotSynchronize(DEFAULT_LANGUAGE);
        setActiveLanguage(DEFAULT_LANGUAGE);
    }

    /**
     * Set an active supported language map
     * @param locale is the (supported) language context/map to make active
     */
    public void setActiveLanguage(SupportedLanguage locale) {
        // Throws unless a map for this language was added first.
        if(!languageValueMaps.containsKey(locale.displayLanguage())){
            throw new RuntimeException("Error! Trying to set the active language to a currently unsupported one!");
        }

        activeLanguageValueMap = languageValueMaps.get(locale.displayLanguage());
    }

    /**
     * Add a new supported language to the language resource map.
     * @param language is the language to perform the operation on.
     *
     * @Note: adding a new supported language will copy the current active
     * language's key-value pairs to the new language.
     */
    public void addSupportedLanguage(SupportedLanguage language) {
        LanguageValueMap newLanguageResourceMap = addSupportedLanguageMapsDoesNotSynchronize(language);
        LanguageValueMap activeLanguageResourceMap = getActiveLanguageMap();

        // Copies each value into a new LanguageValue, so later updates to one language leave the
        // other languages unchanged.
        newLanguageResourceMap.putAll(copyResources(activeLanguageResourceMap.getResources()));
    }

    private List<LanguageValue> copyResources(List<LanguageValue> resources) {
        List<LanguageValue> copiedValues = new ArrayList<>();
        for (LanguageValue value : resources) {
            copiedValues.add(new LanguageValue(value.getKey(), value.getValue()));
        }
        return copiedValues;
    }

    /**
     * The new map starts empty and replaces any existing map for the same language.
     */
    private LanguageValueMap addSupportedLanguageMapsDoesNotSynchronize(SupportedLanguage language) {
        LanguageValueMap newLanguageResourceMap = new LanguageValueMap(language);
        languageValueMaps.put(newLanguageResourceMap.getLanguage().displayLanguage(), newLanguageResourceMap);
        return newLanguageResourceMap;
    }

    /**
     * Add a new supported language to the language resource maps.
     * @param language is the language to perform the operation on.
     * @param languageResources are the original language resources corresponding to the language parameter.
     */
    public void addSupportedLanguage(SupportedLanguage language, List<LanguageValue> languageResources) {
        // Stores the given LanguageValue objects directly, without copying them.
        LanguageValueMap languageResourceMap = new LanguageValueMap(language);
        languageValueMaps.put(language.displayLanguage(), languageResourceMap);
        languageResourceMap.putAll(languageResources);
    }

    /**
     * Add a language resource map(s) to the language resource maps.
     * @param languageValueMapsList is the list of language resource map(s)
     *                              to add to the language resource maps.
     */
    public void updateLanguageValueMaps(List<LanguageValueMap> languageValueMapsList) {
        for (LanguageValueMap languageValueMap : languageValueMapsList) {
            languageValueMaps.put(languageValueMap.getLanguage().displayLanguage(), languageValueMap);
        }
        // The active map may have just been replaced by a new instance for the same language, so
        // it is looked up again by name.
        refreshActiveLanguageMap();
    }

    private void refreshActiveLanguageMap() {
        setActiveLanguage(getActiveLanguage());
    }

    /**
     * Check if the language is currently supported.
     * @param language is the language to perform the operation on.
     * @return true if supportedLanguages contains language, false otherwise.
     */
    public Boolean supportsLanguage(SupportedLanguage language){
        for (String languageName : languageValueMaps.keySet()){
            if(languageName.equals(language.displayLanguage()))
                return true;
        }
        return false;
    }

    /**
     * Returns the active language.
     *
     * @return active language
     */
    public SupportedLanguage getActiveLanguage() {
        return activeLanguageValueMap.getLanguage();
    }

    private LanguageValueMap getActiveLanguageMap() {
        return activeLanguageValueMap;
    }

    /**
     * Return all supported language maps.
     */
    public List<LanguageValueMap> getAllLanguageValueMaps() {
        // Returns a new list, but the maps inside it are the live ones.
        return new ArrayList<>(languageValueMaps.values());
    }

    /**
     * Adds a new value to all supported language value maps.
     *
     * @Note: The language value key is taken from the active language map.
     * The index is appended to the new value key.
     *
     * @param value is the value to add.
     *
     * @return languageValueKey for new value
     */
    public LanguageValueKey addNewValueToAllLanguages(String value){
        // The key only has to be free in the active map; other maps receive the value under the
        // same key.
        LanguageValueKey newLanguageValueKey = createLanguageValueKey();
        LanguageValue newLanguageValue = new LanguageValue(newLanguageValueKey, value);
        activeLanguageValueMap.put(newLanguageValue);

        List<LanguageValueMap>languageMaps = new ArrayList<>(languageValueMaps.values());
        // remove() uses the reflection-based equals, which includes the language, so only the
        // active language's map is dropped.
        languageMaps.remove(activeLanguageValueMap);

        for(LanguageValueMap languageMap: languageMaps){
            // Each other language gets its own copy, so its value can later differ from the active
            // one.
            languageMap.put(newLanguageValue.copy());
        }

        return newLanguageValueKey;
    }

    /**
     * Copies value from one key to the newly created key in all languages.
     */
    public LanguageValueKey copyLanguageValue(LanguageValueKey key) {
        LanguageValueKey newLanguageValueKey = createLanguageValueKey();
        for(SupportedLanguage locale : getSupportedLanguages()){
            LanguageValueMap languageValueMap = languageValueMaps.get(locale.displayLanguage());
            // Every language must hold this key; otherwise get returns null and getValue throws.
            LanguageValue languageValue = languageValueMap.get(key);
            // A separate LanguageValue is created for each language, so the copies are
            // independent.
            languageValueMap.put(new LanguageValue(newLanguageValueKey, languageValue.getValue()));
        }

        return newLanguageValueKey;
    }

    /**
     * Starts at the active map's size and counts up until it finds an unused key. Example: with
     * lrkey0, lrkey1 and lrkey3 the size is 3, lrkey3 is taken, so lrkey4 is returned.
     */
    private LanguageValueKey createLanguageValueKey() {
        int keySuffix = activeLanguageValueMap.size();
        LanguageValueKey newLanguageValueKey = new LanguageValueKey("lrkey" + keySuffix);
        while (activeLanguageValueMap.containsKey(newLanguageValueKey)) {
            keySuffix++;
            newLanguageValueKey.setKey("lrkey" + keySuffix);
        }

        return newLanguageValueKey;
    }

    /**
     * Return all supported languages.
     *
     * @return languages
     */
    public List<SupportedLanguage> getSupportedLanguages(){
        List<SupportedLanguage> supportedLanguagesArray = new ArrayList<>();
        for (LanguageValueMap languageResourceMap : languageValueMaps.values()) {
            supportedLanguagesArray.add(languageResourceMap.getLanguage());
        }
        return supportedLanguagesArray;
    }

    /**
     * Returns provided language's resources.
     * @param language whose resources we want to retrieve.
     * @return language's resources.
     * @see LanguageValue for more info on what this object is.
     */
    public List<LanguageValue> getLanguageResources(SupportedLanguage language){
        LanguageValueMap languageResourceMap = languageValueMaps.get(language.displayLanguage());
        return languageResourceMap.getResources();
    }

    /**
     * Returns provided language's resources keys.
     * @param language whose resources keys we want to retrieve.
     * @return language's resources keys.
     * @see LanguageValue for more info on what this object is.
     */
    public List<LanguageValueKey> getLanguageResourceKeys(SupportedLanguage language) {
        LanguageValueMap languageResourceMap = languageValueMaps.get(language.displayLanguage());
        List<LanguageValue> resources = languageResourceMap.getResources();
        List<LanguageValueKey> keys = new ArrayList<>();
        for (LanguageValue resource : resources) {
            keys.add(resource.getKey());
        }
        return keys;
    }

    /**
     * Removes supplied language's resources from the language resource map.
     * If the language resource map only contains one language, nothing is removed.
     * Afterwards the first remaining language becomes the active one.
     * @param language is the supported language that we want to remove from the language
     *                  resource map.
     */
    public void removeSupportedLanguage(SupportedLanguage language) {
        // At least one language is always kept; with only one left this does nothing, even if a
        // different language was passed.
        if(languageValueMaps.size() <= 1){ return;}

        languageValueMaps.remove(language.displayLanguage());

        // The first language in display-name order becomes active, even when the removed language
        // was not the active one.
        activeLanguageValueMap = languageValueMaps.firstEntry().getValue();
    }

    /**
     * Unused keys are taken from the active map but removed from every map; keys that exist only
     * in other languages are left alone.
     */
    public void cleanupUnusedLanguageResources(List<LanguageValueKey> usedLanguageResourceKeys) {
        List<LanguageValueKey> mappedKeys = getActiveLanguageMap().keys();
        List<LanguageValueKey> unusedKeys = new ArrayList<>();
        for (LanguageValueKey mappedKey : mappedKeys) {
            if (! usedLanguageResourceKeys.contains(mappedKey)) {
                unusedKeys.add(mappedKey);
            }
        }
        removeLanguageResources(unusedKeys);
    }

    private void removeLanguageResources(List<LanguageValueKey> keys) {
        List<LanguageValueMap> languageResourceMaps = getAllLanguageValueMaps();
        for (LanguageValueMap languageResourceMap : languageResourceMaps) {
            languageResourceMap.removeResources(keys);
        }
    }

    /**
     * Numbers the keys of every map from 0 in the map's sorted key order. Example: three keys get
     * indexes 0, 1 and 2.
     */
    public void indexLanguageResourceKeys(List<LanguageValueKey> usedLanguageResourceKeys) {
        for (LanguageValueMap languageResourceMap : getAllLanguageValueMaps()) {
            List<LanguageValueKey> keys = languageResourceMap.keys();
            int index = 0;
            for (LanguageValueKey key : keys) {
                key.setIndex(index);
                index++;
            }
        }
        // Runs after indexing so the caller's key objects receive the active map's new indexes.
        synchronizeLanguageResourceKeyIndexes(usedLanguageResourceKeys);
    }

    private void synchronizeLanguageResourceKeyIndexes(List<LanguageValueKey> usedLanguageResourceKeys) {
        List<LanguageValueKey> mappedKeys = getActiveLanguageMap().keys();
        // Matching uses LanguageValueKey.equals; caller keys that are not in the active map keep
        // their old index.
        for (LanguageValueKey userLanguageResourceKey : usedLanguageResourceKeys) {
            for (LanguageValueKey mappedKey : mappedKeys) {
                if (userLanguageResourceKey.equals(mappedKey)) {
                    userLanguageResourceKey.setIndex(mappedKey.getIndex());
                    break;
                }
            }
        }
    }

    /**
     * Update a single active supported language value.
     */
    public void updateLanguageValue(LanguageValueKey languageValueKey, String value){
        // Only the active language changes; the same key in other languages keeps its value.
        activeLanguageValueMap.update(languageValueKey, value);
    }

    /**
     * Update the value for all supported language value maps.
     */
    public void updateAllSupportedLanguageValues(LanguageValueKey languageValueKey, String value) {
        List<SupportedLanguage> supportedLanguages = getSupportedLanguages();
        for(SupportedLanguage supportedLanguage : supportedLanguages){
            updateLanguageValue(supportedLanguage, languageValueKey, value);
        }
    }

    /**
     * Update a single value for a supported language value map
     */
    public void updateLanguageValue(SupportedLanguage language, LanguageValueKey languageValueKey, String value) {
        // Throws if the language has no map or the key is missing from it.
        LanguageValueMap languageValueMap = languageValueMaps.get(language.displayLanguage());
        languageValueMap.update(languageValueKey, value);
    }

    /**
     * Retrieve a single active language value based on the active language.
     * @param languageValueKey key for retrieving active language's value.
     * @return active language value or null if the key doesn't exist.
     */
    public LanguageValue retrieveLanguageValue(LanguageValueKey languageValueKey){
        // Returns the stored object, so changing it changes the map.
        LanguageValue languageValue = activeLanguageValueMap.get(languageValueKey);
        return languageValue;
    }

    /**
     * Retrieve a single language value of a supported language value map.
     * @param language is the language resource map to get the value from.
     * @param languageValueKey the keys (placeholder) for the value to retrieve.
     * @return Object with languageValueKey and language value
     */
    public LanguageValue retrieveLanguageValue(
            SupportedLanguage language, LanguageValueKey languageValueKey) {

        LanguageValueMap languageValueMap = languageValueMaps.get(language.displayLanguage());

        LanguageValue languageValue = languageValueMap.get(languageValueKey);
        return languageValue;
    }
}
