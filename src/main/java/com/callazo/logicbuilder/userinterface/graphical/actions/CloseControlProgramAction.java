/*
 * Closes the control program currently in view through CloseControlProgramService. The service is
 * resolved on the first click, and the close itself runs inside a SwingWorker started from
 * actionPerformed. Each close builds new close and serialize-out interactions, while the source
 * file chooser is created once and reused. The public constructor uses a placeholder icon; the
 * protected one lets subclasses supply their own image.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.SwingWorker;
import com.callazo.green.common.foundation.LanguageLocaleCorrelator;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.BlockingParent;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ControlProgramLord;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.services.CloseControlProgramService;
import com.callazo.logicbuilder.userinterface.common.swing.FileChooserAssistant;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.EnableDisableLord;
import com.callazo.logicbuilder.userinterface.graphical.FileTypeConstants;
import com.callazo.logicbuilder.userinterface.graphical.LogicBuilderFileChooser;
import com.callazo.logicbuilder.userinterface.graphical.interactions.SwingCloseInteraction;
import com.callazo.logicbuilder.userinterface.graphical.interactions.SwingSerializeOutUnknownInteraction;

import java.awt.event.ActionEvent;

public class CloseControlProgramAction extends InternationalizedAbstractAction implements EnableDisableLord.Enableable {

	private BlockingParent blockingParent;
	private ServiceDirector serviceDirector;
	/**
	 * Null until the first click resolves it, so the service need not exist when the action is
	 * constructed.
	 */
	private CloseControlProgramService closeControlProgramService;
	private ControlProgramViewInfoLord controlProgramViewInfoLord;
	private LanguageInfo languageInfo;
	private FileChooserAssistant fileChooserAssistant;
	private LanguageLocaleCorrelator languageLocaleCorrelator;
	/**
	 * Created on the first close that finds a program, limited to the Source file type, then
	 * reused.
	 */
	private LogicBuilderFileChooser chooser;
	private ControlProgramLord controlProgramLord;
	private Foundation.ApplicationContext applicationContext;

	public CloseControlProgramAction(
			BlockingParent blockingParent, ServiceDirector serviceDirector,
			ControlProgramViewInfoLord controlProgramViewInfoLord,
			LanguageInfo languageInfo,
			FileChooserAssistant fileChooserAssistant,
			ControlProgramLord controlProgramLord,
			LanguageLocaleCorrelator languageLocaleCorrelator, Foundation.ApplicationContext applicationContext) {

		// Delegates with the placeholder icon; every other argument is passed through unchanged.
		this(blockingParent, "resources/toolbar/empty.gif", serviceDirector, controlProgramViewInfoLord, languageInfo, fileChooserAssistant, controlProgramLord, languageLocaleCorrelator, applicationContext);
	}

	protected CloseControlProgramAction(
			BlockingParent blockingParent, String imageResource,
			ServiceDirector serviceDirector,
			ControlProgramViewInfoLord controlProgramViewInfoLord,
			LanguageInfo languageInfo,
			FileChooserAssistant fileChooserAssistant,
			ControlProgramLord controlProgramLord,
			LanguageLocaleCorrelator languageLocaleCorrelator, Foundation.ApplicationContext applicationContext) {
		// Besides the label, this action sets mnemonic, tooltip and accelerator keys, so it can be
		// triggered from the keyboard.
		super(languageInfo, "close", imageResource, "close-mnemonic", "close-tooltip", "close-accelerator");
		this.controlProgramLord = controlProgramLord;
		this.blockingParent = blockingParent;
		this.serviceDirector = serviceDirector;
		this.controlProgramViewInfoLord = controlProgramViewInfoLord;
		this.languageInfo = languageInfo;
		this.fileChooserAssistant = fileChooserAssistant;
		this.languageLocaleCorrelator = languageLocaleCorrelator; 
		this.applicationContext = applicationContext;

	}

	@Override
	public void actionPerformed(ActionEvent event) {
		if (closeControlProgramService == null)
			closeControlProgramService = serviceDirector.getService(CloseControlProgramService.class);
			
		SwingWorker worker = new SwingWorker() {
			public Object construct() {
				// The current program is read inside the worker, so it is the one in view when the
				// worker runs, not when the click happened.
				ControlProgram controlProgram = controlProgramViewInfoLord.getCurrentControlProgram(); 
				// With nothing open the worker ends without creating the chooser or any
				// interaction.
				if (controlProgram == null) {
					return null;
				}				
				
				if (chooser == null)
					chooser = new LogicBuilderFileChooser(FileTypeConstants.Source, languageInfo, fileChooserAssistant);

				SwingCloseInteraction swingCloseInteraction = new SwingCloseInteraction(blockingParent.getWindow(), applicationContext.getEndUserName(), controlProgramViewInfoLord, languageInfo);
				// The serialize-out interaction is bound to this program and the shared chooser,
				// letting the close service ask where to save unsaved work.
				SwingSerializeOutUnknownInteraction swingSerializeOutUnknownInteraction = 
					new SwingSerializeOutUnknownInteraction(blockingParent, languageInfo, false, chooser, controlProgramLord, controlProgram, true);
					
                                // Both interactions and the locale correlator are handed to the
                                // service, which drives the close dialogue through them.
                                closeControlProgramService.close(controlProgramViewInfoLord.getCurrentControlProgram(), swingCloseInteraction, swingSerializeOutUnknownInteraction, languageLocaleCorrelator);
				return null;
			}
		};
				
		worker.start();
	}

}
