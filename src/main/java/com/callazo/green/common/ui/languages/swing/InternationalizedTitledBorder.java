/*
 * Builds an etched titled border whose title is looked up from a resource key and re-read on each
 * language change, with the language's font when it has one.
 */
package com.callazo.green.common.ui.languages.swing;

import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import javax.swing.BorderFactory;
import javax.swing.border.TitledBorder;

/**
 * A titled border whose title is a language resource, looked up again when the language changes.
 */
public class InternationalizedTitledBorder extends TitledBorder implements InternationalizationObserver
{
    private final String resourceKey;

    public InternationalizedTitledBorder(String resourceKey, LanguageInfo languageInfo)
    {
        // The title starts empty and is filled by the languageInfoChanged call below, or stays
        // empty if the language is null.
        super(BorderFactory.createEtchedBorder(), "");
        this.resourceKey = resourceKey;
        languageInfoChanged(languageInfo);
    }

    public void languageInfoChanged(LanguageInfo languageInfo)
    {
        if (languageInfo == null)
            return;
        setTitle(languageInfo.getText(resourceKey));
        // Without a language font, the border keeps its current title font.
        if (languageInfo.getFont() != null)
            setTitleFont(languageInfo.getFont());
    }
}
