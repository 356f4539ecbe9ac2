/*
 * Menu action that deletes the selected parent system link tree node through
 * HierarchicalServerTask. It asks the user to confirm and shows errors in dialogs owned by the
 * given parent window. At construction it registers itself as a tree view observer and a run mode
 * observer. Each callback re-reads isDeleteHSTreeNodeAvailable from the task, so the enabled state
 * follows the active view, the selection and the run mode.
 */
package com.callazo.green.config.ui.actions.node;

import com.callazo.green.config.controller.SiteBuilderController;
import com.callazo.green.config.controller.TreeView;
import com.callazo.green.config.controller.TreeViewObserver;
import com.callazo.green.config.controller.tasks.HierarchicalServerTask;
import com.callazo.green.config.foundation.RunMode;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

/**
 * Action triggered by "Delete Parent System Link..." menu item.
 *
 */
public class DeleteHSTreeAction extends AbstractAction implements RunMode.RunModeObserver, TreeViewObserver {

    private Window parent = null;
    private HierarchicalServerTask hierarchicalServerTask;

    public DeleteHSTreeAction(SiteBuilderController siteBuilderController, Window parent) {
        super("Delete Parent System Link...");
        this.parent = parent;
        siteBuilderController.getTreeViewLord().addTreeViewObserver(this, true);
        siteBuilderController.getFoundation().getRunMode().addRunModeObserver(this, true);

        // The task is fetched once and cached; actionPerformed and every availability check use
        // this same instance.
        hierarchicalServerTask = siteBuilderController.getTaskLord().getTask(HierarchicalServerTask.class);

        // Starts enabled whatever the availability; the observer callbacks below set the real
        // state when they fire.
        setEnabled(true);
    }

    /**
     * Asks the HierarchicalServerTask to delete the selected HS tree node.
     *
     * The delete interaction asks the user for confirmation and reports errors in dialogs.
     *
     * @param action The event that results in this method being invoked (not actually used, but
     * required for signaturing reasons).
     */
    @Override
    public void actionPerformed(ActionEvent action) {
        // The task decides whether the delete proceeds; this anonymous interaction only supplies
        // the confirmation prompt and the error display.
        hierarchicalServerTask.deleteHSTreeNode(new HierarchicalServerTask.DeleteInteraction() {
            @Override
            public boolean confirmDelete() {
                int response = JOptionPane.showConfirmDialog(parent,
                        "Are you sure you want to delete this navigation link",
                        "Confirm Delete",
                        JOptionPane.YES_NO_OPTION);
                // Only an explicit Yes confirms; No or closing the prompt both return false.
                return (response == JOptionPane.YES_OPTION);
            }

            @Override
            public void reportError(String errorMessage) {
                JOptionPane.showMessageDialog(parent,
                        errorMessage,
                        "Error",
                        JOptionPane.ERROR_MESSAGE);
            }
        });
    }

    @Override
    public void viewPopulated(TreeView view) {
        enableAppropriately();
    }

    @Override
    public void activeViewChanged(TreeView activeView) {
        enableAppropriately();
    }

    @Override
    public void runModeChanged(RunMode.Mode newMode) {
        enableAppropriately();
    }

    /**
     * Availability comes entirely from the task, and all four observer callbacks route through
     * this one method so they apply the same rule.
     */
    private void enableAppropriately() {
        setEnabled(hierarchicalServerTask.isDeleteHSTreeNodeAvailable());
    }

    @Override
    public void treeSelectionChanged(TreeView tree) {
        enableAppropriately();
    }

}
