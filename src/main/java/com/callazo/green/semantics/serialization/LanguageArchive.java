/*
 * Converts language value maps to and from text entries in a shared map keyed by archive path.
 * archive writes each non-empty map's properties as text under languages/<language>.map. dearchive
 * walks every key and keeps those under languages/ that end in .map. For each, it rebuilds a
 * locale from the language code in the name and registers a new LanguageValueMap with the store.
 * An IOException on either path is logged and only that language is skipped.
 */
package com.callazo.green.semantics.serialization;

import com.callazo.green.common.CJProduct;
import com.callazo.green.semantics.language.LanguageValueMap;
import com.callazo.green.semantics.language.LanguageValueMapProperties;
import com.callazo.green.semantics.language.LanguageValueStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class LanguageArchive {
    private static final String LANGUAGE_FOLDER = "languages/";
    private static final String LANGUAGE_MAP_FILE_TYPE = ".map";
    private static final char FILE_EXTENSION_BEGINNING_CHARACTER = '.';

    void archive(LanguageValueStore languageValueStore, HashMap<String, String> semanticsArchiveMap) {
        List<LanguageValueMap> languageValueMaps = languageValueStore.getAllLanguageValueMaps();
        languageValueMaps.forEach(lvm -> {
            if (!lvm.isEmpty()) {
                // Only the language part of the locale is used, so locales that differ only in
                // country share one key and the later map in the list overwrites the earlier.
                String archiveKey = createLanguageMapZipEntryName(lvm.getLanguage());
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                try {
                    lvm.getProperties().store(bos);
                    semanticsArchiveMap.put(archiveKey, bos.toString());
                } catch (IOException e) {
                    CJProduct.logFault(e.getMessage());
                }
            }
        });
    }
    void dearchive(LanguageValueStore languageValueStore, HashMap<String, String> semanticsArchiveMap) {
        semanticsArchiveMap.keySet().forEach(key -> {
                // Keys that are not language map entries are ignored.
                if (isValidLanguageMapEntry(key)) {
                    String languageCode = extractLanguageCode(key);
                    Locale locale = new Locale(languageCode);
                    LanguageValueMapProperties properties = new LanguageValueMapProperties();
                    String propertiesString = semanticsArchiveMap.get(key);
                    try {
                        properties.load(new ByteArrayInputStream(propertiesString.getBytes()));
                        languageValueStore.addSupportedLanguage(new LanguageValueMap(locale, properties));
                    } catch (IOException e) {
                        CJProduct.logFault(e.getMessage());
                    }
                }
            });
    }
    private boolean isValidLanguageMapEntry(String zipEntryName) {
        // Both the folder prefix and the .map suffix must match, case-sensitively.
        return zipEntryName.startsWith(LANGUAGE_FOLDER) &&
                zipEntryName.endsWith(LANGUAGE_MAP_FILE_TYPE);
    }
    private String extractLanguageCode(String zipEntryName) {
        int languageNameBeginIndex = LANGUAGE_FOLDER.length();
        // Example: for languages/fr.map the code starts at index 10, the length of languages/, and
        // ends at the first dot, index 12, giving fr. The first dot anywhere in the name is used,
        // so languages/en.x.map yields en.
        int languageNameEndIndex = zipEntryName.indexOf(FILE_EXTENSION_BEGINNING_CHARACTER);
        return zipEntryName.substring(languageNameBeginIndex, languageNameEndIndex);
    }
    private String createLanguageMapZipEntryName(Locale locale) {
        return LANGUAGE_FOLDER + createLanguageMapName(locale);
    }
    private String createLanguageMapName(Locale locale) {
        return locale.getLanguage() + LANGUAGE_MAP_FILE_TYPE;
    }
}
