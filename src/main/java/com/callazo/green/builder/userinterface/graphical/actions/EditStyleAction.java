/*
 * Opens the style editing window over the application window. It keeps the directors, language
 * info and font relations only so that it can build the window on first use. After that, it
 * refreshes and shows the same window each time.
 */
package com.callazo.green.builder.userinterface.graphical.actions;

import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.userinterface.graphical.EditStyleWindow;
import com.callazo.green.common.foundation.languages.LanguageFontRelations;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;

import java.awt.Component;
import java.awt.event.ActionEvent;

public class EditStyleAction extends InternationalizedAbstractAction {
	private Component applicationWindow;
	private final ActuatorsDirector actuatorsDirector;
	private final ViewDirector viewDirector;
    private LanguageInfo languageInfo;
    private final LanguageFontRelations languageFontRelations;

	/**
	 * Null until the first action; one instance is then kept for every later call.
	 */
	private EditStyleWindow editStyleWindow = null;

	public EditStyleAction(Component applicationWindow, ActuatorsDirector actuatorsDirector, ViewDirector viewDirector, LanguageInfo languageInfo, LanguageFontRelations languageFontRelations) {
		super(languageInfo, "edit-style", "text_style.png", "edit-style-mnemonic", "edit-style-tooltip", null);

		this.applicationWindow = applicationWindow;
		this.actuatorsDirector = actuatorsDirector;
		this.viewDirector = viewDirector;
        this.languageInfo = languageInfo;
        this.languageFontRelations = languageFontRelations;
	}

	/**
	 * Refreshing before showing makes the reused window reflect the current view and selection,
	 * not the state from when it was last open.
	 */
	public void actionPerformed(ActionEvent event) {
		if(editStyleWindow == null)
			editStyleWindow = new EditStyleWindow(viewDirector, actuatorsDirector, languageInfo, languageFontRelations);
		editStyleWindow.refresh();
		editStyleWindow.show(applicationWindow);
	}
}
