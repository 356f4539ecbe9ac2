package com.callazo.green.builder.userinterface.debug.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.earlyaccess.EarlyAccessWarningDialog;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;

import java.awt.event.ActionEvent;
import java.util.prefs.Preferences;

/**
 * Toggles whether the early access warning dialog is displayed
 */
public class ToggleEarlyAccessWarningDialogAction extends InternationalizedAbstractAction {

    /**
     * Create the action for toggling the display early access warning dialog
     * @param languageInfo used to translate menu options
     */
    public ToggleEarlyAccessWarningDialogAction(LanguageInfo languageInfo) {
        super(languageInfo, "toggle-suppress-early-access-warning", "resources/toolbar/empty.gif",
                "toggle-suppress-early-access-warning-mnemonic", "toggle-suppress-early-access-warning-tooltip", null);
    }

    /**
     * @inheritDoc
     */
    public void actionPerformed(ActionEvent event) {
        Preferences prefs = Preferences.userNodeForPackage(EarlyAccessWarningDialog.class);
        // Missing preference defaults to true, so the first toggle turns the warning off.
        boolean currentSetting = prefs.getBoolean("display-warning", true);
        // Stored in the user preferences node, so the setting survives restarts.
        prefs.putBoolean("display-warning", !currentSetting);
    }
}
