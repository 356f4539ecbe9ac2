/*
 * Closes the current control program exactly as its parent does, differing only in using the
 * "close.gif" icon, which it supplies through the parent's protected constructor.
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

public class CloseControlProgramAlternateAction extends CloseControlProgramAction {

	public CloseControlProgramAlternateAction(
			BlockingParent blockingParent, ServiceDirector serviceDirector,
			ControlProgramViewInfoLord controlProgramViewInfoLord,
			LanguageInfo languageInfo,
			FileChooserAssistant fileChooserAssistant,
			ControlProgramLord controlProgramLord,
			LanguageLocaleCorrelator languageLocaleCorrelator, Foundation.ApplicationContext applicationContext) {

		// All arguments except the icon go to the parent unchanged, so label, mnemonic, tooltip
		// and accelerator keys are the same "close" keys as the parent's.
		super(blockingParent, "close.gif", serviceDirector, controlProgramViewInfoLord, languageInfo, fileChooserAssistant, controlProgramLord, languageLocaleCorrelator, applicationContext);
	}

}
