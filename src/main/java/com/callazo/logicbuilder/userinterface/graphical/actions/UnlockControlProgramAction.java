/*
 * Removes the user lock from the current control program. When the program is locked,
 * LockedControlProgramService changes its lock state, the program's record of overridden ZN rules
 * is cleared and the program is marked modified under Modifiable.OTHER. An unlocked program is
 * left untouched.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.services.LockedControlProgramService;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.EnableDisableLord;

import java.awt.event.ActionEvent;

public class UnlockControlProgramAction extends InternationalizedAbstractAction implements EnableDisableLord.Enableable {
	private ControlProgramViewInfoLord controlProgramViewInfoLord;
	private ServiceDirector serviceDirector;

	public UnlockControlProgramAction(final LanguageInfo languageInfo,
			final ControlProgramViewInfoLord controlProgramViewInfoLord,
			final ServiceDirector serviceDirector) {
		super(languageInfo, "Unlock-Control-Program", null, null, null, null);
		this.controlProgramViewInfoLord = controlProgramViewInfoLord;
		this.serviceDirector = serviceDirector;
	}

	/**
	 * The service is looked up on every invocation rather than cached.
	 */
	public void actionPerformed(ActionEvent e) {
		ControlProgram controlProgram = controlProgramViewInfoLord.getCurrentControlProgram();
		LockedControlProgramService lockedControlProgramService = serviceDirector.getService(LockedControlProgramService.class);
		if (controlProgram.isLockedFromUser()) {
			// Inside this branch isLockedFromUser() is true, so the negation always asks for the
			// unlocked state.
			lockedControlProgramService.changeLockState(controlProgram, !controlProgram.isLockedFromUser());
			// Clearing happens after the lock change, so overrides recorded while locked do not
			// survive the unlock.
			controlProgram.clearZNRulesOverriden();
			controlProgram.setModified(true, Modifiable.OTHER);
		}
	}
}
