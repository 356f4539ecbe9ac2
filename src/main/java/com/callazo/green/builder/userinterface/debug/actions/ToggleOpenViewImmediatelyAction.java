package com.callazo.green.builder.userinterface.debug.actions;

import com.callazo.green.builder.foundation.serialization.SerializationDirector;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;

import java.awt.event.ActionEvent;

/**
 * Toggle the open view on startup state
 *
 */
public class ToggleOpenViewImmediatelyAction extends InternationalizedAbstractAction {

    /**
     * Create the action used toggle open view on startup state
     * @param languageInfo used to translate menu options
     */
    public ToggleOpenViewImmediatelyAction(LanguageInfo languageInfo) {
        super(languageInfo, "open-view-immediately", "resources/toolbar/empty.gif", "open-view-immediately-mnemonic",
                "open-view-immediately-tooltip", null);
    }

    /**
     * @inheritDoc
     */
    public void actionPerformed(ActionEvent e) {
        // A static flag flipped in memory only; it is not saved between sessions.
        SerializationDirector.openViewOnStartup = !SerializationDirector.openViewOnStartup;
    }
}
