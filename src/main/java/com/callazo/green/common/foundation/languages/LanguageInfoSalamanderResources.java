/*
 * Adapts one LanguageInfo to the SalamanderResources interface by passing each text lookup
 * straight through.
 */
package com.callazo.green.common.foundation.languages;

import com.callazo.salamander.api.service.SalamanderResources;

/**
 * Gives the Salamander (equipment) code the texts of a LanguageInfo.
 */
public class LanguageInfoSalamanderResources implements SalamanderResources
{
    /**
     * Fixed at construction, so texts stay in this language even if the application language
     * changes later; unknown keys give null.
     */
    private final LanguageInfo languageInfo;

    public LanguageInfoSalamanderResources(LanguageInfo languageInfo)
    {
        this.languageInfo = languageInfo;
    }

    public LanguageInfo getLanguageInfo()
    {
        return languageInfo;
    }

    public String getText(String resourceKey)
    {
        return languageInfo.getText(resourceKey);
    }

    public String getText(String resourceKey, Object... arguments)
    {
        return languageInfo.getText(resourceKey, arguments);
    }
}
