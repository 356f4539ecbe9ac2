/*
 * Creates a new control program and makes it the current one in the view info lord. NewService is
 * fetched from the service director on the first click and cached in a field. Each call passes the
 * language correlator and application language given at construction, along with the metric
 * preference and template marker read at that moment.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.foundation.LanguageLocaleCorrelator;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.serialize.DefaultFormatVersion;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.services.NewService;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.PermissionsMarkerHolder;
import com.callazo.logicbuilder.userinterface.graphical.preferences.GeneralPreferencesPanel;

import java.awt.event.ActionEvent;

/**
 * Unlike the other actions shown, this one does not implement EnableDisableLord.Enableable.
 */
public class NewControlProgramAction extends InternationalizedAbstractAction
{
    private ServiceDirector serviceDirector;
    private ControlProgramViewInfoLord controlProgramViewInfoLord;
    private LanguageLocaleCorrelator languageLocaleCorrelator;
    private LanguageInfo applicationLanguageInfo;
    private PermissionsMarkerHolder permissionsMarkerHolder;
    private DefaultFormatVersion defaultFormatVersion;
    /**
     * Null until the first click fills it.
     */
    private NewService newService;

    public NewControlProgramAction(ServiceDirector serviceDirector, ControlProgramViewInfoLord controlProgramViewInfoLord,
                                   LanguageLocaleCorrelator languageLocaleCorrelator, LanguageInfo applicationLanguageInfo,
                                   PermissionsMarkerHolder permissionsMarkerHolder, DefaultFormatVersion defaultFormatVersion)
    {
        // All text keys are supplied here: label, icon, mnemonic, tooltip and accelerator.
        super(applicationLanguageInfo, "new", "resources/toolbar/new.gif", "file-new-mnemonic", "new-controlprogram-tooltip",
              "new-accelerator");
        this.serviceDirector = serviceDirector;
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
        this.languageLocaleCorrelator = languageLocaleCorrelator;
        this.applicationLanguageInfo = applicationLanguageInfo;
        this.permissionsMarkerHolder = permissionsMarkerHolder;
        this.defaultFormatVersion = defaultFormatVersion;
    }

    public void actionPerformed(ActionEvent e)
    {
        // Lazy lookup, so the service director is consulted only once per action instance.
        if(this.newService == null)
        {
            this.newService = this.serviceDirector.getService(NewService.class);
        }
        // The metric flag comes from a static GeneralPreferencesPanel getter and the template
        // marker from the holder, both read per click, so a preference change applies to the next
        // new program without rebuilding the action.
        ControlProgram controlProgram = this.newService.createNewControlProgram(this.languageLocaleCorrelator,
                                                                                 this.applicationLanguageInfo,
                                                                                 GeneralPreferencesPanel
                                                                                         .getCreateNewControlProgramsAsMetricSetting(), this.permissionsMarkerHolder
                                                                                 .getTemplateMarker());
        // Replaces whatever program was current; nothing here checks or saves the previous one.
        this.controlProgramViewInfoLord.setCurrentControlProgram(controlProgram);
    }
}
