/*
 * Per-locale string maps for a control program: list which locales exist, read or replace one
 * locale's whole key-to-text map, or drop it.
 */
package com.callazo.addonsupport.logicbuilder.controlprogram;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public interface TranslationEditor {
    @NotNull
    Set<Locale> getExistingTranslationLocales();

    @NotNull
    Map<String, String> getTranslations(@NotNull Locale locale);

    /**
     * Takes the map and its locale together, so one call writes one locale only.
     */
    void saveTranslations(@NotNull Map<String, String> translations, @NotNull Locale locale);

    void removeTranslations(@NotNull Locale locale);
}
