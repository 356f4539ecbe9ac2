package com.callazo.green.directaccess;

import com.callazo.green.common.PropertyResource;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * Looks up help URLs from the "helplinks" property resource for a locale.
 */
public class Helplink {

    private PropertyResource testPr = null;

    /**
     * Package-private hook; once set, the given resource replaces the locale lookup for every
     * later call.
     */
    void setupTest(PropertyResource pr) { testPr = pr; }

    /**
     * looks up a help key
     * @param key the mnemonic key associated with the help
     * @param locale the locale for the lookup
     * @return the URL associated with the key, returns null if not found
     */
    @Nullable
    public String lookupURL(String key, Locale locale) {
        // Without the hook, a new resource is built on every call, so there is no caching between
        // lookups.
        PropertyResource pr = testPr != null ? testPr : new PropertyResource(locale, "helplinks");
        return pr.lookup(key);
    }
}
