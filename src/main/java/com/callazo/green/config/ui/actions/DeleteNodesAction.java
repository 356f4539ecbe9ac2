/*
 * Deletes the nodes selected in the active tree view through DeleteNodeService, run from a
 * SwingWorker while the status bar shows a wait cursor. The action reads the selection and
 * remembers the first node's parent. The worker's construct step then calls the service with two
 * callbacks: one asks the user to confirm an edit-mode change, and the other passes progress text
 * and deletion results back to the tree views. When the worker finishes, the parent becomes the
 * new selection and the status bar goes back to idle.
 */
package com.callazo.green.config.ui.actions;

import com.callazo.green.common.SwingWorker;
import com.callazo.green.common.foundation.AbstractEnableDisableLord;
import com.callazo.green.config.controller.SiteBuilderController;
import com.callazo.green.config.controller.TreeView;
import com.callazo.green.config.foundation.RunMode;
import com.callazo.green.config.foundation.services.DeleteNodeService;
import com.callazo.green.core.data.CoreNode;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

public class DeleteNodesAction extends AbstractAction implements AbstractEnableDisableLord.Enableable
{
    private SiteBuilderController siteBuilderController;
    private Window parentWindow;

    public DeleteNodesAction(Window parent, SiteBuilderController siteBuilderController)
    {
        super("Delete");

        parentWindow = parent;
        this.siteBuilderController = siteBuilderController;
    }

    public void actionPerformed(ActionEvent e)
    {
        // The selection is read here, before the worker starts, so the node list handed to the
        // service is fixed at the moment the action fires.
        final TreeView treeView = siteBuilderController.getTreeViewLord().getActiveView();

        final List<CoreNode> coreNodesToDelete = treeView.getSelectedCoreNodes();
        // Only the first selected node is checked; its parent is what gets selected afterwards, so
        // deleting two siblings under one folder leaves that folder selected.
        final CoreNode coreNode = coreNodesToDelete.get(0);
        if (coreNode == null)
        {
            return;
        }

        // Captured before deletion so finished() can move the selection up to it.
        final CoreNode parent = coreNode.getParent();

        SwingWorker worker = new SwingWorker()
        {
            public Object construct()
            {
                DeleteNodeService.deleteNodes(siteBuilderController.getFoundation(), siteBuilderController.getUserSession(), coreNodesToDelete,
                                              new SwingVerifyModificationInteraction(parentWindow), new SwingDeleteInteraction());
                return null;
            }

            public void finished()
            {
                treeView.setSelectedCoreNode(parent);
                siteBuilderController.getStatusBar().displayIdleStatusText();
                siteBuilderController.getStatusBar().endWaitCursor();
                // Force TreeViewLord to update the views so that the selected node is really the parent
                // after we've directed the active view to do so.
                siteBuilderController.getTreeViewLord().visuallyUpdate();
            }
        };


        // The wait cursor starts before the worker runs and is ended only in finished().
        siteBuilderController.getStatusBar().beginWaitCursor();

        worker.start();
    }

    /**
     * Progress and result callbacks for DeleteNodeService: status text before each node or point
     * deletion, and tree view updates once nodes or points are gone.
     */
    private class SwingDeleteInteraction implements DeleteNodeService.DeleteInteraction
    {
        public void aboutToDeleteNode(CoreNode node)
        {
            siteBuilderController.getStatusBar().setStatusText("Deleting '" + node.getDisplayName() + "'");
        }

        public void aboutToDeletePoints()
        {
            siteBuilderController.getStatusBar().setStatusText("Deleting");
        }

        public void nodesDeleted(List<CoreNode> nodes)
        {
            siteBuilderController.getTreeViewLord().nodesDeleted(nodes);
        }

        /**
         * The parents still exist after their points are removed, so they are refreshed rather
         * than dropped from the views.
         */
        public void pointsDeletedFromNodes(List<CoreNode> parents)
        {
            siteBuilderController.getTreeViewLord().updateNodes(parents);
        }

    }

    /**
     * Public and static, and holding only a parent window, so it can be built without a
     * DeleteNodesAction instance.
     */
    public static class SwingVerifyModificationInteraction implements RunMode.VerifyModificationInteraction
    {
        private Window parent;

        public SwingVerifyModificationInteraction(Window parent)
        {
            this.parent = parent;
        }

        /**
         * Either prompt the user or provide other notification that an impending action can perform unintended modifications
         * to the configuration database. If this returns false then the action must not perform the requested modification.
         *
         * @param writableOptions options for the modification; its warn-again setting is updated from the user's choice
         * @return true if the user confirmed the modification. False otherwise.
         */
        public boolean warnUserOfChange(RunMode.WritableOptions writableOptions)
        {
            SetRunModeAction.ReadWriteModeModificationWarningPanel warnThemPanel = new SetRunModeAction.ReadWriteModeModificationWarningPanel(writableOptions);
            warnThemPanel.setPreferredSize(new Dimension(300, 150));
            // Only OK returns true; Cancel or closing the dialog gives a different code, so the
            // modification is refused.
            int buttonPressed = JOptionPane.showConfirmDialog(parent, warnThemPanel, "Warning! Modifications in edit mode are irreversible!", JOptionPane.OK_CANCEL_OPTION);
            // The warn-again setting is copied from the panel whichever button was pressed.
            writableOptions.warnAgain = warnThemPanel.continueWarning();
            return buttonPressed == JOptionPane.OK_OPTION;
        }
    }


}
