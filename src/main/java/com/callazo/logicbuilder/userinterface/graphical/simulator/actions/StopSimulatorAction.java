/*
 * Stops the simulation and restores the idle control state: run, step and fast-forward are enabled
 * again and stop itself is disabled, the reverse of RunSimulatorAction. The companion actions must
 * be given through setActions before the first firing, since enableDisable calls them directly.
 */
package com.callazo.logicbuilder.userinterface.graphical.simulator.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.simulator.SimulationEditor;
import com.callazo.logicbuilder.userinterface.graphical.simulator.SimulationEditorLord;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class StopSimulatorAction extends InternationalizedAbstractAction
{
	private SimulationEditor editor;
	private Action runAction;
	private Action stepAction;
	private Action fastForwardAction;

	public StopSimulatorAction(LanguageInfo languageInfo, SimulationEditorLord editorLord)
	{
		super(languageInfo,
				"stop-simulator",
				"stop.png",
				null,
				null,
				"stop-simulator-accelerator");
		editor = editorLord.getCurrentSimulationEditor();
		// Starts disabled and stays so until the run action enables it.
		setEnabled(false);
	}
	
	public void setActions(Action runAction, Action stepAction, Action fastForwardAction)
	{
		this.runAction = runAction;
		this.stepAction = stepAction;
		this.fastForwardAction = fastForwardAction;
	}
	
	public void actionPerformed(ActionEvent e)
	{
		editor.stop();
		enableDisable();
	}
	
	private void enableDisable()
	{
		runAction.setEnabled(true);
		stepAction.setEnabled(true);
		fastForwardAction.setEnabled(true);
		this.setEnabled(false);
	}
}
