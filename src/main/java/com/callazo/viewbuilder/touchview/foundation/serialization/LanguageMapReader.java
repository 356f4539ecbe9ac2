/*
 * Restores a touch view's language maps from a signed zip. read scans every entry under languages/
 * that ends in .map or .map_t. It maps the file stem to a SupportedLanguage, loads the entry as
 * Properties through ZipUtilityFactory with an _t flag, and adds each non-empty map to the view.
 * Afterwards english becomes the active language if it was loaded. Otherwise the first loaded
 * language becomes active and english is removed from the view's languages. An unknown language
 * name stops the whole read with TouchViewLanguageNotSupportedException, even if other maps were
 * already added.
 */
package com.callazo.viewbuilder.touchview.foundation.serialization;

import com.callazo.green.builderutils.foundation.serialize.SignedZipStreamDataInputter;
import com.callazo.viewbuilder.touchview.foundation.serialization.support.TouchViewIOException;
import com.callazo.viewbuilder.touchview.foundation.serialization.support.TouchViewLanguageNotSupportedException;
import com.callazo.viewbuilder.touchview.foundation.serialization.support.ZipUtilityFactory;
import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValue;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueKey;
import com.callazo.viewbuilder.touchview.foundation.view.languages.SupportedLanguage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
@Lazy(true)
public class LanguageMapReader {

    private final ZipUtilityFactory zipUtilityFactory;

    @Autowired
    public LanguageMapReader(ZipUtilityFactory zipUtilityFactory) {
        this.zipUtilityFactory = zipUtilityFactory;
    }

    void read(TouchView touchview, SignedZipStreamDataInputter dataInputter) throws TouchViewLanguageNotSupportedException {
        List<String> entryNames = dataInputter.getEntryNames();

        List<SupportedLanguage> supportedLanguages = new ArrayList<>();

        for (String entryName : entryNames) {

            if (isValidLanguageMapEntry(entryName)) {

                String languageName = extractDisplayLanguage(entryName);
                SupportedLanguage language = SupportedLanguage.forName(languageName);
                if (language == null) {
                    throw new TouchViewLanguageNotSupportedException(
                            "Unsupported language (" + languageName + ") found in file!");
                }
                List<LanguageValue> languageResources = readLanguageResources(dataInputter, entryName);
                // Empty maps are neither added to the view nor considered when choosing the active
                // language.
                if (!languageResources.isEmpty()) {
                    touchview.addSupportedLanguage(language, languageResources);
                    supportedLanguages.add(language);
                }
            }
        }
        setCurrentActiveLanguage(touchview, supportedLanguages);
    }

    private void setCurrentActiveLanguage(TouchView touchview, List<SupportedLanguage> supportedLanguages) {
        if (supportedLanguages.contains(SupportedLanguage.english)) {
            touchview.setActiveLanguage(SupportedLanguage.english);
        } else {
            // Needs at least one non-empty map; if there is none, get(0) throws
            // IndexOutOfBoundsException.
            touchview.setActiveLanguage(supportedLanguages.get(0));
            touchview.getLanguageValueDirector().removeSupportedLanguage(SupportedLanguage.english);
        }
    }

    private List<LanguageValue> readLanguageResources(SignedZipStreamDataInputter dataInputter, String languageResourceMapEntryName) {
        List<LanguageValue> languageResources = new ArrayList<>();

        try {
            Boolean decrypt = languageResourceMapEntryName.endsWith("_t");
            Properties properties = zipUtilityFactory.createLanguageMapFromEntry(dataInputter, languageResourceMapEntryName, decrypt);
            List<String> keys = new ArrayList<>(properties.stringPropertyNames());
            // Keys are sorted as strings, so key10 comes before key2.
            Collections.sort(keys);
            for (String key : keys) {
                languageResources.add(new LanguageValue(new LanguageValueKey(key), properties.get(key).toString()));
            }
        } catch (TouchViewIOException e) {
            // The checked exception is rethrown as an unchecked one because read declares only
            // TouchViewLanguageNotSupportedException.
            throw new IllegalStateException(
                    "Language map entry (" + languageResourceMapEntryName + ") could not be read!", e);
        }
        return languageResources;
    }

    private boolean isValidLanguageMapEntry(String zipEntryName) {
        return zipEntryName.startsWith("languages/")
                && (zipEntryName.endsWith(".map")
                || zipEntryName.endsWith(".map_t"));
    }

    private String extractDisplayLanguage(String zipEntryName) {
        // For example, languages/english.map_t yields english; the first dot ends the stem, so a
        // language name cannot contain a dot.
        return zipEntryName.substring("languages/".length(),
                zipEntryName.indexOf('.'));
    }


}
