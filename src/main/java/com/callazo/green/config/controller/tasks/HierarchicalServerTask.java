/*
 * Gates and runs adding and deleting a hierarchical server tree for the UI, using the shared
 * SiteBuilderController. Adding is handed to the AddNodeTask taken from the task registry.
 * Deletion calls HierarchicalServerService directly, then refreshes the tree view for the nodes
 * the service records as affected. Each action first calls its own availability method, so it does
 * nothing when the matching command should be disabled.
 */
package com.callazo.green.config.controller.tasks;

import com.callazo.green.config.controller.SiteBuilderController;
import com.callazo.green.config.controller.Task;
import com.callazo.green.config.controller.TreeView;
import com.callazo.green.config.controller.TreeViewNode;
import com.callazo.green.config.foundation.properties.AffectedNodes;
import com.callazo.green.config.foundation.properties.PropertyEditorService;
import com.callazo.green.config.foundation.properties.editors.hierarchical.HierarchicalServerTreePropertiesEditor;
import com.callazo.green.config.foundation.services.HierarchicalServerService;

public class HierarchicalServerTask implements Task {
    private SiteBuilderController siteBuilderController;

    public HierarchicalServerTask(SiteBuilderController siteBuilderController) {
        this.siteBuilderController = siteBuilderController;
    }

    /**
     * Returns null when adding is unavailable; otherwise returns whatever editor AddNodeTask
     * creates for the new node.
     */
    public HierarchicalServerTreePropertiesEditor addHSTree(AddNodeTask.AddNodeInteraction addNodeInteraction, PropertyEditorService.CreatePropertyEditorUIInteraction propertyEditorInteraction) {
        if (!isAddHSTreeAvailable()) {
            return null;
        }

        AddNodeTask task = siteBuilderController.getTaskLord().getTask(AddNodeTask.class);
        return task.addNewHierarchicalServerNode(addNodeInteraction, propertyEditorInteraction);
    }

    public boolean isAddHSTreeAvailable() {
        return HierarchicalServerService.isAddHSTreeAvailable(siteBuilderController.getFoundation().getDatabaseLord());
    }

    /**
     * Does nothing unless deletion is available and the user confirms; the wait cursor starts only
     * after confirmation. AffectedNodes gathers the nodes the service changes, and only those in
     * the current database session are passed to the tree view for update.
     */
    public void deleteHSTreeNode(DeleteInteraction deleteInteraction) {
        if (!isDeleteHSTreeNodeAvailable()) return;
        if (!deleteInteraction.confirmDelete()) return;
        siteBuilderController.getStatusBar().beginWaitCursor();
        AffectedNodes affectedNodes = new AffectedNodes();

        HierarchicalServerService.deleteHSTreeNode(siteBuilderController.getFoundation().getDatabaseLord(), affectedNodes, deleteInteraction);
        siteBuilderController.getTreeViewLord().updateNodes(affectedNodes.getAffectedNodesInSession(siteBuilderController.getFoundation().getDatabaseLord().getSession()));
        siteBuilderController.getStatusBar().endWaitCursor();
    }

    /**
     * Requires the service to allow deletion, an active view of tree type 1 whose selected node is
     * its root's core node, and a run mode that is not read-only.
     */
    public boolean isDeleteHSTreeNodeAvailable() {
        if (!HierarchicalServerService.canDeleteHSTreeNode(siteBuilderController.getFoundation().getDatabaseLord())) return false;

        TreeView activeView = siteBuilderController.getTreeViewLord().getActiveView();
        if (activeView == null) return false;

        // only available for tree type 1
        if (activeView.getTreeType() != 1) {
            return false;
        }

        // disabled unless the root node is selected
        TreeViewNode rootViewNode = activeView.getRootNode();
        if (rootViewNode == null) return false;
        // Compared by identity, so the selected node must be the very CoreNode instance held by
        // the root view node.
        if (rootViewNode.getCoreNode() != activeView.getSelectedCoreNode()) {
            return false;
        }

        // disabled if in read only mode
        return !siteBuilderController.getFoundation().getRunMode().isReadOnly();

    }

    /**
     * Adds a confirmation prompt to the service's delete callbacks, so one object serves both this
     * task and HierarchicalServerService.
     */
    public static interface DeleteInteraction extends HierarchicalServerService.DeleteInteraction {
        boolean confirmDelete();
    }

}
