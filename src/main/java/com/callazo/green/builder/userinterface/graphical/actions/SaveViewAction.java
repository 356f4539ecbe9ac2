/*
 * Saves the active view through the save-view actuator. It is also the base for save-as, which
 * reuses its protected fields through the constructor that takes resource keys. Each action builds
 * a new Swing save interaction with the parent component, view director, file chooser, language
 * info, template marker, a save-as flag and the revision-history preference. The actuator then
 * runs the save through that interaction. The save-as flag is turned on when the view was last
 * edited by the equipment builder, so saving such a view behaves like save-as.
 */
package com.callazo.green.builder.userinterface.graphical.actions;

import com.callazo.green.builder.foundation.BuilderUI;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.actuators.SaveViewActuator;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.FileChooserAssistant;
import com.callazo.green.builder.userinterface.graphical.PreferencesContainer;
import com.callazo.green.builder.userinterface.graphical.interaction.SwingSaveViewInteraction;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.permissions.TemplateMarker;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;

import java.awt.event.ActionEvent;

public class SaveViewAction extends InternationalizedAbstractAction {
	protected BuilderUI builder;
	protected TemplateMarker templateMarker;
	protected LanguageInfo languageInfo;
	protected FileChooserAssistant fileChooserAssistant;
	protected ViewDirector viewDirector;

	protected SaveViewActuator actuator;
	protected ActuatorsDirector actuatorsDirector;
    protected PreferencesContainer preferences;

    public SaveViewAction(ActuatorsDirector actuatorsDirector,
                          BuilderUI builder,
                          ViewDirector viewDirector,
                          FileChooserAssistant fileChooserAssistant,
                          LanguageInfo languageInfo,
                          TemplateMarker templateMarker,
                          PreferencesContainer preferences) {
        // The public constructor only supplies the save-view resource keys. templateMarker and
        // languageInfo swap places between the two constructors' parameter lists, so check the
        // order when calling.
        this(actuatorsDirector, builder, viewDirector, fileChooserAssistant, templateMarker, languageInfo, "save-view", "save.gif", "save-view-mnemonic", "save-view-tooltip", "save-view-accelerator", preferences);
	}

    public SaveViewAction(ActuatorsDirector actuatorsDirector,
                          BuilderUI builder,
                          ViewDirector viewDirector,
                          FileChooserAssistant fileChooserAssistant,
                          TemplateMarker templateMarker,
                          LanguageInfo languageInfo,
                          String actionResourceKey,
                          String imageResourceKey,
                          String mnemonicResourceKey,
                          String tooltipResourceKey,
                          String acceleratorResourceKey,
                          PreferencesContainer preferences) {
		super(languageInfo, actionResourceKey, imageResourceKey,
				mnemonicResourceKey, tooltipResourceKey, acceleratorResourceKey);

		this.builder = builder;
		this.fileChooserAssistant = fileChooserAssistant;
		this.templateMarker = templateMarker;
		this.languageInfo = languageInfo;
        this.viewDirector = viewDirector;
        this.preferences = preferences;

        actuator = (SaveViewActuator) actuatorsDirector.getActuator(SaveViewActuator.class);
		// actuatorsDirector is kept in a protected field, which lets subclasses reach other
		// actuators.
		this.actuatorsDirector = actuatorsDirector;
	}

    public void actionPerformed(ActionEvent e) {

        // An active view is required here, since getLastEditedBy is called on it without a null
        // check.
        final View current = viewDirector.getActiveView();

        // Example: a view whose last editor is "EquipmentBuilder" gives saveAs true, while null or
        // any other value gives false, because equals is called on the literal.
        boolean saveAs = "EquipmentBuilder".equals(current.getLastEditedBy());
        // The preference is read on every save, so a change takes effect on the next save without
        // rebuilding the action.
        boolean retainRevHistory = preferences.getPropertyValueBoolean("retain-rev-history-on-save-as");
        // A new interaction is created for each save, so it carries the flags computed just above.
        actuator.activate(
                new SwingSaveViewInteraction(builder.getParent(), viewDirector, fileChooserAssistant, languageInfo, saveAs, templateMarker, retainRevHistory));
    }
}
