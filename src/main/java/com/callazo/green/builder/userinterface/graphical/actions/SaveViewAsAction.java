/*
 * Save-as variant of the save action. It reuses the parent's fields and actuator but installs the
 * save-as resource keys. On each action it passes true for the save-as flag instead of deriving it
 * from the view's last editor. The revision-history preference is still read on every invocation.
 */
package com.callazo.green.builder.userinterface.graphical.actions;

import com.callazo.green.builder.foundation.BuilderUI;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.userinterface.graphical.FileChooserAssistant;
import com.callazo.green.builder.userinterface.graphical.PreferencesContainer;
import com.callazo.green.builder.userinterface.graphical.interaction.SwingSaveViewInteraction;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.permissions.TemplateMarker;

import java.awt.event.ActionEvent;

public class SaveViewAsAction extends SaveViewAction {

	public SaveViewAsAction(ActuatorsDirector actuatorsDirector,
							BuilderUI builder,
							ViewDirector viewDirector,
							FileChooserAssistant fileChooserAssistant,
							LanguageInfo languageInfo,
							TemplateMarker templateMarker, 
							PreferencesContainer preferences) {
		
		// Arguments follow the parent's resource-key constructor order, with templateMarker before
		// languageInfo.
		super(actuatorsDirector, builder, viewDirector, fileChooserAssistant, templateMarker, languageInfo, "save-view-as", "resources/toolbar/empty.gif", "save-view-as-mnemonic", "save-view-as-tooltip", "save-view-as-accelerator", preferences);
	}
	
	public void actionPerformed(ActionEvent e) {
        boolean retainRevHistory = preferences.getPropertyValueBoolean("retain-rev-history-on-save-as");
		// The hard-coded true makes every invocation a save-as, whichever tool last edited the
		// view.
		actuator.activate(new SwingSaveViewInteraction(builder.getParent(), viewDirector, fileChooserAssistant, languageInfo, true, templateMarker, retainRevHistory));
	}

}
