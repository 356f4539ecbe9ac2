/*
 * Starts node replication from a menu click and connects the replication task to its Swing user
 * interface. actionPerformed builds a ReplicationDialog and a progress dialog owned by it, then
 * passes a SwingReplicationInteraction to ReplicateTask.beginReplication. If an editor comes back,
 * correlateUIEditors calls one promptForReplicationInformation overload, and that overload wraps
 * the editor in its matching Swing editor. The dialog then shows that Swing editor. During
 * replication the interaction sends progress changes to the event thread with invokeLater. At
 * completion it refreshes the tree views with the affected nodes, mapped into the main database
 * session.
 */
package com.callazo.green.config.ui.actions;

import com.callazo.green.common.MultilineLabel;
import com.callazo.green.common.foundation.AbstractEnableDisableLord;
import com.callazo.green.common.ui.ProgressDialog2;
import com.callazo.green.config.controller.SiteBuilderController;
import com.callazo.green.config.controller.tasks.ReplicateTask;
import com.callazo.green.config.foundation.properties.AffectedNodes;
import com.callazo.green.config.foundation.services.replication.BasicReplicationEditor;
import com.callazo.green.config.foundation.services.replication.ReplicateNodeService;
import com.callazo.green.config.foundation.services.replication.editors.DeviceOnIPNetworkReplicationPropertyEditor;
import com.callazo.green.config.foundation.services.replication.editors.DeviceOnNonIPNetworkReplicationPropertyEditor;
import com.callazo.green.config.foundation.services.replication.editors.DeviceOnVMacNetworkReplicationPropertyEditor;
import com.callazo.green.config.foundation.services.replication.editors.DeviceUsingDynamicAddressReplicationPropertyEditor;
import com.callazo.green.config.foundation.services.replication.editors.EquipmentReplicationPropertyEditor;
import com.callazo.green.config.foundation.services.replication.editors.PlainNodeReplicationPropertyEditor;
import com.callazo.green.config.ui.replication.ReplicationDialog;
import com.callazo.green.config.ui.replication.ReplicationSwingPropertyEditor;
import com.callazo.green.config.ui.replication.editors.DeviceOnIPNetworkReplicationSwingPropertyEditor;
import com.callazo.green.config.ui.replication.editors.DeviceOnNonIPNetworkReplicationSwingPropertyEditor;
import com.callazo.green.config.ui.replication.editors.DeviceOnVMacNetworkReplicationSwingPropertyEditor;
import com.callazo.green.config.ui.replication.editors.DeviceUsingDynamicAddressReplicationSwingPropertyEditor;
import com.callazo.green.config.ui.replication.editors.EquipmentReplicationSwingPropertyEditor;
import com.callazo.green.config.ui.replication.editors.PlainNodeReplicationSwingPropertyEditor;
import com.callazo.green.core.data.CoreNode;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class ReplicateNodesAction extends AbstractAction
	implements AbstractEnableDisableLord.Enableable
{
    private SiteBuilderController siteBuilderController;
	private Window parent;

    public ReplicateNodesAction(Window parent, SiteBuilderController siteBuilderController)
	{
		super("Replicate...");
		this.parent = parent;
		this.siteBuilderController = siteBuilderController;
	}

	public void actionPerformed(ActionEvent e)
	{
		// The task is fetched again on every click instead of being cached in a field.
		ReplicateTask replicateTask = siteBuilderController.getTaskLord().getTask(ReplicateTask.class);

		ReplicationDialog dialog = new ReplicationDialog(parent);
		// The progress dialog is owned by the replication dialog's window, so it stacks above that
		// dialog.
		ProgressDialog2 progressDialog = new ProgressDialog2(dialog.getDialog(), siteBuilderController.getInternationalizationLord().getCurrentApplicationLanguageInfo(), true);

		SwingReplicationInteraction replicationInteraction = new SwingReplicationInteraction(dialog, progressDialog);

		BasicReplicationEditor editor = replicateTask.beginReplication(replicationInteraction);

		// A null editor means replication did not begin, so no dialog is shown.
		if( editor == null )
			return;

        SwingReplicationEditorInteraction swingReplicationEditorInteraction = new SwingReplicationEditorInteraction();

        // The task calls back the overload that matches the editor's concrete type, and that
        // overload stores the Swing editor; if no overload is called, getSwingEditor returns null
        // and null is passed to show.
        replicateTask.correlateUIEditors(editor, swingReplicationEditorInteraction);

		// Ok, we have the property editor, now show the dialog
		dialog.show(swingReplicationEditorInteraction.getSwingEditor());
	}

	/**
	 * Maps each kind of replication property editor to its Swing counterpart, one overload per
	 * kind.
	 */
	private class SwingReplicationEditorInteraction implements ReplicateTask.ReplicationEditorInteraction
	{
        /**
         * Holds the editor from the most recent overload call; each later call replaces it.
         */
        private ReplicationSwingPropertyEditor swingEditor;

        public void promptForReplicationInformation(PlainNodeReplicationPropertyEditor editor)
		{
			swingEditor = new PlainNodeReplicationSwingPropertyEditor(editor);
		}

		public void promptForReplicationInformation(EquipmentReplicationPropertyEditor equipmentReplicationPropertyEditor)
		{
			swingEditor = new EquipmentReplicationSwingPropertyEditor(equipmentReplicationPropertyEditor);
		}

		public void promptForReplicationInformation(DeviceUsingDynamicAddressReplicationPropertyEditor deviceUsingDynamicAddressReplicationPropertyEditor)
		{
			swingEditor = new DeviceUsingDynamicAddressReplicationSwingPropertyEditor(deviceUsingDynamicAddressReplicationPropertyEditor);
		}

        public void promptForReplicationInformation(DeviceOnIPNetworkReplicationPropertyEditor deviceOnIPNetworkReplicationPropertyEditor)
		{
			swingEditor = new DeviceOnIPNetworkReplicationSwingPropertyEditor(deviceOnIPNetworkReplicationPropertyEditor);
		}

		public void promptForReplicationInformation(DeviceOnNonIPNetworkReplicationPropertyEditor deviceOnNonIPNetworkReplicationPropertyEditor)
		{
			swingEditor = new DeviceOnNonIPNetworkReplicationSwingPropertyEditor(deviceOnNonIPNetworkReplicationPropertyEditor);
		}

		public void promptForReplicationInformation(DeviceOnVMacNetworkReplicationPropertyEditor deviceOnVMacNetworkReplicationPropertyEditor)
		{
			swingEditor = new DeviceOnVMacNetworkReplicationSwingPropertyEditor(deviceOnVMacNetworkReplicationPropertyEditor);
		}

		public ReplicationSwingPropertyEditor getSwingEditor()
		{
			return swingEditor;
		}
	}

	/**
	 * Receives replication lifecycle callbacks and reflects them in the progress dialog and the
	 * tree views.
	 */
	private class SwingReplicationInteraction implements ReplicateNodeService.ReplicationInteraction
	{
		private ReplicationDialog parent;
		private ProgressDialog2 progressDialog;

		private SwingReplicationInteraction(ReplicationDialog parent, ProgressDialog2 progressDialog)
		{
			this.parent = parent;
			this.progressDialog = progressDialog;
		}


		/**
		 * Every progress-dialog change is wrapped in invokeLater, so it runs on the event thread
		 * whichever thread reports it.
		 */
		public void startingReplication()
		{
			SwingUtilities.invokeLater(new Runnable() { public void run()
			{
				progressDialog.setTitle("Replication");
				progressDialog.setDescription("Starting Replication");
				progressDialog.show();
			}});
		}

		/**
		 * Unlike the other callbacks, this one shows its modal dialog directly on the calling
		 * thread, and that thread blocks until the user dismisses it.
		 */
		public void reportError(String errorMessage)
		{
			MultilineLabel label = new MultilineLabel(errorMessage);
			JOptionPane.showMessageDialog(parent.getDialog(), label, "Error", JOptionPane.ERROR_MESSAGE);
		}

		public void reportProgress(final String progressMessage, final int percentComplete)
		{
			SwingUtilities.invokeLater(new Runnable() { public void run()
			{
				progressDialog.setProgress(percentComplete);
				progressDialog.setDescription(progressMessage);
			}});
		}

		/**
		 * Reads the cancel flag directly, without a trip through the event thread.
		 */
		public boolean hasCanceled()
		{
			return progressDialog.hasCanceled();
		}

		/**
		 * Greys out the cancel button once the replication reaches a point where it can no longer
		 * be stopped.
		 */
		public void cancelNoLongerAnOption()
		{
			SwingUtilities.invokeLater(new Runnable() { public void run()
			{
				progressDialog.enableCancel(false);
			}});
		}

		/**
		 * The close is only queued, while the tree update below runs right away on the calling
		 * thread.
		 */
		public void replicationComplete(AffectedNodes affectedNodes)
		{
			SwingUtilities.invokeLater(new Runnable() { public void run()
			{
				if (progressDialog != null)
					progressDialog.close();
			}});

			// Affected nodes are translated into the main database session so the tree views get
			// nodes from their own session.
			List<CoreNode> nodes = affectedNodes.getAffectedNodesInSession(siteBuilderController.getFoundation().getDatabaseLord().getSession());
			siteBuilderController.getTreeViewLord().updateNodes(nodes);

		}
	}
}
