/*
 * Builds a label whose text is looked up from a resource key and re-read on each language change,
 * together with the language's font.
 */
package com.callazo.green.common.ui.languages.swing;

import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import javax.swing.JLabel;

/**
 * A label whose text comes from a language resource key, in the language's font, and follows
 * language changes.
 */
public class InternationalizedLabel extends JLabel implements InternationalizationObserver
{
    private String textResourceKey;

    public InternationalizedLabel(String textResourceKey, LanguageInfo languageInfo)
    {
        this.textResourceKey = textResourceKey;
        // Fills in the font and text at once; with a null language the label stays empty until it
        // is called again.
        languageInfoChanged(languageInfo);
    }

    public String getTextResourceKey()
    {
        return textResourceKey;
    }

    public void languageInfoChanged(LanguageInfo languageInfo)
    {
        if (languageInfo == null)
        {
            return;
        }
        setFont(languageInfo.getFont());
        // A null key keeps text set directly with setText; only the font then follows the
        // language.
        if (textResourceKey != null)
        {
            setText(languageInfo.getText(textResourceKey));
        }
    }
}
