package com.callazo.green.common.ui.languages.swing;

import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import javax.swing.Action;
import javax.swing.JButton;

/**
 * A button for an internationalized action, showing its text, its icon or both, in the
 * language's font, and following language changes.
 */
public class InternationalizedButton extends JButton implements InternationalizationObserver
{
    /** Show the action's text. */
    public static final int SHOW_TEXT = 1;
    /** Show the action's icon. */
    public static final int SHOW_ICON = 2;
    /** Show both. */
    public static final int SHOW_TEXT_AND_ICON = SHOW_TEXT | SHOW_ICON;

    /**
     * Bit flags tested with &. A value with neither bit, such as 0, removes both text and icon.
     */
    private final int display;

    public InternationalizedButton(Action action)
    {
        // A non-internationalized action gives a null language, so the font stays the
        // look-and-feel default until a language arrives.
        this(action, action instanceof InternationalizedAbstractAction ? ((InternationalizedAbstractAction) action).getLanguageInfo() : null, SHOW_TEXT_AND_ICON);
    }

    /**
     * A button showing the action's text and icon in the language.
     */
    public InternationalizedButton(Action action, LanguageInfo languageInfo)
    {
        this(action, languageInfo, SHOW_TEXT_AND_ICON);
    }

    /**
     * @param display SHOW_TEXT, SHOW_ICON or SHOW_TEXT_AND_ICON
     */
    public InternationalizedButton(Action action, LanguageInfo languageInfo, int display)
    {
        // super(action) copies the action's current text and icon. applyLanguage then drops the
        // parts that display excludes.
        super(action);
        this.display = display;
        applyLanguage(languageInfo);
    }

    public void languageInfoChanged(LanguageInfo languageInfo)
    {
        // The action is refreshed first so that applyDisplay copies the new text and icon. The
        // reverse order would show the previous language.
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
