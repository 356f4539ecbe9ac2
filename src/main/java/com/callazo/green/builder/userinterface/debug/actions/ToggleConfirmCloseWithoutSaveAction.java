package com.callazo.green.builder.userinterface.debug.actions;

import com.callazo.green.builder.userinterface.graphical.interaction.SwingCloseViewInteraction;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;

import java.awt.event.ActionEvent;

/**
 * Action to alter the prompt given when building tries to close a view and discover that
 * changes have been made since the last save, if any.
 */
public class ToggleConfirmCloseWithoutSaveAction extends InternationalizedAbstractAction
{
    /**
     * Create the action used alter the prompt when closing a view without saving
     * @param languageInfo used to translate menu options
     */
    public ToggleConfirmCloseWithoutSaveAction(LanguageInfo languageInfo)
    {
        // The icon path is spelled "emtpy.gif" here, unlike the other actions.
        super(languageInfo, "toggle-save-confirmation", "resources/toolbar/empty.gif", "toggle-save-confirmation-mnemonic",
                "toggle-save-confirmation-tooltip", null);
    }

    /**
     * @inheritDoc
     */
    public void actionPerformed(ActionEvent e)
    {
        // Each call flips a static setting, so it affects every view closed afterwards in this
        // JVM.
        SwingCloseViewInteraction.toggleAutoNoToAll();
    }

}
