/*
 * Converts codes like en_GB to Locale objects; en_int, in any case, maps to Locale.UK.
 */
package com.callazo.salamander.utility;

import java.util.Locale;

public class LocaleUtility
{
    public Locale toLocale(String localeStr)
    {
        if (localeStr.equalsIgnoreCase("en_int"))
        {
            return Locale.UK;
        }
        int sepPos = localeStr.indexOf("_");
        if (sepPos < 0)
        {
            return new Locale(localeStr);
        }
        // The part before the underscore becomes the Locale's language, so en_GB gives language en
        // and country GB.
        String country = localeStr.substring(0, sepPos);
        String language = localeStr.substring(sepPos + 1);
        return new Locale(country, language);
    }
}
