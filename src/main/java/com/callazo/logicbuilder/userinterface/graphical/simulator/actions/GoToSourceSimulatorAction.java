/*
 * Reuses the graphical go-to-source action in the simulator by overriding two hooks. The object to
 * start from comes from the simulator's SelectionLord rather than the logic block argument, and
 * the highlighter used when a result is chosen is a SimulatorSelectionHighlighter sharing that
 * selection lord, the inherited selection service and the editor interaction given at
 * construction.
 */
package com.callazo.logicbuilder.userinterface.graphical.simulator.actions;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.SelectionLord;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.userinterface.common.swing.LinkResultsDialog;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.ControlProgramUI;
import com.callazo.logicbuilder.userinterface.graphical.actions.GoToSourceAction;
import com.callazo.logicbuilder.userinterface.graphical.simulator.SimulatorSelectionHighlighter;

import javax.swing.JFrame;

public class GoToSourceSimulatorAction extends GoToSourceAction
{
	private SelectionLord selectionLord;
	private EditorInteraction editorInteraction;

	public GoToSourceSimulatorAction(JFrame parent, SelectionLord selectionLord,
			ServiceDirector serviceDirector, ControlProgramViewInfoLord controlProgramViewInfoLord,
			ControlProgramUI controlProgramUI, InternationalizationLord internationalizationLord,
			EditorInteraction editorInteraction)
	{
		super(parent, serviceDirector, controlProgramViewInfoLord, controlProgramUI, internationalizationLord);
		this.selectionLord = selectionLord;
		this.editorInteraction = editorInteraction;
	}

	@Override
	protected Object getFocusedObject(LogicBlock logicBlock)
	{
		// Ignores logicBlock, so the source lookup always starts from the simulator's current
		// focus.
		return selectionLord.getFocusedObject();
	}

	@Override
	protected LinkResultsDialog.SelectionHighlighter getSelectionHighlighter()
	{
		// A fresh highlighter is created per call, passing this action so the highlighter can
		// refer back to it.
		return new SimulatorSelectionHighlighter(selectionLord, selectionService, editorInteraction, this);
	}
}
