/*
 * Closes the simulator UI it was built with whenever it fires; its label comes from the
 * exit-simulator key of the given language.
 */
package com.callazo.logicbuilder.userinterface.graphical.simulator.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.userinterface.graphical.simulator.SimulatorUI;

import java.awt.event.ActionEvent;

public class ExitSimulatorAction extends InternationalizedAbstractAction
{
	private SimulatorUI simulatorUI;
	
	public ExitSimulatorAction(SimulatorUI simulatorUI, LanguageInfo languageInfo)
	{
		// Only the name key is given; the icon, mnemonic, tooltip and accelerator arguments are
		// all null.
		super(languageInfo, "exit-simulator", null, null, null, null);
		this.simulatorUI = simulatorUI;
	}
	
	public void actionPerformed(ActionEvent e)
	{
		simulatorUI.close();
	}
}
