/*
 * Holds a location's display names: an optional default plus per-locale overrides, where looking
 * up a locale falls back to the default.
 */
package com.callazo.green.addonsupport.access.location.impl.builder;

import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

public class DisplayNames {
    private HashMap<Locale, String> internationalizedDisplayNames = new HashMap<>();
    private String defaultDisplayName;

    public void put(Locale locale, String displayName) {
        internationalizedDisplayNames.put(locale, displayName);
    }

    public void setDefault(String displayName) {
        this.defaultDisplayName = displayName;
    }

    public String getDefaultDisplayName() {
        return defaultDisplayName;
    }

    /**
     * Falls back to the default when the locale is absent or was mapped to null. With only a
     * default "Pump" set, get(Locale.FRENCH) returns "Pump"; with neither set, it returns null.
     */
    public String get(Locale locale) {
        String name = internationalizedDisplayNames.get(locale);
        if (name == null) {
            name = defaultDisplayName;
        }
        return name;
    }

    /**
     * Returns the map's key view, so it reflects later puts and includes locales whose stored name
     * is null.
     */
    public Set<Locale> getLocales() {
        return internationalizedDisplayNames.keySet();
    }

    /**
     * True if a default is set or at least one locale maps to a non-null name; a map holding only
     * null values counts as having no name.
     */
    public boolean hasAnyName() {
        if (defaultDisplayName != null) {
            return true;
        }
        for (String value : internationalizedDisplayNames.values()) {
            if (value != null) {
                return true;
            }
        }
        return false;
    }
}
