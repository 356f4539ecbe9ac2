/*
 * Regenerates the pages of the equipment node behind the current tree selection. actionPerformed
 * checks the selection and shows progress. A SwingWorker then resolves the target node, converts
 * resources, rebuilds pages from the node's XML and commits the session on a background thread.
 * done() on the event thread reports any message, then refreshes the node and resets the status
 * bar.
 */
package com.callazo.green.config.ui.actions;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.foundation.AbstractEnableDisableLord;
import com.callazo.green.config.controller.SiteBuilderController;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.utility.ConvertResources;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

public class RebuildJspAction extends AbstractAction implements AbstractEnableDisableLord.Enableable
{
	private static final CJTrace trace = new CJTrace(RebuildJspAction.class);
	private SiteBuilderController siteBuilderController;
	private Window parent;

	public RebuildJspAction(Window parent, SiteBuilderController siteBuilderController)
	{
		super("Rebuild Equipment Pages");
		this.parent = parent;
		this.siteBuilderController = siteBuilderController;
	}

	public void actionPerformed(ActionEvent e)
	{
		CoreNode coreNode = siteBuilderController.getTreeViewLord().getActiveView().getSelectedCoreNode();
		if(coreNode == null)
		{
			if(trace.general)
				trace.info("Error getting selected node!");

			return;
		}

		siteBuilderController.getStatusBar().beginWaitCursor();
		siteBuilderController.getStatusBar().setStatusText("Rebuilding Equipment Pages...");

		MySwingWorker worker = new MySwingWorker(coreNode);
		worker.execute();
	}

	private class MySwingWorker extends SwingWorker
	{
		private CoreNode coreNode;
		private String errorMessage;

		private MySwingWorker(CoreNode coreNode)
		{
			this.coreNode = coreNode;
		}

		@Override
		protected Object doInBackground() throws Exception
		{
			// The selected node may resolve to a different target; only a CoreEquipmentNode can be
			// rebuilt, and anything else sets a message and skips both the rebuild and the commit.
			final CoreNode targetNode = CoreNodeUtility.getTargetCoreNode(coreNode);
			if(!(targetNode instanceof CoreEquipmentNode))
			{
				errorMessage = "Cannot rebuild JSPs for this node";
				return null;
			}
			CoreEquipmentNode equipmentNode = (CoreEquipmentNode) targetNode;

			try
			{
				// A conversion failure is only logged, so the page rebuild still runs.
				ConvertResources.convertResourcesInDirectory("resources", true);
			}
			catch(CJException e1)
			{
				CJProduct.logFault("Encountered exception :", e1);
			}

			try
			{
				equipmentNode.rebuildJspFromXml();
			}
			catch(CJException e)
			{
				errorMessage = e.getMessage();
			}

			// Runs whether or not the rebuild threw a CJException, because the catch above only
			// records its message.
			coreNode.getSession().commit();
			return null;
		}

		@Override
		protected void done()
		{
			// Shown before the tree update, so the node refresh and status reset wait until this
			// modal dialog is dismissed.
			if(errorMessage != null)
			{
				JOptionPane.showMessageDialog(parent, "The definition is invalid.  " + errorMessage, "Reload Error", JOptionPane.ERROR_MESSAGE);
			}
			siteBuilderController.getTreeViewLord().updateNode(coreNode);
			siteBuilderController.getStatusBar().endWaitCursor();
			siteBuilderController.getStatusBar().displayIdleStatusText();
		}
	}
}
