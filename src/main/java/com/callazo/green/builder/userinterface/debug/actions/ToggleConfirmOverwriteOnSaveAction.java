package com.callazo.green.builder.userinterface.debug.actions;

import com.callazo.green.builder.foundation.serialization.SerializationDirector;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;

import java.awt.event.ActionEvent;

/**
 * Action to alter the prompt given when saving overwrites existing files
 */
public class ToggleConfirmOverwriteOnSaveAction extends InternationalizedAbstractAction {

    /**
     * Create the action used to alter the prompt when saving a view to an existing file
     * @param languageInfo used to translate menu options
     */
    public ToggleConfirmOverwriteOnSaveAction(LanguageInfo languageInfo) {
        super(languageInfo, "toggle-overwrite-confirmation", "resources/toolbar/empty.gif", "toggle-overwrite-confirmation-mnemonic",
                "toggle-overwrite-confirmation-tooltip", null);
    }

    /**
     * @inheritDoc
     */
    public void actionPerformed(ActionEvent e) {
        // A static flag, so the change applies to every later save in this JVM and is not
        // persisted.
        SerializationDirector.confirmOverwrite = !SerializationDirector.confirmOverwrite;
    }
}
