/*
 * Wraps one resource key and looks it up in whichever LanguageInfo is passed on each getText call;
 * toString gives the raw key, not a translated text.
 */
package com.callazo.green.common.foundation.languages;

/**
 * An internationalized text given by a single resource key, without parameters.
 */
public class SimpleInternationalizedText implements InternationalizedText
{
    private String resourceKey;

    public SimpleInternationalizedText(String resourceKey)
    {
        this.resourceKey = resourceKey;
    }

    public String getResourceKey()
    {
        return resourceKey;
    }

    public String getText(LanguageInfo languageInfo)
    {
        return languageInfo.getText(resourceKey);
    }

    public String toString()
    {
        return resourceKey;
    }
}
