/*
 * Runs the same reload as ReloadDefinitionAction and only replaces the NAME value set by the
 * superclass constructor, so menus and buttons show a different label.
 */
package com.callazo.green.config.ui.actions;

import com.callazo.green.common.foundation.AbstractEnableDisableLord;
import com.callazo.green.config.controller.SiteBuilderController;

import java.awt.Window;

import javax.swing.Action;

public class ReloadDriverDefinitionAction extends ReloadDefinitionAction implements AbstractEnableDisableLord.Enableable
{
	public ReloadDriverDefinitionAction(Window parent, SiteBuilderController siteBuilderController)
	{
		super(parent, siteBuilderController);
		putValue(Action.NAME, "Reload Driver");
	}
}
