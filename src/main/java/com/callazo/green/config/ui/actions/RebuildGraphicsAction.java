/*
 * Regenerates graphic resources for the node selected in the active tree view, off the event
 * thread. The action reads the selection, starts a wait cursor and status text, then hands the
 * node to a SwingWorker that converts the resources directory and refreshes displays for that
 * node. When the worker finishes, done() runs on the event thread to update the node in the tree,
 * restore the cursor and idle status, and show any captured error.
 */
package com.callazo.green.config.ui.actions;

import com.callazo.green.common.CJException;
import com.callazo.green.common.foundation.AbstractEnableDisableLord;
import com.callazo.green.config.controller.SiteBuilderController;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.pagebuilders.ActionSetFileManager;
import com.callazo.green.core.utility.ConvertResources;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

public class RebuildGraphicsAction extends AbstractAction implements AbstractEnableDisableLord.Enableable
{
	private SiteBuilderController siteBuilderController;
	private Window parent;

	public RebuildGraphicsAction(Window parent, SiteBuilderController siteBuilderController)
	{
		super("Rebuild Graphic Resources");
		this.parent = parent;
		this.siteBuilderController = siteBuilderController;
	}

	public void actionPerformed(ActionEvent e)
	{
		CoreNode coreNode = siteBuilderController.getTreeViewLord().getActiveView().getSelectedCoreNode();
		rebuildGraphicsInsideThread(coreNode);
	}

	/**
	 * Public so a rebuild can be started for a given node without going through the selection; a
	 * null node does nothing, so no wait cursor is left showing.
	 */
	public void rebuildGraphicsInsideThread(CoreNode node)
	{
		if(node == null)
			return;

		siteBuilderController.getStatusBar().beginWaitCursor();
		siteBuilderController.getStatusBar().setStatusText("Rebuilding Equipment Pages...");

		MyWorker worker = new MyWorker(node);
		worker.execute();
	}

	private class MyWorker extends SwingWorker
	{
		private CoreNode coreNode;
		/**
		 * Set on the worker thread and read in done(), which SwingWorker runs after doInBackground
		 * returns; null means the rebuild succeeded.
		 */
		private String error;

		private MyWorker(CoreNode coreNode)
		{
			this.coreNode = coreNode;
		}

		protected String doInBackground()
				throws Exception
		{
			try
			{
				rebuildGraphics(coreNode);
			}
			catch(CJException exception)
			{
				error = exception.toString();
			}
			return null;
		}

		protected void done()
		{
			siteBuilderController.getTreeViewLord().updateNode(coreNode);
			siteBuilderController.getStatusBar().endWaitCursor();
			siteBuilderController.getStatusBar().displayIdleStatusText();

			reportError(error);
		}

		private void reportError(String error)
		{
			if(error != null)
				JOptionPane.showMessageDialog(parent, error);
		}
	}

	public void rebuildGraphics(CoreNode node) throws CJException
	{
		// Resources are converted before displays are refreshed, so the refresh sees the
		// regenerated files; a CJException from either step skips the rest and propagates to the
		// caller.
		ConvertResources.convertResourcesInDirectory("resources", true);

		ActionSetFileManager.refreshDisplaysForNode(node);
	}
}
