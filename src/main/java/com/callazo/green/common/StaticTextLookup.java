/*
 * Offers one-call text lookups in property bundles and uses the StaticText bundle when none is
 * named. Every call builds a new PropertyResource for the given locale and bundle. It then asks
 * that resource for one key, a key formatted with parameters, or all keys with their texts.
 */
package com.callazo.green.common;

import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Get Strings from the StaticText.properties file.
 */
public class StaticTextLookup {

    @NotNull
    public static String lookup(final Locale loc, final String key) {
        return lookup(PropertyResource.STATICTEXT, loc, key);
    }

    @NotNull
    public static String lookup(final Locale loc, final String key, final Object... params) {
        return lookup(PropertyResource.STATICTEXT, loc, key, params);
    }

    @NotNull
    public static String lookup(final String propResource, final Locale loc, final String key) {
        // A fresh resource, and so a fresh delegate request, is made on each call; nothing is
        // cached here.
        final PropertyResource resource = new PropertyResource(loc, propResource);
        return resource.lookup(key);
    }

    @NotNull
    public static String lookup(final String propResource, final Locale loc, final String key, final Object... params) {
        final PropertyResource resource = new PropertyResource(loc, propResource);
        return resource.lookup(key, params);
    }

    /**
     * @return every key of the resource with its text in the locale
     */
    @NotNull
    public static Map<String, String> getTranslations(final String propResource, final Locale loc) {
        final PropertyResource resource = new PropertyResource(loc, propResource);
        // LinkedHashMap keeps the entries in the order in which the resource enumerates its keys.
        final Map<String, String> translations = new LinkedHashMap<String, String>();
        for (Enumeration keys = resource.getKeys(); keys.hasMoreElements(); ) {
            // String.valueOf turns any non-String key into text before it is looked up.
            final String key = String.valueOf(keys.nextElement());
            translations.put(key, resource.lookup(key));
        }
        return translations;
    }
}
