/*
 * Opens the link editing window over the application window. The window is built on first use from
 * the stored directors and language info, then refreshed and shown on every call.
 */
package com.callazo.green.builder.userinterface.graphical.actions;

import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.userinterface.graphical.EditLinkWindow;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;

import java.awt.Component;
import java.awt.event.ActionEvent;

public class EditLinkAction extends InternationalizedAbstractAction {
	private Component applicationWindow;
	private final ActuatorsDirector actuatorsDirector;
	private final ViewDirector viewDirector;
    private final LanguageInfo languageInfo;

	/**
	 * Created lazily, so no window exists until the action first fires.
	 */
	private EditLinkWindow editWindow = null;

	public EditLinkAction(Component applicationWindow, ActuatorsDirector actuatorsDirector, ViewDirector viewDirector, LanguageInfo languageInfo) {
		super(languageInfo, "edit-link", "link.gif", "edit-link-mnemonic", "edit-link-tooltip", "edit-link-accelerator");
		this.applicationWindow = applicationWindow;
		this.actuatorsDirector = actuatorsDirector;
		this.viewDirector = viewDirector;
        this.languageInfo = languageInfo;
	}
	/**
	 * Runs on every call, because the single reused window must re-read the current state before
	 * it is shown again.
	 */
	public void actionPerformed(ActionEvent event) {
		if(editWindow == null)
			editWindow = new EditLinkWindow(viewDirector, actuatorsDirector, languageInfo);
		editWindow.refresh();
		editWindow.show(applicationWindow);
	}
}
