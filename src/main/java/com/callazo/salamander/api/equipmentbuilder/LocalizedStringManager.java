package com.callazo.salamander.api.equipmentbuilder;

import java.util.List;
import java.util.Locale;

/**
 * The translations available for localizing a symbol: looked up by native (English) text or by
 * resource key.
 */
public interface LocalizedStringManager
{
    /** The entry for the native text, or null when it has no translations. */
    LocalizedStringInfo getStringInfo(String nativeText);

    /** The entry with the generated resource key, or null. */
    LocalizedStringInfo getStringInfoFromKey(String key);

    /**
     * The languages the manager can supply translations for.
     */
    List<Locale> getSupportedLocales();
}
