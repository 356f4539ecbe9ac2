/*
 * Builds a radio button whose text is looked up from a resource key on construction and on each
 * language change, with the language's font when it has one.
 */
package com.callazo.green.common.ui.languages.swing;

import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import javax.swing.JRadioButton;

/**
 * A radio button whose text is a language resource, looked up again when the language changes.
 */
public class InternationalizedRadioButton extends JRadioButton implements InternationalizationObserver
{
    private final String textResourceKey;

    public InternationalizedRadioButton(String textResourceKey, LanguageInfo languageInfo)
    {
        this.textResourceKey = textResourceKey;
        languageInfoChanged(languageInfo);
    }

    public String getTextResourceKey()
    {
        return textResourceKey;
    }

    public void languageInfoChanged(LanguageInfo languageInfo)
    {
        if (languageInfo == null)
            return;
        // Unlike the check box and label, this always overwrites the text, even when the key is
        // null.
        setText(languageInfo.getText(textResourceKey));
        // Without a language font, the button keeps its current font.
        if (languageInfo.getFont() != null)
            setFont(languageInfo.getFont());
    }
}
