/*
 * Rebuilds the trees in the tree view from the database session held by the foundation. This
 * happens synchronously on the calling thread, with a wait cursor shown while the trees are
 * repopulated.
 */
package com.callazo.green.config.ui.actions;

import com.callazo.green.common.foundation.AbstractEnableDisableLord;
import com.callazo.green.config.controller.SiteBuilderController;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class RefreshViewAction extends AbstractAction implements AbstractEnableDisableLord.Enableable
{
	private SiteBuilderController siteBuilderController;

	public RefreshViewAction(SiteBuilderController siteBuilderController)
	{
		super("Refresh");
		this.siteBuilderController = siteBuilderController;
	}

	public void actionPerformed(ActionEvent e)
	{
		siteBuilderController.getStatusBar().beginWaitCursor();
		siteBuilderController.getTreeViewLord().populateTrees(siteBuilderController.getFoundation().getDatabaseLord().getSession());
		siteBuilderController.getStatusBar().endWaitCursor();
	}
}
