/*
 * Reuses the graphical find-label-usages action in the simulator, changing only where the focused
 * object comes from and how results are highlighted. The focus is read from the simulator's
 * SelectionLord instead of from the logic block passed in, and picking a result is routed through
 * a SimulatorSelectionHighlighter built from that same selection lord and editor interaction.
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
import com.callazo.logicbuilder.userinterface.graphical.actions.FindLabelUsagesAction;
import com.callazo.logicbuilder.userinterface.graphical.simulator.SimulatorSelectionHighlighter;

import javax.swing.JFrame;

public class FindLabelUsagesSimulatorAction extends FindLabelUsagesAction
{
	private SelectionLord selectionLord;
	private EditorInteraction editorInteraction;

	public FindLabelUsagesSimulatorAction(JFrame parent, SelectionLord selectionLord,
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
		// The logicBlock argument is not used; the focus is whatever the simulator's selection
		// lord currently holds.
		return selectionLord.getFocusedObject();
	}

	@Override
	protected LinkResultsDialog.SelectionHighlighter getSelectionHighlighter()
	{
		// selectionService is inherited from the parent action, and a new highlighter is built on
		// every call.
		return new SimulatorSelectionHighlighter(selectionLord, selectionService, editorInteraction, this);
	}
}
