/*
 * Steps into the multiblock selected in the simulation: with a current logic block open, it asks
 * the simulation editor for its selected microblock and, only when that object's exact class is
 * MultiblockInstance, tells the view to step into it as a Multiblock.
 */
package com.callazo.logicbuilder.userinterface.graphical.simulator.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.microblock.MultiblockInstance;
import com.callazo.logicbuilder.foundation.simulator.SimulationEditor;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;

import java.awt.event.ActionEvent;

public class StepIntoMultiblockAction extends InternationalizedAbstractAction
{
	private SimulationEditor simulationEditor;
	private ControlProgramViewInfoLord controlProgramViewInfoLord;
	
	public StepIntoMultiblockAction(LanguageInfo languageInfo, SimulationEditor simulationEditor,
			ControlProgramViewInfoLord controlProgramViewInfoLord)
	{
		super(languageInfo,
				"step-inside-multiblock",
				"step-inside-multiblock.png",
				null,
				null,
				null);
		this.simulationEditor = simulationEditor;
		this.controlProgramViewInfoLord = controlProgramViewInfoLord;
	}
	
	public void actionPerformed(ActionEvent e)
	{
		LogicBlock program = controlProgramViewInfoLord.getCurrentLogicBlock();
		// Nothing happens when no logic block is current.
		if(program == null) return;
		Microblock microblock = simulationEditor.getSelectedMicroblock();
		// An exact class match, so any other microblock, including a subclass of
		// MultiblockInstance, is ignored; the cast only succeeds because MultiblockInstance is a
		// Multiblock.
		if(microblock.getClass() == MultiblockInstance.class)
			controlProgramViewInfoLord.stepIntoMultiblock((Multiblock) microblock);
	}
}
