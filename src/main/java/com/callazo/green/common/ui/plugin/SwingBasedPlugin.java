package com.callazo.green.common.ui.plugin;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.plugin.Plugin;

import javax.swing.JMenuItem;

/**
 * A plugin of a Swing tool; it may put an entry in the tool's Plugins menu.
 */
public interface SwingBasedPlugin extends Plugin
{
    /**
     * @return the menu entry of the plugin in the language, or null for none
     */
    default JMenuItem getMenuItem(LanguageInfo languageInfo)
    {
        // Plugins with no menu entry need not override this; a null item is left out of the
        // Plugins menu.
        return null;
    }
}
