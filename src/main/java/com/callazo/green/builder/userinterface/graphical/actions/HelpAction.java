/*
 * Opens the default help page in the HTML viewer, with the given component as parent; the page can
 * be opened from the action or by calling getHelp directly.
 */
package com.callazo.green.builder.userinterface.graphical.actions;

import com.callazo.green.builder.userinterface.graphical.HelpLinks;
import com.callazo.green.common.foundation.HTMLViewer;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;

import java.awt.Component;
import java.awt.event.ActionEvent;

public class HelpAction extends InternationalizedAbstractAction
{
    Component parentContainer = null;
    private HTMLViewer htmlViewer;

    public HelpAction(Component parentContainer, LanguageInfo languageInfo, HTMLViewer htmlViewer)
    {
        super(languageInfo, "help", "help.gif", "help-mnemonic", "help-tooltip", "help-accelerator");
        this.parentContainer = parentContainer;
        this.htmlViewer = htmlViewer;
    }

    public void actionPerformed(ActionEvent e)
    {
        getHelp();
    }

    public void getHelp() {
        // The address is the string form of the default help link constant.
        htmlViewer.displayHelpFileAtAddress(HelpLinks.HELP_LINK_DEFAULT.toString(), parentContainer);
    }
}
