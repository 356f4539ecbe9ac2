package com.callazo.green.semantics.language;

import java.util.Locale;

/**
 * Language Resource Strategy Interface
 *
 */
public interface LanguageResourceStrategy {

    /**
     * Get the Resource language value based on the parameters
     * @param locale Locale
     * @param key   Key
     * @return String to use as the Value
     */
    String getValue(Locale locale, String key);

    /**
     * Sets the Resource language value based on the parameters
     * @param locale    Locale
     * @param key   Key
     * @param value Value
     */
    void setValue(Locale locale, String key, String value);
}
