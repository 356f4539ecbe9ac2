/*
 * Menu and toolbar action that asks the HTML viewer to show the page under the "help-main" key,
 * using the main frame as parent.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.foundation.HTMLViewer;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;

import java.awt.event.ActionEvent;

import javax.swing.JFrame;

/**
 * An Action for invoking help.
 */

public class HelpAction extends InternationalizedAbstractAction {
    private JFrame parent;
    private HTMLViewer htmlViewer;


    public HelpAction(JFrame parent, HTMLViewer htmlViewer, LanguageInfo languageInfo) {
        // Unlike the empty-icon actions, this one supplies a help icon and a mnemonic key along
        // with its label key.
        super(languageInfo, "help-menu-item", "resources/toolbar/help.gif", "help-mnemonic", null, null);
        this.parent = parent;
        this.htmlViewer = htmlViewer;
    }


    public void actionPerformed(ActionEvent e) {
        htmlViewer.displayPageUnderPrefixAddress("help-main", parent);
    }
}
