/*
 * Turns logic page suppression on or off for the current control program. The change goes through
 * SuppressLogicPageCreationService instead of setting the program's flag directly.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractSynchronizedAction;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.services.SuppressLogicPageCreationService;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.EnableDisableLord;

import java.awt.event.ActionEvent;

public class ToggleLogicPageSupressionAction extends InternationalizedAbstractSynchronizedAction implements EnableDisableLord.Enableable {
    private ControlProgramViewInfoLord controlProgramViewInfoLord;
    private SuppressLogicPageCreationService suppressLogicPageCreationService;

    public ToggleLogicPageSupressionAction(ControlProgramViewInfoLord controlProgramViewInfoLord, LanguageInfo languageInfo, ServiceDirector serviceDirector) {
        super(languageInfo, "menu-suppress_Logic_Page", "resources/toolbar/empty.gif", "suppress-logic-page-mnemonic", null, null);
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
        // The service is looked up once, at construction, and reused for every toggle.
        this.suppressLogicPageCreationService = serviceDirector.getService(SuppressLogicPageCreationService.class);
    }

    public Object getSelectionID() {
        // The selection ID is always Boolean.TRUE, whatever the current suppression state is.
        return Boolean.TRUE;
    }

    public void actionPerformed(ActionEvent e) {
        ControlProgram controlProgram = controlProgramViewInfoLord.getCurrentControlProgram();
        // With no current program the action does nothing.
        if (controlProgram == null) {
            return;
        }
        // The program's current flag is read and its negation is passed to the service, so each
        // call flips the state for that program.
        suppressLogicPageCreationService.suppressLogicPage(controlProgram, !controlProgram.suppressLogicPage());
    }
}
