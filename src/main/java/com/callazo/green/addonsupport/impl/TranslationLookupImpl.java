/*
 * Exposes translation lookups and the system locale to add-ons by passing each call unchanged to
 * the static StaticTextLookup and LanguageManager helpers, so the class keeps no state and its
 * methods can be called in any order.
 */
package com.callazo.green.addonsupport.impl;

import com.callazo.green.addonsupport.TranslationLookup;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.StaticTextLookup;

import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class TranslationLookupImpl implements TranslationLookup {

    @NotNull
    public Map<String,String> getTranslations(@NotNull String propResource, @NotNull Locale loc) {
        return StaticTextLookup.getTranslations(propResource, loc);
    }

    @NotNull
    public String lookup(@NotNull String propResource, @NotNull Locale loc, @NotNull String key) {
        return StaticTextLookup.lookup(propResource, loc, key);
    }

    /**
     * Same lookup as the three-argument form, but the params varargs array is forwarded as is.
     */
    @NotNull
    public String lookup(@NotNull String propResource, @NotNull Locale loc, @NotNull String key, @NotNull Object... params) {
        return StaticTextLookup.lookup(propResource, loc, key, params);
    }

    @NotNull
    public Locale getSystemLocale() {
        return LanguageManager.getSystemLocale();
    }
}
