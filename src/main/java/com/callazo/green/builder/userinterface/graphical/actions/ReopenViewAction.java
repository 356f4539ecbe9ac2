/*
 * Reopens one file fixed at construction. The constructor binds the file name, parent component,
 * actuator, foundation and language info into a reopen interaction. Each action then hands that
 * interaction and the language info to the open-view actuator. No file chooser and no wait cursor
 * are involved.
 */
package com.callazo.green.builder.userinterface.graphical.actions;

import com.callazo.green.builder.foundation.BuilderUI;
import com.callazo.green.builder.foundation.Foundation;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.actuators.OpenViewActuator;
import com.callazo.green.builder.userinterface.graphical.interaction.ReopenViewSerializeInInteraction;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;

import java.awt.event.ActionEvent;

public class ReopenViewAction extends InternationalizedAbstractAction {

	private LanguageInfo languageInfo;
	private OpenViewActuator actuator;
	private ReopenViewSerializeInInteraction interaction;

	public ReopenViewAction(String fileToReopen,
							ActuatorsDirector actuatorsDirector,
							BuilderUI builder,
							LanguageInfo languageInfo,
                            Foundation foundation) {
		super(languageInfo, "open-view");
		this.languageInfo = languageInfo;
		actuator = (OpenViewActuator) actuatorsDirector.getActuator(OpenViewActuator.class);
		// The file to reopen cannot be changed afterwards; a different file needs a new action
		// instance.
		interaction = new ReopenViewSerializeInInteraction(fileToReopen, builder.getParent(), actuator, foundation, languageInfo);
	}

	public void actionPerformed(ActionEvent e) {
		// The same reopen interaction is handed to the actuator on every invocation.
		actuator.activate(interaction, languageInfo);
	}

}
