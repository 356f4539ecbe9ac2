/*
 * Opens the simulator setup dialog for the current simulation editor. The dialog is created on the
 * first firing and reused afterwards. Each time it is shown it receives the language current at
 * that moment, the editor the lord holds at that moment, and the date-time observer given at
 * construction.
 */
package com.callazo.logicbuilder.userinterface.graphical.simulator.actions;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.userinterface.graphical.simulator.DateTimeChangedObserver;
import com.callazo.logicbuilder.userinterface.graphical.simulator.SimulationEditorLord;
import com.callazo.logicbuilder.userinterface.graphical.simulator.SimulatorSetupDialog;

import java.awt.event.ActionEvent;

import javax.swing.JFrame;

public class SetupSimulatorAction extends InternationalizedAbstractAction
{
	private SimulatorSetupDialog dialog;
	private JFrame parent;
	private InternationalizationLord internationalizationLord;
	private SimulationEditorLord simulationEditorLord;
	private DateTimeChangedObserver dateTimeChangedObserver;

	public SetupSimulatorAction(JFrame parent, InternationalizationLord internationalizationLord,
			SimulationEditorLord simulationEditorLord, DateTimeChangedObserver dateTimeChangedObserver)
	{
		// The action's own label uses the language current at construction, while the dialog asks
		// for the language again each time it opens.
		super(internationalizationLord.getCurrentApplicationLanguageInfo(), "setup-simulator", null, null, null, null);
		this.parent = parent;
		this.dateTimeChangedObserver = dateTimeChangedObserver;
		this.internationalizationLord = internationalizationLord;
		this.simulationEditorLord = simulationEditorLord;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		// Built only once; every later firing shows the same dialog instance.
		if(dialog == null)
			dialog = new SimulatorSetupDialog();
		dialog.show(parent, internationalizationLord.getCurrentApplicationLanguageInfo(),
				simulationEditorLord.getCurrentSimulationEditor(), dateTimeChangedObserver);
	}
}
