/*
 * Advances the simulation by one step each time it fires.
 */
package com.callazo.logicbuilder.userinterface.graphical.simulator.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.simulator.SimulationEditor;
import com.callazo.logicbuilder.userinterface.graphical.simulator.SimulationEditorLord;

import java.awt.event.ActionEvent;

public class StepSimulatorAction extends InternationalizedAbstractAction
{
	private SimulationEditor editor;

	public StepSimulatorAction(LanguageInfo languageInfo, SimulationEditorLord editorLord)
	{
		super(languageInfo,
				"step-simulator",
				"step.png",
				null,
				null,
				"step-simulator-accelerator");
		// Captured once at construction, so the lord must hold the editor by then and a later
		// change in the lord is not seen here.
		editor = editorLord.getCurrentSimulationEditor();
	}
	
	public void actionPerformed(ActionEvent e)
	{
		editor.step();
	}
}
