/*
 * Merges translation texts from a source control program's internationalization file resources
 * into the destination program. performMerge builds a key, locale and text map for each program
 * and stops if the source has none. A source key missing from the destination is kept, and one
 * whose texts all match the destination is dropped. A conflicting key either reuses an earlier
 * generated key with the same texts or is renamed to a fresh key such as "greet_2". Renames are
 * recorded with "@" prefixes and handed to the resource assistant to rewrite key usages. Both maps
 * are then combined per locale, and the destination's file for each locale is overwritten.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.foundation.languages.LocaleSuffixHelper;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.InternationalizedResourceAssistant;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.resources.Resource;
import com.callazo.logicbuilder.foundation.resources.ResourceDirector;
import com.callazo.logicbuilder.foundation.resources.ResourceTypeConstants;
import com.callazo.logicbuilder.foundation.resources.nativefiles.NativeFileAssistant;
import com.callazo.logicbuilder.foundation.resources.nativefiles.ResourceKeyValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class MergeInternationalizedResourcesEditor {
    /**
     * Attempts 0 to 9 check the suffixes "_2" through "_11" for an earlier match.
     */
    private static final int MAXIMUM_NUMBER_OF_ATTEMPTS_TO_FIND_MATCHING_KEY = 10;

    private final ControlProgram sourceControlProgram;
    private final ControlProgram destinationControlProgram;
    private final NativeFileAssistant nativeFileAssistant;
    private final InternationalizedResourceAssistant internationalizedResourceAssistant;
    private final List<Locale> usedLocales = new ArrayList<>();
    private Map<String, Map<Locale, String>> sourceKeyToLocaleToTextMap;
    private Map<String, Map<Locale, String>> destinationKeyToLocaleToTextMap;
    /**
     * Maps "@"-prefixed original keys to "@"-prefixed new keys; conflicts and reused keys both add
     * entries, and an empty map skips the usage rewrite.
     */
    private final HashMap<String, String> remappedSourceResources = new HashMap<>();


    public MergeInternationalizedResourcesEditor(ControlProgram sourceControlProgram, ControlProgram destinationControlProgram, ServiceDirector serviceDirector) {
        // The resource assistant is built for the source program.
        this(sourceControlProgram, destinationControlProgram, new NativeFileAssistant(), new InternationalizedResourceAssistant(sourceControlProgram, serviceDirector, new EditorInteractionAdapter()));
    }

    public MergeInternationalizedResourcesEditor(ControlProgram sourceControlProgram,
                                                 ControlProgram destinationControlProgram,
                                                 NativeFileAssistant nativeFileAssistant,
                                                 InternationalizedResourceAssistant internationalizedResourceAssistant) {
        this.sourceControlProgram = sourceControlProgram;
        this.destinationControlProgram = destinationControlProgram;
        this.nativeFileAssistant = nativeFileAssistant;
        this.internationalizedResourceAssistant = internationalizedResourceAssistant;
    }

    /**
     * Only INTERNATIONALIZATION_FILE resources are read; when two files resolve to the same
     * locale, the later one overwrites a key's text for that locale.
     */
    private Map<String, Map<Locale,String>> collectTranslationInformation(ResourceDirector resourceDirector) {
        Map<String, Map<Locale,String>> keyToLocaleToTextMap = new HashMap<>();
        for (Resource resource : resourceDirector.getResourcesWithResourceType(ResourceTypeConstants.INTERNATIONALIZATION_FILE)) {
            extractTranslationsFromResource(keyToLocaleToTextMap, resource);
        }
        return keyToLocaleToTextMap;
    }

    private void extractTranslationsFromResource(Map<String, Map<Locale, String>> keyToLocaleToTextMap, Resource resource) {
        String originalFileName = resource.getOriginalFileName();
        Locale locale = getLocaleFromFileName(originalFileName);
        // Files whose name gives no locale are skipped entirely.
        if(locale == null) {
            return;
        }
        if(!usedLocales.contains(locale)) {
            usedLocales.add(locale);
        }
        List<ResourceKeyValue> sourceKeyValues = nativeFileAssistant.getKeyValuePairs(resource);
        for (ResourceKeyValue sourceKeyValue :sourceKeyValues) {
            // Groups texts by key, e.g. "greet"="Hi" in the English file and "greet"="Hallo" in
            // the German file give {"greet": {en: "Hi", de: "Hallo"}}.
            Map<Locale, String> localeStringMap = keyToLocaleToTextMap.computeIfAbsent(sourceKeyValue.key, key -> new HashMap<>());
            localeStringMap.put(locale,sourceKeyValue.value);
        }
    }

    @SuppressWarnings("WeakerAccess")Locale getLocaleFromFileName(String originalFileName) {
        // A null result makes the resource skipped by extractTranslationsFromResource.
        return LocaleSuffixHelper.getLocale(originalFileName);
    }

    /**
     * The order matters: key processing renames source entries and fills remappedSourceResources,
     * which the usage rewrite and the final merge both read.
     */
    public void performMerge() {
        sourceKeyToLocaleToTextMap = collectTranslationInformation(sourceControlProgram.getResourceDirector());
        if(sourceKeyToLocaleToTextMap.isEmpty())
            return;
        destinationKeyToLocaleToTextMap = collectTranslationInformation(destinationControlProgram.getResourceDirector());
        processSourceKeys();
        correctValuesInsideMicroblocksAndFigures();
        HashMap<Locale, Set<ResourceKeyValue>> mergedResults = mergeSourceIntoDestination();
        createTranslationResourceEntries(mergedResults);
    }

    private void processSourceKeys() {
        // All keys are classified first and the source map is changed only afterwards, so no
        // entries are removed or renamed while it is being iterated.
        KeyResults results = determineHowToHandleSourceKeys();

        for(String key :results.keysToDiscard) {
            sourceKeyToLocaleToTextMap.remove(key);
        }
        processConflicts(results.conflictingKeys);
        remapKeyUsages(results.remappedKeys);
    }

    private enum KeyOperation {Keep, Discard, ResolveConflict}

    private class KeyResults {
        private List<String> keysToDiscard = new ArrayList<>();
        private List<String> conflictingKeys = new ArrayList<>();
        private Map<String, String> remappedKeys = new HashMap<>();

        public void handleKey(String key, KeyOperation operation) {
            // Keep adds nothing, which leaves the key as it is in the source map.
            if (operation == KeyOperation.Discard) {
                keysToDiscard.add(key);
            } else if (operation == KeyOperation.ResolveConflict) {
                conflictingKeys.add(key);
            }
        }

        public void remapKey(String oldKey, String newKey) {
            remappedKeys.put(oldKey, newKey);
        }
    }

    private KeyResults determineHowToHandleSourceKeys() {
        KeyResults results = new KeyResults();
        for (Map.Entry<String, Map<Locale,String>> sourceEntry : sourceKeyToLocaleToTextMap.entrySet()) {
            determineHowToHandleSingleSourceKey(results, sourceEntry);
        }
        return results;
    }

    private void determineHowToHandleSingleSourceKey(KeyResults results, Map.Entry<String, Map<Locale, String>> sourceEntry) {
        String key = sourceEntry.getKey();
        Map<Locale, String> sourceLocaleStringMap = sourceEntry.getValue();
        Map<Locale, String> destinationLocaleStringMap = destinationKeyToLocaleToTextMap.get(key);
        KeyOperation keyOperation = determineSourceKeyOperation(sourceLocaleStringMap, destinationLocaleStringMap);
        // A conflict becomes a Discard when the destination already holds identical texts under a
        // generated key; usages are remapped to that key instead of creating another copy.
        if (keyOperation == KeyOperation.ResolveConflict) {
            String remappedKey = getPreviouslyConflictedKey(key, sourceLocaleStringMap);
            if (remappedKey != null) {
                keyOperation = KeyOperation.Discard;
                results.remapKey(key, remappedKey);
            }
        }
        results.handleKey(key, keyOperation);
    }

    private KeyOperation  determineSourceKeyOperation(Map<Locale, String> sourceLocaleStringMap, Map<Locale, String> destinationLocaleStringMap) {
        // Example: the destination lacks "greet", giving Keep; it has "greet" with the same texts
        // for every source locale, giving Discard; any other case gives ResolveConflict.
        if (destinationLocaleStringMap == null) {
            return KeyOperation.Keep;
        } else if (isAllTextTheSameInBothSourceAndDestination(sourceLocaleStringMap, destinationLocaleStringMap)) {
            return KeyOperation.Discard;
        } else {
            return KeyOperation.ResolveConflict;
        }
    }

    private boolean isAllTextTheSameInBothSourceAndDestination(Map<Locale, String> sourceLocaleStringMap, Map<Locale, String> destinationLocaleStringMap) {
        // Only the source's locales are compared, so source {en: "Hi"} and destination {en: "Hi",
        // de: "Hallo"} count as the same.
        for (Map.Entry<Locale, String> sourceEntry : sourceLocaleStringMap.entrySet()) {
            Locale key = sourceEntry.getKey();
            String sourceText = sourceEntry.getValue();
            String destinationText = destinationLocaleStringMap.get(key);
            if (destinationText == null || !destinationText.equals(sourceText)) {
                return false; // Any difference between source and destination texts will result it being treated as a conflict
            }
        }
        return true;
    }

    private String getPreviouslyConflictedKey(String originalKey, Map<Locale, String> sourceLocaleStringMap) {
        // A missing generated key does not stop the search; every suffix up to "_11" is tried, and
        // the first one that matches exactly is returned.
        for (int index = 0; index < MAXIMUM_NUMBER_OF_ATTEMPTS_TO_FIND_MATCHING_KEY; index++) {
            String newKey = getGeneratedKey(originalKey, index + 2);
            Map<Locale, String> destinationLocaleStringMap = destinationKeyToLocaleToTextMap.get(newKey);
            KeyOperation operation = determineSourceKeyOperation(sourceLocaleStringMap, destinationLocaleStringMap);
            if (operation == KeyOperation.Discard) {
                return newKey;
            }
        }
        return null;
    }

    private void processConflicts(List<String> conflictingKeys) {
        // The loop walks the separate list of keys, so renaming entries in the source map inside
        // it is allowed.
        for (String originalKey : conflictingKeys) {
            String newSourceKey = generateUniqueResourceKey(originalKey);
            Map<Locale, String> localeStringMap = sourceKeyToLocaleToTextMap.get(originalKey);

            // Now update the key in the source map. We don't change the destination map - we'll just end up putting every value from the destination
            // map into the overwritten files
            sourceKeyToLocaleToTextMap.remove(originalKey);
            // Only the source map is renamed; the destination keeps its original key and texts.
            sourceKeyToLocaleToTextMap.put(newSourceKey, localeStringMap);
            trackRemappedKey(originalKey, newSourceKey);
        }
    }

    private void remapKeyUsages(Map<String, String> remappedKeys) {
        for (Map.Entry<String, String> entry : remappedKeys.entrySet()) {
            String originalKey = entry.getKey();
            String newSourceKey = entry.getValue();
            trackRemappedKey(originalKey, newSourceKey);
        }
    }

    private String generateUniqueResourceKey(String originalKey) {
        // Numbering starts at 2, e.g. "greet" becomes "greet_2", or "greet_3" if "greet_2" is
        // already taken, with no upper bound.
        int counter = 2;
        String newKey = getGeneratedKey(originalKey, counter);
        while (isKeyInUseAnywhere(newKey)) {
            counter++;
            newKey = getGeneratedKey(originalKey, counter);
        }
        return newKey;
    }

    private String getGeneratedKey(String originalKey, int counter) {
        return originalKey + "_" + counter;
    }

    private boolean isKeyInUseAnywhere(String key) {
        //noinspection RedundantIfStatement
        if (sourceKeyToLocaleToTextMap.get(key) != null || destinationKeyToLocaleToTextMap.get(key) != null) {
            return true;
        } else {
            return false;
        }
    }

    private void trackRemappedKey(String originalKey, String newKey) {
        // Remappings are tracked with keys prefixed by '@'.
        if (!originalKey.startsWith("@")) {
            // Each side ends up with exactly one leading "@", e.g. "greet" and "greet_2" are
            // stored as "@greet" mapped to "@greet_2".
            originalKey = "@" + originalKey;
        }
        if (!newKey.startsWith("@")) {
            newKey = "@" + newKey;
        }
        remappedSourceResources.put(originalKey, newKey);
    }

    private HashMap<Locale, Set<ResourceKeyValue>> mergeSourceIntoDestination() {
        // The result holds kept and renamed source entries plus every destination entry; discarded
        // source keys remain only through their destination copies.
        HashMap<Locale, Set<ResourceKeyValue>> merged = new HashMap<>();
        populateMergedResults(merged, sourceKeyToLocaleToTextMap);
        populateMergedResults(merged, destinationKeyToLocaleToTextMap);
        return merged;
    }

    private void populateMergedResults(HashMap<Locale, Set<ResourceKeyValue>> mergeResults, Map<String, Map<Locale, String>> mapToMerge) {
        for (Map.Entry<String, Map<Locale, String>> entry : mapToMerge.entrySet()) {
            String key = entry.getKey();
            Map<Locale, String> localeToTextMap = entry.getValue();
            for (Map.Entry<Locale, String> localeTextEntry : localeToTextMap.entrySet()) {
                Locale locale = localeTextEntry.getKey();
                String text = localeTextEntry.getValue();
                // Each locale gets its own set of key and text pairs, created on first use.
                Set<ResourceKeyValue> resourceKeyValues = mergeResults.computeIfAbsent(locale, locale1 -> new HashSet<>());
                resourceKeyValues.add(new ResourceKeyValue(key, text));
            }
        }
    }

    private void createTranslationResourceEntries(HashMap<Locale, Set<ResourceKeyValue>> mergedResults) {
        // Each locale in the merged result overwrites one resource in the destination's resource
        // director.
        for (Map.Entry<Locale, Set<ResourceKeyValue>> entry : mergedResults.entrySet()) {
            Locale locale = entry.getKey();
            Set<ResourceKeyValue> resourceKeyValuePairs = entry.getValue();
            nativeFileAssistant.overwriteInternationalizedResource(locale, resourceKeyValuePairs,destinationControlProgram.getResourceDirector());
        }
    }


    private void correctValuesInsideMicroblocksAndFigures() {
        if (this.remappedSourceResources.isEmpty()) {
            return;
        }

        // Remap Resource Keys on Localizable Microblock Values and figure text labels
        // Any translation resource values for LMBs handled by those resources that were kept or overwritten don't need a remapping
        // because this editor is handling all keys. So this will only remap keys on translation resource values that have been remapped
        internationalizedResourceAssistant.remapResourceKeys(this.remappedSourceResources);
    }
}
