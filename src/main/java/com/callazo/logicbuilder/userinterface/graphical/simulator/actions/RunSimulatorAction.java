/*
 * Starts the simulation and then sets the control state for a running simulation: stop is enabled,
 * while step, fast-forward and run itself are disabled. The three companion actions must be given
 * through setActions before the first firing, because enableDisable calls them directly.
 */
package com.callazo.logicbuilder.userinterface.graphical.simulator.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.simulator.SimulationEditor;
import com.callazo.logicbuilder.userinterface.graphical.simulator.SimulationEditorLord;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class RunSimulatorAction extends InternationalizedAbstractAction
{
	private SimulationEditor editor;
	private Action stopAction, stepAction, fastForwardAction;

	public RunSimulatorAction(LanguageInfo languageInfo, SimulationEditorLord editorLord)
	{
		super(languageInfo,
				"run-simulator",
				"run.png",
				null,
				null,
				"run-simulator-accelerator");
		// The editor is looked up once here, so the lord must already hold it when this action is
		// built.
		editor = editorLord.getCurrentSimulationEditor();
	}
	
	public void setActions(Action stopAction, Action stepAction, Action fastForwardAction)
	{
		this.stopAction = stopAction;
		this.stepAction = stepAction;
		this.fastForwardAction = fastForwardAction;
	}
	
	public void actionPerformed(ActionEvent e)
	{
		editor.start();
		enableDisable();
	}
	
	/**
	 * Mirrors StopSimulatorAction's enableDisable, which turns these same states back.
	 */
	private void enableDisable()
	{
		stopAction.setEnabled(true);
		stepAction.setEnabled(false);
		fastForwardAction.setEnabled(false);
		this.setEnabled(false);
	}
}
