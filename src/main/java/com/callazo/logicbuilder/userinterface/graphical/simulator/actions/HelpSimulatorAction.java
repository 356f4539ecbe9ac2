/*
 * Opens the simulator's help pages by asking the HTML viewer for the page under the simulator
 * prefix, shown relative to the parent frame. The label, icon and mnemonic come from the
 * help-menu-item keys and the help.gif resource.
 */
package com.callazo.logicbuilder.userinterface.graphical.simulator.actions;

import com.callazo.green.common.foundation.HTMLViewer;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;

import java.awt.event.ActionEvent;

import javax.swing.JFrame;

public class HelpSimulatorAction extends InternationalizedAbstractAction
{
	private JFrame parent;
	private HTMLViewer htmlViewer;

	public HelpSimulatorAction(JFrame parent, HTMLViewer htmlViewer, LanguageInfo languageInfo)
	{
		super(languageInfo, "help-menu-item", "resources/toolbar/help.gif", "help-mnemonic", null, null);
		this.parent = parent;
		this.htmlViewer = htmlViewer;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		htmlViewer.displayPageUnderPrefixAddress("simulator", parent);
	}
}
