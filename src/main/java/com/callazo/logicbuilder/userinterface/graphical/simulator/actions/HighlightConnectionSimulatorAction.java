/*
 * Adapts the graphical highlight-connection action to the simulator by reading the focused object
 * from the simulator's SelectionLord. Everything else, including how the connection is found and
 * shown, is inherited from HighlightConnectionAction.
 */
package com.callazo.logicbuilder.userinterface.graphical.simulator.actions;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.SelectionLord;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.ControlProgramUI;
import com.callazo.logicbuilder.userinterface.graphical.actions.HighlightConnectionAction;

import javax.swing.JFrame;

public class HighlightConnectionSimulatorAction extends HighlightConnectionAction
{
	private SelectionLord selectionLord;
	
	public HighlightConnectionSimulatorAction(JFrame parent, SelectionLord selectionLord,
			ServiceDirector serviceDirector, ControlProgramViewInfoLord controlProgramViewInfoLord,
			ControlProgramUI controlProgramUI, InternationalizationLord internationalizationLord)
	{
		super(parent, serviceDirector, controlProgramViewInfoLord, controlProgramUI, internationalizationLord);
		this.selectionLord = selectionLord;
	}

	/**
	 * The logicBlock argument is not used; as in the other simulator link actions, the focus comes
	 * from the selection lord.
	 */
	protected Object getFocusedObject(LogicBlock logicBlock)
	{
		return selectionLord.getFocusedObject();
	}
}
