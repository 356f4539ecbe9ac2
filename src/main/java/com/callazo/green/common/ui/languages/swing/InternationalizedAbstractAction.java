package com.callazo.green.common.ui.languages.swing;

import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

/**
 * A Swing action whose name, icon, mnemonic, tool tip and accelerator come from language
 * resource keys, and are looked up again when the language changes. A null key leaves that
 * property unset.
 */
public abstract class InternationalizedAbstractAction extends AbstractAction implements InternationalizationObserver
{
    /** Key arguments for an action without a mnemonic or without an accelerator. */
    public static final String NO_MNEMONIC = null;
    public static final String NO_ACCELERATOR = null;

    /**
     * The last language passed to languageInfoChanged, possibly null. The buttons' one-argument
     * constructors read it to pick their font.
     */
    protected LanguageInfo languageInfo;
    private final String textResourceKey;
    private final String imageResourceKey;
    /**
     * Protected and not final, so a subclass can replace it. A new key takes effect at the next
     * languageInfoChanged.
     */
    protected String mnemonicResourceKey;
    private final String toolTipResourceKey;
    private final String acceleratorResourceKey;

    public InternationalizedAbstractAction(LanguageInfo languageInfo, String textResourceKey)
    {
        this(languageInfo, textResourceKey, null, null, null, null);
    }

    public InternationalizedAbstractAction(LanguageInfo languageInfo, String textResourceKey, String imageResourceKey)
    {
        this(languageInfo, textResourceKey, imageResourceKey, null, null, null);
    }

    public InternationalizedAbstractAction(LanguageInfo languageInfo, String textResourceKey, String imageResourceKey, String mnemonicResourceKey)
    {
        this(languageInfo, textResourceKey, imageResourceKey, mnemonicResourceKey, null, null);
    }

    public InternationalizedAbstractAction(LanguageInfo languageInfo, String textResourceKey, String imageResourceKey, String mnemonicResourceKey, String toolTipResourceKey)
    {
        this(languageInfo, textResourceKey, imageResourceKey, mnemonicResourceKey, toolTipResourceKey, null);
    }

    /**
     * @param textResourceKey key of the name
     * @param imageResourceKey key of the icon
     * @param mnemonicResourceKey key of the text whose first character is the mnemonic
     * @param toolTipResourceKey key of the tool tip
     * @param acceleratorResourceKey key of the accelerator, in KeyStroke.getKeyStroke(String) form
     *        such as "ctrl S"
     */
    public InternationalizedAbstractAction(LanguageInfo languageInfo, String textResourceKey, String imageResourceKey, String mnemonicResourceKey,
                                           String toolTipResourceKey, String acceleratorResourceKey)
    {
        this.textResourceKey = textResourceKey;
        this.imageResourceKey = imageResourceKey;
        this.mnemonicResourceKey = mnemonicResourceKey;
        this.toolTipResourceKey = toolTipResourceKey;
        this.acceleratorResourceKey = acceleratorResourceKey;
        // Called from the constructor, so overrides of languageInfoChanged or lookupImageIcon run
        // before any subclass field is set. With a null language nothing is set until a later
        // change.
        languageInfoChanged(languageInfo);
    }

    protected LanguageInfo getLanguageInfo()
    {
        return languageInfo;
    }

    /**
     * @return the name of the action in the language
     */
    public String getText(LanguageInfo languageInfo)
    {
        // Uses the argument rather than the stored language, so a caller can ask for the name in
        // another language without changing the action.
        return textResourceKey == null || languageInfo == null ? null : languageInfo.getText(textResourceKey);
    }

    /**
     * Sets the shown name of the action directly, not from a resource key.
     */
    public void setText(String text)
    {
        // The next languageInfoChanged overwrites this with the resource text.
        putValue(Action.NAME, text);
    }

    /**
     * @return the tool tip of the action in the language
     */
    public String getTooltip(LanguageInfo languageInfo)
    {
        return toolTipResourceKey == null || languageInfo == null ? null : languageInfo.getText(toolTipResourceKey);
    }

    public String getResourceKey()
    {
        return textResourceKey;
    }

    public String getImageResourceKey()
    {
        return imageResourceKey;
    }

    /**
     * @return the icon of the image key, from the language resources
     */
    protected ImageIcon lookupImageIcon(LanguageInfo languageInfo, String imageResourceKey)
    {
        // Only called with a non-null language. Subclasses override it to take the icon from
        // elsewhere.
        return languageInfo.getImageIcon(imageResourceKey);
    }

    /**
     * Looks up the action's name, icon, mnemonic, tool tip and accelerator in the language.
     */
    public void languageInfoChanged(LanguageInfo languageInfo)
    {
        // Stored even when null. The properties set by an earlier language then stay as they were.
        this.languageInfo = languageInfo;
        if (languageInfo == null)
        {
            return;
        }
        if (textResourceKey != null)
        {
            putValue(Action.NAME, languageInfo.getText(textResourceKey));
        }
        if (imageResourceKey != null)
        {
            putValue(Action.SMALL_ICON, lookupImageIcon(languageInfo, imageResourceKey));
        }
        if (mnemonicResourceKey != null)
        {
            String mnemonic = languageInfo.getText(mnemonicResourceKey);
            if (mnemonic != null && mnemonic.length() > 0)
            {
                // Only the first character counts, e.g. "File" gives the key code of F. An empty
                // or missing text keeps the previous mnemonic.
                putValue(Action.MNEMONIC_KEY, Integer.valueOf(KeyEvent.getExtendedKeyCodeForChar(mnemonic.charAt(0))));
            }
        }
        if (toolTipResourceKey != null)
        {
            putValue(Action.SHORT_DESCRIPTION, languageInfo.getText(toolTipResourceKey));
        }
        if (acceleratorResourceKey != null)
        {
            String accelerator = languageInfo.getText(acceleratorResourceKey);
            // A missing text clears the accelerator. KeyStroke.getKeyStroke also returns null for
            // text it cannot parse, which removes the shortcut too.
            KeyStroke keyStroke = accelerator == null ? null : KeyStroke.getKeyStroke(accelerator);
            putValue(Action.ACCELERATOR_KEY, keyStroke);
        }
    }
}
