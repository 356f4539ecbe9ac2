/*
 * Opens a dialog for the current control program's info. The dialog is created on the first
 * trigger and reused afterwards. Each show passes the current program and the language info
 * fetched at that moment, so a language switch after construction still reaches the dialog. The
 * info service is resolved once, in the constructor.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.serialize.ControlProgramInfoService;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.ControlProgramInfoDialog;
import com.callazo.logicbuilder.userinterface.graphical.EnableDisableLord;

import java.awt.event.ActionEvent;

import javax.swing.JFrame;

/**
 * The control program info edit action
 */
@SuppressWarnings({"ClassWithoutConstructor"})
public class ControlProgramInfoAction extends InternationalizedAbstractAction implements EnableDisableLord.Enableable {

    // Package-private, and null until the first trigger with a program present; after that the
    // same instance serves every later program.
    ControlProgramInfoDialog controlProgramInfoDialog;

    private JFrame frame;
    private ControlProgramInfoService controlProgramInfoService;
    private ControlProgramViewInfoLord controlProgramViewInfoLord;
    private InternationalizationLord internationalizationLord;

    public ControlProgramInfoAction(JFrame frame, ServiceDirector serviceDirector, ControlProgramViewInfoLord controlProgramViewInfoLord, InternationalizationLord internationalizationLord) {
        // The language info given to the base action is the one current at construction.
        super(internationalizationLord.getCurrentApplicationLanguageInfo(), "menu-control-program-info", "resources/toolbar/empty.gif", "info-mnemonic", null, null);
        this.frame = frame;
        // The service is resolved here once, so it must already be registered with the director
        // when this action is built.
        controlProgramInfoService = serviceDirector.getService(ControlProgramInfoService.class);
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;

        this.internationalizationLord = internationalizationLord;
    }

    public void actionPerformed(ActionEvent e) {

        final ControlProgram controlProgram = controlProgramViewInfoLord.getCurrentControlProgram();
        // With no program open there is nothing to show, and the dialog is not created.
        if(controlProgram == null) {
            return;
        }

        if(controlProgramInfoDialog == null) {
            controlProgramInfoDialog = new ControlProgramInfoDialog(frame, controlProgramInfoService);
        }
        // The language is looked up on every call rather than stored in a field.
        controlProgramInfoDialog.show(controlProgram, internationalizationLord.getCurrentApplicationLanguageInfo());
   }
}
