/*
 * Toggles whether the current control program uses unitary naming. The new value is the negation
 * of the program's own useUnitaryNaming() at the time of the action. The change goes through
 * UnitaryNamingService rather than being set on the program directly.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractSynchronizedAction;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.services.UnitaryNamingService;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.EnableDisableLord;

import java.awt.event.ActionEvent;

public class ToggleUseUnitaryNamingAction extends InternationalizedAbstractSynchronizedAction implements EnableDisableLord.Enableable {
    private ControlProgramViewInfoLord controlProgramViewInfoLord;
    /**
     * Looked up once in the constructor, so the service director must already offer
     * UnitaryNamingService when this action is built.
     */
    private UnitaryNamingService useUnitaryNamingService;

    public ToggleUseUnitaryNamingAction(ControlProgramViewInfoLord controlProgramViewInfoLord, final LanguageInfo languageInfo, final ServiceDirector serviceDirector) {
        super(languageInfo, "menu-use_unitary_naming", "resources/toolbar/empty.gif", "use_unitary_naming-mnemonic", null, null);
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
        useUnitaryNamingService = serviceDirector.getService(UnitaryNamingService.class);
    }

    /**
     * Constant identifier shared by every instance of this action.
     */
    public Object getSelectionID() {
        return Boolean.TRUE;
    }

    /**
     * Silently ignored when no control program is current.
     */
    public void actionPerformed(ActionEvent e) {
        ControlProgram controlProgram = controlProgramViewInfoLord.getCurrentControlProgram();
        if (controlProgram == null) {
            return;
        }
        useUnitaryNamingService.setUseUnitaryNaming(controlProgram, !controlProgram.useUnitaryNaming());
    }
}
