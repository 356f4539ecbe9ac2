/*
 * Reloads control-program definitions for the nodes selected in the active tree view.
 * actionPerformed converts resources, captures the selection and starts a SwingWorker, whose
 * background thread calls ReloadDefinitionService with the database session and a callback. The
 * callback relays status text. When the service asks, it also shows a merge dialog on the event
 * thread while the worker waits for the chosen rules. done() restores the status bar, looks up the
 * affected nodes in the session to refresh them in the tree, and lists any failures in a dialog.
 */
package com.callazo.green.config.ui.actions;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.foundation.AbstractEnableDisableLord;
import com.callazo.green.config.controller.SiteBuilderController;
import com.callazo.green.config.foundation.services.ReloadDefinitionService;
import com.callazo.green.config.ui.ConfigDefinitionMergePanel;
import com.callazo.green.core.data.AttributeMergeRule;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.utility.ConvertResources;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

public class ReloadDefinitionAction extends AbstractAction implements AbstractEnableDisableLord.Enableable
{
	private static final CJTrace trace = new CJTrace(ReloadDefinitionAction.class);

	private SiteBuilderController siteBuilderController;
	private Window parent;

	public ReloadDefinitionAction(Window parent, SiteBuilderController siteBuilderController)
	{
		super("Reload Control Program");
		this.parent = parent;
		this.siteBuilderController = siteBuilderController;
	}

	public void actionPerformed(ActionEvent e)
	{
		try
		{
			// Runs on the event thread before the selection is read; a failure is only logged, and
			// the reload still proceeds.
			ConvertResources.convertResourcesInDirectory("resources", true);
		}
		catch(CJException e1)
		{
			CJProduct.logFault("Encountered exception :", e1);
		}

		// Read here on the event thread, so the worker uses the selection as it was when the
		// action fired.
		List<CoreNode> selectedCoreNodes = siteBuilderController.getTreeViewLord().getActiveView().getSelectedCoreNodes();

		siteBuilderController.getStatusBar().beginWaitCursor();

		MySwingWorker worker = new MySwingWorker(selectedCoreNodes);
		worker.execute();
	}

	private class MySwingWorker extends SwingWorker<ReloadDefinitionService.Result, Void>
	{
		private List<CoreNode> selectedCoreNodes;

		private MySwingWorker(List<CoreNode> selectedCoreNodes)
		{
			this.selectedCoreNodes = selectedCoreNodes;
		}

		@Override
		protected ReloadDefinitionService.Result doInBackground() throws Exception
		{
			// Any exception thrown by the service, including the RuntimeException from the prompt,
			// ends the worker and reaches done() through get().
			ReloadDefinitionService.Result result = ReloadDefinitionService.reloadEquipmentDefinitions(selectedCoreNodes,
			                                                                                           siteBuilderController.getFoundation().getDatabaseLord().getSession(),
			                                                                                           new ReloadDefinitionService.ReloadDefinitionStatus()
			                                                                                           {
				                                                                                           @Override
				                                                                                           public void reloadingDefinition(String status)
				                                                                                           {
					                                                                                           // Called from the worker thread while the service
					                                                                                           // runs, once for each status update it sends.
					                                                                                           siteBuilderController.getStatusBar().setStatusText(status);
				                                                                                           }

				                                                                                           @Override
				                                                                                           public AttributeMergeRule promptForAttributeMergeRules(CoreNode targetCoreNode)
				                                                                                           {
					                                                                                           // The panel and its modal dialog are made and shown on the event thread; this worker
					                                                                                           // thread waits for the answer.
					                                                                                           FutureTask<AttributeMergeRule> prompt = new FutureTask<AttributeMergeRule>(() -> {
						                                                                                           ConfigDefinitionMergePanel panel = new ConfigDefinitionMergePanel();
						                                                                                           Object[] buttons = new Object[]{"OK", "Cancel"};
						                                                                                           // Passing a buttons array makes the dialog return
						                                                                                           // the chosen index, so OK is 0, equal to
						                                                                                           // JOptionPane.OK_OPTION; Cancel (1) or closing the
						                                                                                           // dialog (-1, CLOSED_OPTION) both yield a null rule.
						                                                                                           int result = JOptionPane.showOptionDialog(parent, panel, "Control Program Merge", JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, buttons, "OK");
						                                                                                           if(result != JOptionPane.OK_OPTION)
							                                                                                           return null;
						                                                                                           return panel.getRules();
					                                                                                           });
					                                                                                           // invokeLater queues the task and returns at once;
					                                                                                           // prompt.get() then blocks this worker thread until
					                                                                                           // the event thread has run the task and stored its
					                                                                                           // result.
					                                                                                           SwingUtilities.invokeLater(prompt);
					                                                                                           try
					                                                                                           {
						                                                                                           return prompt.get();
					                                                                                           }
					                                                                                           catch(InterruptedException | ExecutionException e)
					                                                                                           {
						                                                                                           // Wraps an interruption, or a failure inside the
						                                                                                           // dialog code, so it can leave a method that
						                                                                                           // declares no checked exceptions.
						                                                                                           throw new RuntimeException(e);
					                                                                                           }
				                                                                                           }
			                                                                                           });

			return result;
		}

		@Override
		protected void done()
		{
			siteBuilderController.getStatusBar().endWaitCursor();
			siteBuilderController.getStatusBar().displayIdleStatusText();

			ReloadDefinitionService.Result result = null;
			try
			{
				// get() rethrows a failure from doInBackground as an ExecutionException, which
				// lands here and is reported only as a generic message.
				result = get();
			}
			catch(Exception e)
			{
				e.printStackTrace();
				JOptionPane.showMessageDialog(parent, "Internal Error");
				return;
			}

			// Affected nodes are looked up in the database lord's current session before the tree
			// view updates them.
			List<CoreNode> affectedNodesInSession = result.affectedNodes.getAffectedNodesInSession(siteBuilderController.getFoundation().getDatabaseLord().getSession());

			siteBuilderController.getTreeViewLord().updateNodes(affectedNodesInSession);
			if(!result.reloadFailures.isEmpty())
			{
				// Shown only when at least one reload failed; a clean reload ends with just the
				// tree refresh.
				reportFailures(parent, result.reloadFailures);
			}
		}
	}

	/**
	 * Public and static so failures can be reported without an action instance; each list row is
	 * drawn from the failure's toString by JList's default renderer.
	 */
	public static void reportFailures(Window parent, List<ReloadDefinitionService.ReloadFailure> reloadFailures)
	{
		JPanel panel = new JPanel(new BorderLayout());
		// The JList constructor takes a Vector or an array, so the List is copied into a Vector.
		JList list = new JList(new Vector<ReloadDefinitionService.ReloadFailure>(reloadFailures));
		JLabel errorMessageLabel = new JLabel("The following problems occured:");
		panel.add(new JScrollPane(list), BorderLayout.CENTER);
		panel.add(errorMessageLabel, BorderLayout.NORTH);
		// A fixed size keeps a long failure list scrolling inside the dialog instead of enlarging
		// it.
		panel.setPreferredSize(new Dimension(500, 300));
		JOptionPane.showMessageDialog(parent, panel);
	}
}
