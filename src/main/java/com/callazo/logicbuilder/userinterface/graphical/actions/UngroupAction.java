/*
 * Ungroups the selection in the logic block currently being viewed. The action only gathers
 * context: the logic block's logic list and selection lord, the program's undo lord and the editor
 * interaction are handed to GroupingService, which performs the ungroup. The grouping service is
 * supplied by the caller and is not looked up through a service director.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.group.GroupingService;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;

import java.awt.event.ActionEvent;

public class UngroupAction extends InternationalizedAbstractAction
{
	private final ControlProgramViewInfoLord controlProgramViewInfoLord;
	private final EditorInteraction interaction;
	/**
	 * Given at construction and never replaced, so every ungroup goes through this one instance.
	 */
	private final GroupingService groupingService;

	public UngroupAction(final LanguageInfo languageInfo,
	                     final ControlProgramViewInfoLord controlProgramViewInfoLord,
	                     final EditorInteraction interaction,
	                     GroupingService groupingService)
	  {
		// Text comes from the resource key "ungroup".
		super(languageInfo, "ungroup");
		this.controlProgramViewInfoLord = controlProgramViewInfoLord;
		this.interaction = interaction;
		this.groupingService = groupingService;
	}

	/**
	 * Returns without effect unless both a current control program and a current logic block
	 * exist. The program's undo lord is passed along with the selection lord, so any undo record
	 * for the ungroup is created by the service.
	 */
	public void actionPerformed(ActionEvent e)
	{
		ControlProgram controlProgram = controlProgramViewInfoLord.getCurrentControlProgram();
		if (controlProgram == null)
		{
			return;
		}
		LogicBlock logicBlock = controlProgramViewInfoLord.getCurrentLogicBlock();
		if (logicBlock == null)
		{
			return;
		}
		groupingService.ungroup(
			logicBlock.getLogicList(),
			logicBlock.getSelectionLord(),
			controlProgram.getUndoLord(),
			interaction, controlProgram);
	}

}
