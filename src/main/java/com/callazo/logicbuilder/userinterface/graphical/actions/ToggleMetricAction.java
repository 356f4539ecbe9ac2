/*
 * Flips the metric flag of the value set shown in the current control program view and saves the
 * change. The current view info supplies both the control program and the value set identifier. A
 * value set editor is built from the service director's ValueSetService over the program's value
 * set lord. The editor's working copy of that set, looked up by name, is toggled and then written
 * back by save().
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractSynchronizedAction;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.services.ValueSetEditor;
import com.callazo.logicbuilder.foundation.services.ValueSetService;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfo;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.EnableDisableLord;

import java.awt.event.ActionEvent;

public class ToggleMetricAction extends InternationalizedAbstractSynchronizedAction implements EnableDisableLord.Enableable {
    /**
     * Source of the current view, read fresh on each action, so the toggle always targets whatever
     * program is shown when invoked.
     */
    private ControlProgramViewInfoLord controlProgramViewInfoLord;
    private ServiceDirector serviceDirector;
    /**
     * Kept because the value set editor is created with the application language on every
     * invocation.
     */
    private LanguageInfo applicationLanguageInfo;

    public ToggleMetricAction(ControlProgramViewInfoLord controlProgramViewInfoLord, ServiceDirector serviceDirector, LanguageInfo applicationLanguageInfo) {
        super(applicationLanguageInfo, "menu-metric", "resources/toolbar/empty.gif", "metric-mnemonic", null, null);
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
        this.serviceDirector = serviceDirector;
        this.applicationLanguageInfo = applicationLanguageInfo;
    }

    /**
     * Returns the same constant for every instance, so all metric toggles report one shared
     * selection identifier.
     */
    public Object getSelectionID() {
        return Boolean.TRUE;
    }

    /**
     * Does nothing when no view or no control program is open; otherwise the new flag is the
     * inverse of the working copy's current value.
     */
    public void actionPerformed(ActionEvent e) {
        ControlProgramViewInfo controlProgramViewInfo = controlProgramViewInfoLord.getCurrentControlProgramViewInfo();
        if (controlProgramViewInfo == null)
            return;
        ControlProgram controlProgram = controlProgramViewInfo.getControlProgram();
        if (controlProgram == null)
            return;
        ValueSetIdentifier valueSetIdentifier = controlProgramViewInfo.getValueSetIdentifier();
        ValueSetService service = serviceDirector.getService(ValueSetService.class);
        ValueSetEditor editor = service.createValueSetEditor(controlProgram.getValueSetLord(), controlProgram, applicationLanguageInfo);
        ValueSetEditor.WorkingValueSetIdentifier workingValueSetIdentifier = editor.getValueSetIdentifier(valueSetIdentifier.getName());
        workingValueSetIdentifier.setMetric(!workingValueSetIdentifier.isMetric());
        // Without save() the toggled flag stays only in the editor's working copy and the value
        // set is unchanged.
        editor.save();
    }
}
