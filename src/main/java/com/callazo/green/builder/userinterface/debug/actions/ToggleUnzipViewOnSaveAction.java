package com.callazo.green.builder.userinterface.debug.actions;

import com.callazo.green.builder.foundation.serialization.SerializationDirector;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;

import java.awt.event.ActionEvent;

/**
 * Toggle the unzip file on save state
 *
 */
public class ToggleUnzipViewOnSaveAction extends InternationalizedAbstractAction {
    /**
     * Create the action used to toggle unzip file on save state
     * @param languageInfo used to translate menu options
     */
    public ToggleUnzipViewOnSaveAction(LanguageInfo languageInfo) {
        super(languageInfo, "toggle-unzip-view-on-save", "resources/toolbar/empty.gif", "toggle-unzip-view-on-save-mnemonic", 
                "toggle-unzip-view-on-save-tooltip", null);
    }

    /**
     * @inheritDoc
     */
    public void actionPerformed(ActionEvent e) {
        // A static flag flipped in memory only; later saves in this JVM use the new value.
        SerializationDirector.unzipFileAfterSaving = !SerializationDirector.unzipFileAfterSaving;
    }
}
