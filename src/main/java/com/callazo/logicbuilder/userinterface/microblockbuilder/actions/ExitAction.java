/*
 * Menu action that hands quitting to the application object given at construction; it keeps no
 * other state.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.userinterface.microblockbuilder.MicroblockBuilderApplication;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ExitAction extends AbstractAction {
    private MicroblockBuilderApplication application;

    public ExitAction(MicroblockBuilderApplication application, LanguageInfo languageInfo) {
        super("Exit", languageInfo.getImageIcon("resources/toolbar/empty.gif"));
        this.application = application;
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        // Any shutdown steps live in the application's exit method, not here.
        application.exit();
    }
}
