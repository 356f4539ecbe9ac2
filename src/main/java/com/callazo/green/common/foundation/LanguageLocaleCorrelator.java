package com.callazo.green.common.foundation;

import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.util.Locale;

/**
 * Gives the language information (texts, images, font) to use for a locale.
 */
public interface LanguageLocaleCorrelator
{
    /**
     * @param locale wanted
     * @return the language information for that locale, or null if none is known
     */
    public LanguageInfo getLanguageInfo(Locale locale);
}
