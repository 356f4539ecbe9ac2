/*
 * Answers the permissions dialog's help request by opening one fixed help link in a new HTML
 * viewer, placed relative to the parent component it is given.
 */
package com.callazo.green.builder.userinterface.graphical.interaction;

import com.callazo.green.builder.userinterface.graphical.HelpLinks;
import com.callazo.green.common.foundation.HTMLViewer;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.permissions.PermissionsDialog;

import java.awt.Component;

public class SwingPermissionsHelpInteraction implements PermissionsDialog.HelpInteraction
{
	public void showHelp(final Component parent, LanguageInfo lookup)
	{
		HTMLViewer htmlViewer = new HTMLViewer(null);
		htmlViewer.displayHelpFileAtAddress(HelpLinks.HELP_LINK_17.toString(), parent);
	}
}
