package com.callazo.green.semantics.language;

import com.callazo.green.common.PropertyResource;

import java.util.Locale;

/**
 * System Bundle Resource Strategy
 *
 */
public class SystemResourceStrategy implements LanguageResourceStrategy {

    /**
     * Get the Resource language value based on the parameters
     * @param locale Locale
     * @param key   Key
     * @return String to use as the Value
     */
    @Override
    public String getValue(final Locale locale, final String key) {
        // Reads the key from the "semantics" bundle for the locale, building a new
        // PropertyResource on each call. Because setValue does nothing, values here cannot be
        // edited.
        return new PropertyResource(locale,"semantics").lookup(key);
    }

    /**
     * Empty method since the System Bundle Strategy does not allow editing
     * @param locale    Locale
     * @param key   Key
     * @param value Value
     */
    @Override
    public void setValue(final Locale locale, final String key, final String value) {
        //DO NOTHING
    }
}
