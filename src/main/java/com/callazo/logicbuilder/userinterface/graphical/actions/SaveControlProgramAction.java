/*
 * Save variant of the Save As action. It reuses the whole save flow in SaveAsControlProgramAction
 * but passes a false saveAs flag, which selects the "save" label key and changes how the serialize
 * interaction behaves. It also supplies its own toolbar image, mnemonic, tooltip and accelerator
 * keys.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.foundation.LanguageLocaleCorrelator;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.BlockingParent;
import com.callazo.logicbuilder.foundation.ControlProgramLord;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.userinterface.common.swing.FileChooserAssistant;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;

public class SaveControlProgramAction extends SaveAsControlProgramAction
{
    public SaveControlProgramAction(BlockingParent blockingParent, ServiceDirector serviceDirector,
                                    ControlProgramViewInfoLord controlProgramViewInfoLord, LanguageInfo languageInfo,
                                    FileChooserAssistant fileChooserAssistant,
                                    ControlProgramLord controlProgramLord,
                                    LanguageLocaleCorrelator languageLocaleCorrelator,
                                    Foundation.ApplicationContext applicationContext)
    {
        // The false flag makes the parent choose the "save" label key and pass false as isSaveAs
        // to the serialize interaction.
        super(blockingParent, serviceDirector, controlProgramViewInfoLord, languageInfo, false,
              "resources/toolbar/save.gif", "save-mnemonic", "save-tooltip", "save-accelerator",
              fileChooserAssistant, controlProgramLord, languageLocaleCorrelator, applicationContext);
    }
}
