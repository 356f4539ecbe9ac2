/*
 * Opens a saved view through the open-view actuator. Choosing and reading the file is delegated to
 * an open-view serialize-in interaction built once in the constructor. That interaction is given
 * the parent component, the actuator, the view director, the view librarian, the file chooser, the
 * language info and the foundation. Each action passes that same interaction and the language info
 * to the actuator, with the wait cursor shown around the call.
 */
package com.callazo.green.builder.userinterface.graphical.actions;

import com.callazo.green.builder.foundation.BuilderUI;
import com.callazo.green.builder.foundation.Foundation;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.actuators.OpenViewActuator;
import com.callazo.green.builder.foundation.serialization.SerializationDirector;
import com.callazo.green.builder.foundation.view.ViewLibrarian;
import com.callazo.green.builder.userinterface.graphical.FileChooserAssistant;
import com.callazo.green.builder.userinterface.graphical.interaction.OpenViewSerializeInInteraction;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.WaitCursorAssistant;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;

import java.awt.event.ActionEvent;

public class OpenViewAction extends InternationalizedAbstractAction {
	private final WaitCursorAssistant waitCursor;
	private LanguageInfo languageInfo;
	private OpenViewActuator actuator;
    private SerializationDirector.SerializeInInteraction openViewSerializeInInteraction;

    public OpenViewAction(ActuatorsDirector actuatorsDirector,
						  BuilderUI builder,
						  ViewDirector viewDirector,
						  ViewLibrarian viewLibrarian,
						  FileChooserAssistant fileChooserAssistant,
						  LanguageInfo languageInfo,
                          Foundation foundation,
                          WaitCursorAssistant waitCursor) {
		super(languageInfo, "open-view", "open.gif", "open-view-mnemonic", "open-view-tooltip", "open-view-accelerator");
		this.languageInfo = languageInfo;
		// The actuator must be fetched before the interaction is built, because the interaction
		// receives it as an argument.
		actuator = (OpenViewActuator) actuatorsDirector.getActuator(OpenViewActuator.class);
		openViewSerializeInInteraction = new OpenViewSerializeInInteraction(builder.getParent(), actuator, viewDirector, viewLibrarian, fileChooserAssistant, languageInfo, foundation);
        this.waitCursor = waitCursor;
    }

	public void actionPerformed(ActionEvent e) {
        waitCursor.beginWaitCursor();
		// One interaction object serves every invocation of this action.
		actuator.activate(openViewSerializeInInteraction, languageInfo);
        waitCursor.endWaitCursor();
    }

}
