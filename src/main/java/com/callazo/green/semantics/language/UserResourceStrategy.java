/*
 * Resolves user-edited text through LanguageValueStore and falls back across locales when a value
 * is missing. The order is: the requested locale, then the system locale, then each other
 * available language in LanguageManager order. Writes go straight to the store, which ignores keys
 * that do not already exist.
 */
package com.callazo.green.semantics.language;

import com.callazo.green.common.LanguageManager;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * User Bundle Resource Strategy
 *
 */
public class UserResourceStrategy implements LanguageResourceStrategy{

    private final LanguageValueStore languageValueStore;

    public UserResourceStrategy(@NotNull LanguageValueStore languageValueStore) {
        this.languageValueStore = languageValueStore;
    }

    /**
     * Get the Resource language value based on the parameters
     * @param locale Locale
     * @param key   Key
     * @return String to use as the Value
     */
    @Override
    public String getValue(final Locale locale, final String key) {
        LanguageValue languageValue = languageValueStore.getLanguageValue(locale, key);
        // "-vacant-" is the placeholder LanguageValueMap.get returns for a missing key, so this
        // test means "no value in this locale".
        if (languageValue.getValue().equals("-vacant-")) {
            languageValue = findAlternativeLanguageValue(locale, key);
        }
        return languageValue.getValue();
    }

    /**
     * Sets the Resource language value based on the parameters
     * @param locale    Locale
     * @param key   Key
     * @param value Value
     */
    @Override
    public void setValue(final Locale locale, final String key, final String value) {
        languageValueStore.updateLanguageValue(locale, key, value);
    }

    private LanguageValue findAlternativeLanguageValue(Locale locale, String key) {
        final Locale defaultLocale = LanguageManager.getSystemLocale();
        // This lookup registers an empty map for the system locale if the store has none.
        LanguageValue alternativeLanguageValue = languageValueStore.getLanguageValue(defaultLocale, key);
        if (alternativeLanguageValue.getValue().equals("-vacant-")) {
            List<LanguageManager.LangInfo> availableLanguages = LanguageManager.getLanguageManager().getAvailableLanguages();
            List<Locale> availableLocales = availableLanguages.stream().map(LanguageManager.LangInfo::getLangLocale).collect(Collectors.toList());
            // The requested and system locales were already tried, so they are dropped from the
            // candidates.
            availableLocales.removeAll(Arrays.asList(locale, defaultLocale));
            for (Locale alternateLocale : availableLocales) {
                // Only locales the store already holds are queried. A plain getLanguageValue would
                // otherwise create an empty map for every candidate locale.
                if (languageValueStore.isSupportedLanguage(alternateLocale)) {
                    alternativeLanguageValue = languageValueStore.getLanguageValue(alternateLocale, key);
                    if (!alternativeLanguageValue.getValue().equals("-vacant-")) {
                        return alternativeLanguageValue;
                    }
                }
            }
        } else {
            return alternativeLanguageValue;
        }
        // Reached only when no locale has the key. It returns the last "-vacant-" value that was
        // looked up, so the caller still receives the placeholder text.
        return alternativeLanguageValue;
    }
}
