/*
 * Swing action that runs the update-apply dialog and, if the dialog reports success, exits the
 * application. Just before an update is applied, the dialog's callback closes the system session.
 * Exit then goes through the shared ExitApplicationAction, so shutdown follows the same path as a
 * normal exit.
 */
package com.callazo.green.builder.userinterface.graphical.actions;

import com.callazo.green.builder.userinterface.graphical.system.SystemSession;
import com.callazo.green.common.foundation.languages.LanguageFontRelations;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.green.update.ui.UpdateApplyDialog;
import com.callazo.green.update.ui.UpdateApplyDialogFactory;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.JFrame;

public class ApplyUpdateAction extends InternationalizedAbstractAction {
	/**
	 * Must be a JFrame at invocation time, because actionPerformed casts it.
	 */
	private Component parent;
	private LanguageInfo languageInfo;
	private LanguageFontRelations languageFontRelations;
	private ExitApplicationAction exitApplicationAction;
	private SystemSession systemSessionInfo;

	public ApplyUpdateAction(final Component parent, final ExitApplicationAction exitApplicationAction, LanguageInfo languageInfo, LanguageFontRelations languageFontRelations, SystemSession systemSessionInfo) {
		super(languageInfo, "apply-update", "resources/toolbar/empty.gif", "apply-update-mnemonic", "apply-update-tooltip", null);

		this.parent = parent;
		this.languageInfo = languageInfo;
		this.languageFontRelations = languageFontRelations;
		this.exitApplicationAction = exitApplicationAction;
		this.systemSessionInfo = systemSessionInfo;
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		// The cast throws ClassCastException if parent is not a JFrame; a new dialog is built on
		// every trigger.
		UpdateApplyDialog applyUpdateDialog = UpdateApplyDialogFactory.createDialog((JFrame) parent, languageInfo, new UpdateApplyDialog.UpdateInteraction() {
			@Override
			public boolean aboutToApplyUpdate(boolean willRestart) {
				systemSessionInfo.closeSession();    // closes the system session before the update is applied
				return true;
			}
		});

		// Exit is requested with true only when show() reports true; any other result leaves the
		// application running.
		if (applyUpdateDialog.show()) {
			exitApplicationAction.exit(true);
		}
	}
}
