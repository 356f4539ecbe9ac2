package com.callazo.green.common.ui.languages.swing;

import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import javax.swing.Action;
import javax.swing.JMenuItem;

/**
 * A menu item for an internationalized action, showing its text, its icon or both, in the
 * language's font, and following language changes.
 */
public class InternationalizedMenuItem extends JMenuItem implements InternationalizationObserver
{
    private final int display;

    /**
     * @param display InternationalizedButton.SHOW_TEXT, SHOW_ICON or SHOW_TEXT_AND_ICON
     */
    public InternationalizedMenuItem(Action action, LanguageInfo languageInfo, int display)
    {
        // super(action) copies the action's current text and icon, and applyLanguage then drops
        // what display excludes.
        super(action);
        this.display = display;
        applyLanguage(languageInfo);
    }

    public void languageInfoChanged(LanguageInfo languageInfo)
    {
        // The action is refreshed first so applyDisplay copies the new language's text and icon.
        // Other action types keep their values, and only the font changes.
        if (getAction() instanceof InternationalizedAbstractAction)
        {
            ((InternationalizedAbstractAction) getAction()).languageInfoChanged(languageInfo);
        }
        applyLanguage(languageInfo);
    }

    private void applyLanguage(LanguageInfo languageInfo)
    {
        InternationalizedComponents.applyDisplay(this, display);
        if (languageInfo != null)
        {
            setFont(languageInfo.getFont());
        }
    }
}
