/*
 * Swing action that opens a preferences dialog containing only the language-font panel. Each
 * trigger builds that panel from the language-font relations, the language info and the
 * preferences. It then shows the panel in a new PreferencesDialog titled from the graphic
 * window-title key. The PreferencesDialog used here is the same one the other preference actions
 * use, but it is given its own tooltip and title keys.
 */
package com.callazo.green.builder.userinterface.graphical.actions;

import com.callazo.green.builder.common.LanguageFontPanel;
import com.callazo.green.builder.userinterface.graphical.PreferencesContainer;
import com.callazo.green.builder.userinterface.graphical.PreferencesDialog;
import com.callazo.green.common.foundation.languages.LanguageFontRelations;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.permissions.TemplateMarker;
import com.callazo.green.common.foundation.serialize.DefaultFormatVersion;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

public class ConfigureViewPreferencesAction extends InternationalizedAbstractAction {
	/**
	 * Must be a Frame when the action fires, because actionPerformed casts it.
	 */
	private Component parentWindow;
	private PreferencesContainer preferences;
	private LanguageInfo languageInfo;
	/**
	 * The only source of data for the font panel, together with languageInfo and preferences.
	 */
	private LanguageFontRelations languageFontRelations;
	/**
	 * Stored at construction, but this action's dialog never reads templateMarker or
	 * defaultFormatVersion.
	 */
	private TemplateMarker templateMarker;
	private DefaultFormatVersion defaultFormatVersion;

	public ConfigureViewPreferencesAction(Component parentWindow, LanguageInfo languageInfo, PreferencesContainer preferences, LanguageFontRelations languageFontRelations, TemplateMarker templateMarker, DefaultFormatVersion defaultFormatVersion) {
		// The tooltip key differs from the general preferences actions
		// (configure-preferences-graphic-tooltip), while the icon and mnemonic keys are shared; no
		// accelerator key is given.
		super(languageInfo, "configure-preferences-graphic-menu-item", "configure-preferences.gif",
				"configure-preferences-mnemonic", "configure-preferences-graphic-tooltip", null);
		this.parentWindow = parentWindow;
		this.preferences = preferences;
		this.languageInfo = languageInfo;
		this.languageFontRelations = languageFontRelations;
		this.templateMarker = templateMarker;
		this.defaultFormatVersion = defaultFormatVersion;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// A one-element list, rebuilt on each invocation, so the panel always starts from the
		// current preferences object.
		List<PreferencesDialog.PreferencesDialogInterface> dialogInterfaces = new ArrayList<PreferencesDialog.PreferencesDialogInterface>();
		dialogInterfaces.add(new LanguageFontPanel(languageFontRelations, languageInfo, preferences));
		// The cast throws ClassCastException if parentWindow is not a Frame; the title comes from
		// the configure.preferences.graphic.window-title key.
		new PreferencesDialog((Frame) parentWindow, languageInfo.getText("configure.preferences.graphic.window-title"), dialogInterfaces).setVisible(true);

	}


}
