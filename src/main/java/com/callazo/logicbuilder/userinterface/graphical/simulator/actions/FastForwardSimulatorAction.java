/*
 * Steps the simulation once per action, and its button keeps stepping for as long as it is held
 * down. The button's change listener starts a loop when the model reports pressed; each pass
 * performs one step and then queues itself with invokeLater, so Swing handles other events,
 * including the release, between steps. The loop stops at the first pass that finds the button no
 * longer pressed.
 */
package com.callazo.logicbuilder.userinterface.graphical.simulator.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.green.common.ui.languages.swing.InternationalizedBuilderButton;
import com.callazo.logicbuilder.foundation.simulator.SimulationEditor;
import com.callazo.logicbuilder.userinterface.graphical.simulator.SimulationEditorLord;

import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class FastForwardSimulatorAction extends InternationalizedAbstractAction
{
	private SimulationEditorLord simulationEditorLord;

	public FastForwardSimulatorAction(LanguageInfo languageInfo, SimulationEditorLord simulationEditorLord)
	{
		super(languageInfo, "fast-forward-simulator", "fast-forward.png", null, "fast-forward-simulator-tooltip", null);
		this.simulationEditorLord = simulationEditorLord;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		// The editor is fetched on every firing rather than stored, so an editor set on the lord
		// later is still used.
		SimulationEditor simulationEditor = simulationEditorLord.getCurrentSimulationEditor();
		simulationEditor.step();
	}
	
	public static class FastForwardButton extends InternationalizedBuilderButton implements Runnable
	{
		private FastForwardSimulatorAction fastForwardSimulatorAction;

		public FastForwardButton(FastForwardSimulatorAction fastForwardSimulatorAction, LanguageInfo languageInfo)
		{
			super(fastForwardSimulatorAction, languageInfo, 2);
			this.fastForwardSimulatorAction = fastForwardSimulatorAction;

			addChangeListener(new ChangeListener()
			{
				public void stateChanged(ChangeEvent e)
				{
					if(getModel().isPressed()) doClickRepeatedly();
				}
			});
		}
		
		private void doClickRepeatedly()
		{
			if(getModel().isPressed())
			{
				// Passes a null event, which actionPerformed does not read.
				fastForwardSimulatorAction.actionPerformed(null);
				// Re-queuing instead of looping here keeps the event thread free, so the release
				// can be seen.
				SwingUtilities.invokeLater(this);
			}
		}
		
		public void run()
		{
			doClickRepeatedly();
		}
	}
}
