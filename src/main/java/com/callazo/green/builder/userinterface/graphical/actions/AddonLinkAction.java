/*
 * Shows an add-on link window that is built once, in the constructor, and reused for every
 * invocation. The window is refreshed before each show, and it is shown relative to the
 * application window given to the constructor.
 */
package com.callazo.green.builder.userinterface.graphical.actions;

import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.userinterface.graphical.AddOnLinkWindow;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;

import java.awt.Component;
import java.awt.event.ActionEvent;

/**
 * Action to activate the AddOnLinkWindow
 */
public class AddonLinkAction extends InternationalizedAbstractAction
{
	private Component applicationWindow;
	private AddOnLinkWindow editWindow = null;

	public AddonLinkAction(Component applicationWindow, ActuatorsDirector actuatorsDirector, ViewDirector viewDirector, LanguageInfo languageInfo)
	{
		super(languageInfo, "add-on-link", "link.gif", null, "add-on-link-tooltip", null);
		this.applicationWindow = applicationWindow;
		editWindow = new AddOnLinkWindow(viewDirector, actuatorsDirector, languageInfo);
	}

	public void actionPerformed(ActionEvent e) {
	    // The refresh comes before show, so each time the window opens it has been refreshed
	    // rather than showing what was loaded the last time.
	    editWindow.refresh();
	    editWindow.show(applicationWindow);
	}
}
