/*
 * Builds a check box whose text is looked up from a resource key and re-read on each language
 * change, together with the language's font.
 */
package com.callazo.green.common.ui.languages.swing;

import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import javax.swing.JCheckBox;

/**
 * A check box whose text comes from a language resource key, in the language's font, and follows
 * language changes.
 */
public class InternationalizedCheckBox extends JCheckBox implements InternationalizationObserver
{
    private String textResourceKey;

    public InternationalizedCheckBox(String textResourceKey, LanguageInfo languageInfo)
    {
        this.textResourceKey = textResourceKey;
        // Fills in the font and text at once; with a null language the check box stays blank until
        // it is called again.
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
        // A null key keeps whatever text was set directly, while the font still follows the
        // language.
        if (textResourceKey != null)
        {
            setText(languageInfo.getText(textResourceKey));
        }
    }
}
