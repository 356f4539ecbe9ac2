/*
 * Switches the library's default type for new views between BacviewView2 and GraphicView each time
 * it runs, then tells an optional listener. The listener is called after the change, so it reads
 * the new default.
 */
package com.callazo.green.builder.userinterface.debug.actions;

import com.callazo.green.builder.foundation.view.GraphicView;
import com.callazo.green.builder.foundation.view.ViewLibrarian;
import com.callazo.green.builder.foundation.view.bacview.BacviewView2;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;

import java.awt.event.ActionEvent;

/**
 * Toggles the default type of new views between bacview and graphic views.
 */
public class ToggleDefaultNewViewAction extends InternationalizedAbstractAction {
    private ToggledDefaultNewViewListener toggledListener;
    private ViewLibrarian viewLibrarian;

    public ToggleDefaultNewViewAction(ViewLibrarian viewLibrarian, LanguageInfo languageInfo) {
        super(languageInfo, "default-new-view", "resources/toolbar/empty.gif", "default-new-view-mnemonic",
                "default-new-view-tooltip", null);
        this.viewLibrarian = viewLibrarian;
    }

    public void actionPerformed(ActionEvent e) {
        // A default index of 0 switches to BacviewView2; any other index switches to GraphicView.
        if (viewLibrarian.getDefaultViewTypeIndex() == 0) {
            viewLibrarian.setDefaultViewType(BacviewView2.class);
        } else {
            viewLibrarian.setDefaultViewType(GraphicView.class);
        }

        if (toggledListener != null) {
            toggledListener.toggledDefaultNewView();
        }
    }

    /**
     * Holds a single listener; a new call replaces the old one, and null turns notification off.
     */
    public void setToggledListner(ToggledDefaultNewViewListener toggledListener) {
        this.toggledListener = toggledListener;
    }

    public interface ToggledDefaultNewViewListener{
        public void toggledDefaultNewView();
    }
}
