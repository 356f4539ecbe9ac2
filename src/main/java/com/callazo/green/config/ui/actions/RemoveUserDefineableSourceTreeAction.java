/*
 * Provides the menu action that removes a custom source tree by handing the work to
 * RemoveSourceTreeTask, with Swing dialogs to confirm the removal and report errors. The action
 * watches database, pre-database, run-mode and tree-view events. After a database load, an
 * active-view change or a run-mode change it copies the task's own enabled state. Before a
 * database unload it switches itself off. It starts disabled, so it stays off until one of those
 * callbacks recomputes it.
 */
package com.callazo.green.config.ui.actions;

import com.callazo.green.config.controller.SiteBuilderController;
import com.callazo.green.config.controller.TreeView;
import com.callazo.green.config.controller.TreeViewObserver;
import com.callazo.green.config.controller.tasks.RemoveSourceTreeTask;
import com.callazo.green.config.foundation.DatabaseLord;
import com.callazo.green.config.foundation.RunMode;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

public class RemoveUserDefineableSourceTreeAction extends AbstractAction
    implements	DatabaseLord.DatabaseObserver,
                DatabaseLord.PreDatabaseObserver,
                RunMode.RunModeObserver,
                TreeViewObserver
{
	private RemoveSourceTreeTask removeSourceTreeTask;
	private Window parent;

    public RemoveUserDefineableSourceTreeAction(Window parent, final SiteBuilderController siteBuilderController)
	{
		super("Remove Custom Source Tree");
		this.parent = parent;

        // Registers with both database observer lists, the run-mode observer list and the
        // tree-view observer list, so the enable callbacks below receive their events.
        siteBuilderController.getFoundation().getDatabaseLord().addDatabaseObserver(this, true);
        siteBuilderController.getFoundation().getDatabaseLord().addPreDatabaseObserver(this);
        siteBuilderController.getFoundation().getRunMode().addRunModeObserver(this, true);
        siteBuilderController.getTreeViewLord().addTreeViewObserver(this, true);

        // The task is looked up once here and reused by every click and every enable check.
        removeSourceTreeTask = siteBuilderController.getTaskLord().getTask(RemoveSourceTreeTask.class);

        // Stays off until a database load, an active-view change or a run-mode change asks the
        // task whether removal is possible.
        setEnabled(false);
	}

    @Override
	public void actionPerformed(ActionEvent e)
	{
		// The task decides when to call these callbacks; this action only supplies the dialogs
		// that ask and report.
		removeSourceTreeTask.removeSourceTree(new RemoveSourceTreeTask.RemoveSourceTreeInteraction() {
			public boolean confirmDeletionOfSourceTree(TreeView viewToRemove)
			{
                // Uses the outer action's window as the dialog owner; the local name hides the
                // field on purpose.
                Window parent = RemoveUserDefineableSourceTreeAction.this.parent;
                String testText = "Are you certain you want to remove the custom source tree - " + viewToRemove.getDisplayName();

                String failureTitle = "Select An Option";
				/* Both a yes and no option are allowed in this case. */

				int confirmationChoice = JOptionPane.showConfirmDialog(parent, testText, failureTitle, JOptionPane.YES_NO_OPTION);
				/* only an explicit "yes" allows the removal */
				return confirmationChoice == JOptionPane.YES_OPTION;
			}

            // Shows the task's error text in a modal error dialog owned by the action's window.
            public void reportError(String errorMessage)
			{
                Window parent = RemoveUserDefineableSourceTreeAction.this.parent;
                String errorTitle = "Error";

				JOptionPane.showMessageDialog(parent, errorMessage, errorTitle, JOptionPane.ERROR_MESSAGE);
			}
		});
	}

	public void viewPopulated(TreeView view)
	{
	}

	public void treeSelectionChanged(TreeView tree)
	{
	}

    public void activeViewChanged(TreeView activeView)
	{
		// Each enable update below delegates to the task rather than checking the view itself.
		setEnabled(removeSourceTreeTask.isEnabled());
	}

	public void runModeChanged(RunMode.Mode newMode)
	{
        setEnabled(removeSourceTreeTask.isEnabled());
	}

	public void databaseUnloaded()
	{
	}

	public void databaseLoaded()
	{
		setEnabled(removeSourceTreeTask.isEnabled());
	}

	public void databaseSaved()
	{
	}

	public void databasePreSaved()
	{
	}

	/**
	 * Turned off before the database goes away; databaseLoaded restores the state from the task.
	 */
	public void databasePreUnloaded()
	{
		setEnabled(false);
	}
}
