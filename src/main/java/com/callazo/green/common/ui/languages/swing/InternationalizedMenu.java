/*
 * Builds a menu that relabels itself from resource keys and then passes each language change on to
 * its internationalized items. Its own text, mnemonic, icon and font are set in applyLanguage,
 * both at construction and on every change. Items that do not implement
 * InternationalizationObserver are skipped.
 */
package com.callazo.green.common.ui.languages.swing;

import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Component;
import java.awt.event.KeyEvent;

import javax.swing.JMenu;

/**
 * A menu whose text, mnemonic and icon come from language resource keys, and whose items follow
 * language changes with it. A null key leaves that property unset.
 */
public class InternationalizedMenu extends JMenu implements InternationalizationObserver
{
    private final String textResourceKey;
    private final String mnemonicResourceKey;
    private final String imageResourceKey;

    public InternationalizedMenu(LanguageInfo languageInfo, String textResourceKey, String mnemonicResourceKey)
    {
        this(languageInfo, textResourceKey, mnemonicResourceKey, null);
    }

    public InternationalizedMenu(LanguageInfo languageInfo, String textResourceKey, String mnemonicResourceKey, String imageResourceKey)
    {
        this.textResourceKey = textResourceKey;
        this.mnemonicResourceKey = mnemonicResourceKey;
        this.imageResourceKey = imageResourceKey;
        // With a null language nothing is set, and the menu stays empty until languageInfoChanged
        // receives a language.
        applyLanguage(languageInfo);
    }

    /**
     * Relabels the menu and every internationalized item in it.
     */
    public void languageInfoChanged(LanguageInfo languageInfo)
    {
        applyLanguage(languageInfo);
        // Only direct items are reached; a submenu that is an InternationalizedMenu passes the
        // change on to its own items in turn.
        for (Component component : getMenuComponents())
        {
            if (component instanceof InternationalizationObserver)
            {
                ((InternationalizationObserver) component).languageInfoChanged(languageInfo);
            }
        }
    }

    private void applyLanguage(LanguageInfo languageInfo)
    {
        if (languageInfo == null)
        {
            return;
        }
        setFont(languageInfo.getFont());
        if (textResourceKey != null)
        {
            setText(languageInfo.getText(textResourceKey));
        }
        if (mnemonicResourceKey != null)
        {
            String mnemonic = languageInfo.getText(mnemonicResourceKey);
            // An empty or missing mnemonic text leaves the previous mnemonic in place instead of
            // clearing it.
            if (mnemonic != null && mnemonic.length() > 0)
            {
                // The first character decides, so a text of "File" gives the key code for 'F'.
                setMnemonic(KeyEvent.getExtendedKeyCodeForChar(mnemonic.charAt(0)));
            }
        }
        if (imageResourceKey != null)
        {
            // Unlike an action icon, this one always comes from the language resources.
            setIcon(languageInfo.getImageIcon(imageResourceKey));
        }
    }
}
