/*
 * Swing action that opens the preferences dialog under the configure-preferences text key. On each
 * trigger it assembles the general preferences panel, plus the default-permissions panel when the
 * product supports editing permissions. It then shows them in a new PreferencesDialog titled from
 * the shared preferences window-title key. Its dialog contents match those of
 * ConfigureApplicationPreferencesAction; only the action's own text key differs.
 */
package com.callazo.green.builder.userinterface.graphical.actions;

import com.callazo.green.builder.userinterface.graphical.ConfigureDefaultPermissionsPanel;
import com.callazo.green.builder.userinterface.graphical.GeneralPreferencesPanel;
import com.callazo.green.builder.userinterface.graphical.PreferencesContainer;
import com.callazo.green.builder.userinterface.graphical.PreferencesDialog;
import com.callazo.green.common.CJProduct;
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

public class ConfigurePreferencesAction extends InternationalizedAbstractAction {
	/**
	 * Cast to Frame in actionPerformed, so it must be a Frame whenever the action can fire.
	 */
	private Component parentWindow;
	private PreferencesContainer preferences;
	private LanguageInfo languageInfo;
	/**
	 * Stored at construction, but the panels built here take only preferences, languageInfo,
	 * templateMarker and defaultFormatVersion.
	 */
	private LanguageFontRelations languageFontRelations;
	private TemplateMarker templateMarker;
	private DefaultFormatVersion defaultFormatVersion;

	public ConfigurePreferencesAction(Component parentWindow, LanguageInfo languageInfo, PreferencesContainer preferences, LanguageFontRelations languageFontRelations, TemplateMarker templateMarker, DefaultFormatVersion defaultFormatVersion) {
		// No accelerator key is passed, so this action gets no keyboard shortcut from its
		// superclass.
		super(languageInfo, "configure-preferences", "configure-preferences.gif",
				"configure-preferences-mnemonic", "configure-preferences-tooltip", null);
		this.parentWindow = parentWindow;
		this.preferences = preferences;
		this.languageInfo = languageInfo;
		this.languageFontRelations = languageFontRelations;
		this.templateMarker = templateMarker;
		this.defaultFormatVersion = defaultFormatVersion;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// A new list and new panels are made per call; panel order is general first, then
		// permissions.
		List<PreferencesDialog.PreferencesDialogInterface> dialogInterfaces = new ArrayList<PreferencesDialog.PreferencesDialogInterface>();
		dialogInterfaces.add(new GeneralPreferencesPanel(preferences, languageInfo));
		// When this check is false, the permissions panel is left out, and templateMarker and
		// defaultFormatVersion go unused for that opening.
		if (CJProduct.doesSupportEditingPermissions()) {
			dialogInterfaces.add(new ConfigureDefaultPermissionsPanel(templateMarker, languageInfo, defaultFormatVersion));
		}
		// The cast throws ClassCastException for a non-Frame parent; the title text is resolved
		// through languageInfo each time the dialog opens.
		new PreferencesDialog((Frame) parentWindow, languageInfo.getText("configure.preferences.window-title"), dialogInterfaces).setVisible(true);

	}


}
