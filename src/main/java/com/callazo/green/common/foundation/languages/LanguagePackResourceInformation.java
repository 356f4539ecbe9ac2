/*
 * Loads the text resources for one locale from the .pack zip archives in a directory into a
 * caller's key-to-text map. Each archive whose file-name suffix resolves to a locale with the
 * requested language is opened. Its non-directory entries go through Native2Ascii.convert with
 * UTF-8 and are parsed as properties. Builder and database entries are held back and loaded last,
 * so their keys win on duplicates. Each archive is then handed to the font helper and closed.
 */
package com.callazo.green.common.foundation.languages;

import com.callazo.green.common.Native2Ascii;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

class LanguagePackResourceInformation implements ResourceInformation {
    public static final String LANGUAGE_EXTENSION = ".pack";
    private File directory;
    private LanguagePackFontLord languagePackFontLord;

    public LanguagePackResourceInformation(File directory, LanguagePackFontLord languagePackFontLord) {
        this.directory = directory;
        this.languagePackFontLord = languagePackFontLord;
    }

    /**
     * Overloads rather than overrides Object.equals; two instances match when they read the same
     * directory.
     */
    public boolean equals(ResourceInformation resourceInformation) {
        if (!(resourceInformation instanceof LanguagePackResourceInformation)) {
            return false;
        }
        LanguagePackResourceInformation otherResourceInformation = (LanguagePackResourceInformation) resourceInformation;
        return otherResourceInformation.directory.equals(this.directory);
    }

    /**
     * The boolean from loadLanguagePacks is dropped, so a missing directory leaves the map
     * unchanged without throwing.
     */
    public void load(Locale locale, HashMap<String, Object> localeResourceMap) throws Exception {
        loadLanguagePacks(directory, locale, localeResourceMap);
    }

    private boolean loadLanguagePacks(File directory, Locale localeToLoad, HashMap<String, Object> localeResourceMap)
            throws Exception {
        // listFiles returns null when the path is not a readable directory, which is the case
        // reported below. An empty directory gives an empty array and loads nothing.
        File[] resourceFiles = directory.listFiles(new FileFilter() {
            public boolean accept(File file) {
                return !file.isDirectory() && file.getName().endsWith(LANGUAGE_EXTENSION);
            }
        });
        if (resourceFiles == null) {
            System.out.println("******************************************************\n******************************************************\n");
            System.out.println("    No language packs found at " + directory.getAbsolutePath() + ". Did you forget to build the language packs?!");
            System.out.println("\n******************************************************\n******************************************************\n");
            return false;
        }
        List<ZipEntry> toolsResources = new ArrayList<ZipEntry>();
        for (File resourceFile : resourceFiles) {
            Locale locale = LocaleSuffixHelper.getLocale(resourceFile.getName());
            // Only the language is compared, so a request for zh_TW also reads a pack whose suffix
            // resolves to zh_CN. Packs are processed in listing order, and later keys replace
            // earlier ones.
            if (locale != null && localeToLoad != null && localeToLoad.getLanguage().equals(locale.getLanguage())) {
                ZipFile langPack = new ZipFile(resourceFile.getPath());
                Enumeration<? extends ZipEntry> enumeration = langPack.entries();
                while (enumeration.hasMoreElements()) {
                    ZipEntry zipEntry = enumeration.nextElement();
                    if (zipEntry.isDirectory()) {
                        // Directory entries are skipped.
                    } else {
                        if (isALoadedSubLanguagePack(zipEntry)) {
                            // Tools resources are loaded after the rest of the pack.
                            if (isToolsResource(zipEntry.getName().toLowerCase())) {
                                toolsResources.add(zipEntry);
                            } else {
                                processResource(localeResourceMap, locale, langPack, zipEntry);
                            }
                        }
                    }
                }
                for (ZipEntry zipEntry : toolsResources) {
                    processResource(localeResourceMap, locale, langPack, zipEntry);
                }
                // Cleared per pack because the deferred entries belong to the archive just read.
                toolsResources.clear();
                // Must run before close, since the font helper receives the open archive.
                languagePackFontLord.initializeForLocale(langPack, locale);
                langPack.close();
            }
        }
        return true;
    }

    private void processResource(HashMap<String, Object> localeResourceMap, Locale locale, ZipFile langPack, ZipEntry zipEntry) throws Exception {
        InputStream stream = Native2Ascii.convert(langPack.getInputStream(zipEntry), "UTF-8");
        loadTextResourceFromStream(stream, locale, localeResourceMap);
        stream.close();
    }

    /**
     * Receives the lowercased entry name, so the prefixes match regardless of case.
     */
    private boolean isToolsResource(String resourceName) {
        return resourceName.startsWith("logicbuilder") || resourceName.startsWith("viewbuilder") ||
                resourceName.startsWith("equipmentbuilder") || resourceName.startsWith("database");
    }

    // Every entry is currently accepted.
    private boolean isALoadedSubLanguagePack(ZipEntry zipEntry) {
        return true;
    }

    /**
     * Parses the stream in properties format and copies every key into the map, casting each value
     * to String. A later value for the same key overwrites an earlier one.
     */
    public void loadTextResourceFromStream(InputStream inputStream, Locale locale, HashMap<String, Object> localeResourceMap) throws IOException {
        PropertyResourceBundle resourceBundle = new PropertyResourceBundle(inputStream);
        for (Enumeration<String> keys = resourceBundle.getKeys(); keys.hasMoreElements(); ) {
            String key = keys.nextElement();
            String resource = (String) resourceBundle.getObject(key);
            localeResourceMap.put(key, resource);
        }
    }
}
