/*
 * Collapses the subtree under the first selected node of the active tree view by reusing
 * TreeCollapseAllAction.collapseChildrenRecursively. It listens for database and tree-view events
 * and recomputes its enabled state whenever the active view or the selection changes. It is
 * enabled only when a database is loaded, a view is active and the selected node is expanded and
 * not of node type 5.
 */
package com.callazo.green.config.ui.actions;

import com.callazo.green.config.controller.SiteBuilderController;
import com.callazo.green.config.controller.TreeView;
import com.callazo.green.config.controller.TreeViewNode;
import com.callazo.green.config.controller.TreeViewObserver;
import com.callazo.green.config.foundation.DatabaseLord;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class TreeCollapseBranchAction extends AbstractAction implements DatabaseLord.DatabaseObserver, TreeViewObserver {
    private SiteBuilderController siteBuilderController;

    public TreeCollapseBranchAction(SiteBuilderController siteBuilderController) {
        super("Collapse Branch");
        this.siteBuilderController = siteBuilderController;
        siteBuilderController.getFoundation().getDatabaseLord().addDatabaseObserver(this, true);
        siteBuilderController.getTreeViewLord().addTreeViewObserver(this, true);
        // Starts disabled; the view and selection callbacks turn it on later.
        setEnabled(false);
    }

    public void actionPerformed(ActionEvent e) {

       TreeView activeView = siteBuilderController.getTreeViewLord().getActiveView();
        // Relies on the enabled state, which requires both an active view and a selected node.
        TreeViewNode viewNode = activeView.getFirstSelectedTreeNode();

       TreeCollapseAllAction.collapseChildrenRecursively(activeView, viewNode);
    }

    public void viewPopulated(TreeView view) {
    }

    public void activeViewChanged(TreeView tree) {
        setEnabled(determineState());
    }

    public void treeSelectionChanged(TreeView tree) {
        setEnabled(determineState());
    }

    /**
     * A fresh load disables the action until the next view or selection event re-evaluates it.
     */
    public void databaseLoaded() {
        setEnabled(false);
    }

    public void databaseUnloaded() {
    }

    public void databaseSaved() {
    }

    /**
     * Each failed check returns false. For example, a selected node of type 5 gives false even
     * when expanded, and a collapsed node of any other type also gives false.
     */
    private boolean determineState() {
        if (!siteBuilderController.getFoundation().getDatabaseLord().isDatabaseLoaded())
            return false;
        TreeView tree = siteBuilderController.getTreeViewLord().getActiveView();
        if (tree == null)
            return false;
        TreeViewNode treeViewNode = tree.getFirstSelectedTreeNode();
        if (treeViewNode == null)
            return false;
        if (treeViewNode.getCoreNode().getNodeType() == 5)
            return false;
        if (tree.isExpanded(treeViewNode))
             return true;
        return false;
    }
}
