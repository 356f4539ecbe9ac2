package com.callazo.green.builder.userinterface.debug.actions;

import com.callazo.green.builder.userinterface.graphical.Artist;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;

import java.awt.event.ActionEvent;

/**
 * Action to toggle the artist's debug grid
 */
public class ToggleDebugGridAction extends InternationalizedAbstractAction {
    /**
     * The artist
     */
    public Artist artist;

    /**
     * Create the action used to toggle the debug grid
     * @param languageInfo used to translate menu options
     * @param artist the artist whose debug grid is toggled
     */
    public ToggleDebugGridAction(LanguageInfo languageInfo, Artist artist) {
        super(languageInfo, "toggle-debug-grid", "resources/toolbar/empty.gif", "toggle-debug-grid-mnemonic",
                "toggle-debug-grid-tooltip", null);

        this.artist = artist;
    }

    /**
     * @inheritDoc
     */
    public void actionPerformed(ActionEvent e) {
        // Reads the current state and inverts it, so the menu item needs no state of its own.
        artist.setDebugGridOn(!artist.isDebugGridOn());
    }
}
