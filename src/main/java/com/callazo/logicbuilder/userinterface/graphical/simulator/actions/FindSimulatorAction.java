/*
 * Simulator find-and-replace action that adds no behaviour of its own to FindReplaceAction. Its
 * constructor hands every argument to the parent in the same order, so the parent frame, HTML
 * viewer, services, view info, program UI, editor interaction and language source all work exactly
 * as they do for the ordinary find-and-replace action.
 */
package com.callazo.logicbuilder.userinterface.graphical.simulator.actions;

import com.callazo.green.common.foundation.HTMLViewer;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.ControlProgramUI;
import com.callazo.logicbuilder.userinterface.graphical.actions.FindReplaceAction;

import javax.swing.JFrame;

public class FindSimulatorAction extends FindReplaceAction
{
	public FindSimulatorAction(JFrame parent, HTMLViewer htmlViewer,
			ServiceDirector serviceDirector, ControlProgramViewInfoLord controlProgramViewInfoLord,
			ControlProgramUI controlProgramUI, EditorInteraction interaction,
			InternationalizationLord internationalizationLord)
	{
		super(parent, htmlViewer, serviceDirector, controlProgramViewInfoLord, controlProgramUI, interaction, internationalizationLord);
	}
}
