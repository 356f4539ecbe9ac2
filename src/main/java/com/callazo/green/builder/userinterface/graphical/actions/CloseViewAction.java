/*
 * Swing action that closes the active view through the CloseViewActuator. On each trigger it
 * builds a close interaction and a save interaction, both parented on the builder's window, and
 * hands them to the actuator. The save interaction carries the file chooser, the template marker
 * and the current retain-revision-history preference.
 */
package com.callazo.green.builder.userinterface.graphical.actions;

import com.callazo.green.builder.foundation.BuilderUI;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.actuators.CloseViewActuator;
import com.callazo.green.builder.userinterface.graphical.FileChooserAssistant;
import com.callazo.green.builder.userinterface.graphical.PreferencesContainer;
import com.callazo.green.builder.userinterface.graphical.interaction.SwingCloseViewInteraction;
import com.callazo.green.builder.userinterface.graphical.interaction.SwingSaveViewInteraction;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.permissions.TemplateMarker;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;

import java.awt.event.ActionEvent;

public class CloseViewAction extends InternationalizedAbstractAction {
	/**
	 * Supplies the parent window for both interaction dialogs.
	 */
	private BuilderUI builder;
	private LanguageInfo languageInfo;
	private TemplateMarker templateMarker;
	private ViewDirector viewDirector;
	private FileChooserAssistant fileChooserAssistant;
	/**
	 * Looked up once in the constructor and used for every close.
	 */
	private CloseViewActuator actuator;
	private ActuatorsDirector actuatorsDirector;
	/**
	 * Read on each invocation, not cached, so a change to the preference applies to the next close
	 * without rebuilding the action.
	 */
	private final PreferencesContainer preferences;

	public CloseViewAction(final BuilderUI builder, final ActuatorsDirector actuatorsDirector, final ViewDirector viewDirector, FileChooserAssistant fileChooserAssistant, LanguageInfo languageInfo, TemplateMarker templateMarker, PreferencesContainer preferences) {
		super(languageInfo, "close-view", "resources/toolbar/empty.gif",
				"close-view-mnemonic", "close-view-tooltip", null);
		this.fileChooserAssistant = fileChooserAssistant;
		this.builder = builder;
		this.viewDirector = viewDirector;
		this.languageInfo = languageInfo;
		this.templateMarker = templateMarker;
		this.preferences = preferences;
		// The cast throws ClassCastException at construction if the director returns anything
		// other than a CloseViewActuator.
		actuator = (CloseViewActuator) actuatorsDirector.getActuator(CloseViewActuator.class);
		this.actuatorsDirector = actuatorsDirector;
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		// The preference is read at click time so the save interaction reflects the current
		// setting.
		boolean retainRevHistory = preferences.getPropertyValueBoolean("retain-rev-history-on-save-as");

		// Fresh interaction objects are built per call, so no dialog state carries over between
		// closes; the literal false arguments are passed as they stand to the save interaction and
		// to activate.
		actuator.activate(new SwingCloseViewInteraction(builder.getParent(), languageInfo),
				new SwingSaveViewInteraction(builder.getParent(), viewDirector, fileChooserAssistant, languageInfo, false, templateMarker, retainRevHistory),
				false);
	}
}
