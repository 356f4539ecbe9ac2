/*
 * Opens the about dialog from a menu or toolbar action whose label, mnemonic and tooltip come from
 * the "about" resource keys of the given language.
 */
package com.callazo.green.builder.userinterface.graphical.actions;

import com.callazo.green.builder.userinterface.graphical.ViewBuilderAboutDialog;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.DialogUtility;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;

public class AboutAction extends InternationalizedAbstractAction {
    /**
     * Only used to find the window that owns the dialog, so any component inside that window
     * works.
     */
    Component parentContainer = null;

    public AboutAction(Component parentContainer, LanguageInfo languageInfo) {
        super(languageInfo, "about", "resources/toolbar/empty.gif", "about-mnemonic", "about-tooltip", null);
        this.parentContainer = parentContainer;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // A new dialog is built on every invocation, owned by the window that contains the stored
        // component.
        Window ancestorWindow = DialogUtility.getWindowAncestor(parentContainer);
        ViewBuilderAboutDialog about = new ViewBuilderAboutDialog(ancestorWindow);
        about.showDialog();
    }
}
