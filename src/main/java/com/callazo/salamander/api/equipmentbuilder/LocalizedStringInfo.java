/*
 * Holds one piece of user-facing text: its native wording, a generated resource key, and
 * translations kept per locale in a HashMap. Translations are written with setLocalizedText and
 * read back one locale at a time. equals and hashCode identify an instance by the native text, the
 * key and the set of locales that have a translation, never by the translated strings.
 */
package com.callazo.salamander.api.equipmentbuilder;

import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

public class LocalizedStringInfo {
    private String nativeTextEquivalent;
    private String generatedResourceKey;

    private HashMap<Locale, String> localizedTextMap;

    /**
     * Both strings must be non-null, since equals and hashCode call methods on them.
     */
    public LocalizedStringInfo(final String nativeTextEquivalent, final String generatedResourceKey)
    {
        localizedTextMap = new HashMap<Locale, String>();
        this.nativeTextEquivalent = nativeTextEquivalent;
        this.generatedResourceKey = generatedResourceKey;
    }

    public String getNativeTextEquivalent()
    {
        return(nativeTextEquivalent);
    }

    public String getGeneratedResourceKey()
    {
        return(generatedResourceKey);
    }

    /**
     * Returns null for a locale that was never set, because HashMap.get finds no entry.
     */
    public String getLocalizedText(final Locale locale)
    {
        return(localizedTextMap.get(locale));
    }

    public void setLocalizedText(final Locale locale, final String localizedText)
    {
        localizedTextMap.put(locale, localizedText);
    }

    /**
     * The key set is a live view of the map, so it also shows locales set later.
     */
    public Set<Locale> getSupportedLocales()
    {
        return(localizedTextMap.keySet());
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) return(true);

        if(!(obj instanceof LocalizedStringInfo)) return(false);

        final LocalizedStringInfo stringInfo = (LocalizedStringInfo)obj;

        if(!nativeTextEquivalent.equals(stringInfo.getNativeTextEquivalent())) return(false);
        if(!generatedResourceKey.equals(stringInfo.getGeneratedResourceKey())) return(false);
        if(!localizedTextMap.keySet().equals(stringInfo.getSupportedLocales())) return(false);

        return(true);
    }

    @Override
    public int hashCode()
    {
        final String nativeTextHash = String.valueOf(nativeTextEquivalent.hashCode());
        final String resourceKeyHash = String.valueOf(generatedResourceKey.hashCode());

        // The set hash does not depend on iteration order, matching the key-set comparison in equals.
        final String textMapHash = String.valueOf(localizedTextMap.keySet().hashCode());

        // combine the three hashes via their concatenated text
        final String fullHashString = nativeTextHash+resourceKeyHash+textMapHash;
        // For example, hashes 12, -5 and 7 become the text "12-57", and that string's hash is
        // returned.
        return(fullHashString.hashCode());
    }
}
