/*
 * Expands the subtree under the first selected node of the active view, going depth-first and
 * stopping at nodes in category 8192. The two-argument constructor lets subclasses supply their
 * own label while keeping the observer registration and the enabled-state logic. The enabled state
 * is recomputed on every active-view and selection change. It is true only when a database is
 * loaded, a view is active and the first selected node has children, and unloading the database
 * disables it.
 */
package com.callazo.green.config.ui.actions;

import com.callazo.green.config.controller.SiteBuilderController;
import com.callazo.green.config.controller.TreeView;
import com.callazo.green.config.controller.TreeViewNode;
import com.callazo.green.config.controller.TreeViewObserver;
import com.callazo.green.config.foundation.DatabaseLord;
import com.callazo.green.core.data.NodeType;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class TreeExpandBranchAction extends AbstractAction implements DatabaseLord.DatabaseObserver, TreeViewObserver {
    /**
     * Protected so subclasses can reach the active view from their own actionPerformed.
     */
    protected SiteBuilderController siteBuilderController;

    public TreeExpandBranchAction(SiteBuilderController siteBuilderController) {
        this(siteBuilderController, "Expand Branch");
    }

    public TreeExpandBranchAction(SiteBuilderController siteBuilderController, String actionText) {
        super(actionText);
        this.siteBuilderController = siteBuilderController;
        siteBuilderController.getFoundation().getDatabaseLord().addDatabaseObserver(this, true);
        siteBuilderController.getTreeViewLord().addTreeViewObserver(this, true);
        // Starts disabled until a view or selection event finds a selected node with children.
        setEnabled(false);
    }

    public void actionPerformed(ActionEvent e) {

        TreeView activeView = siteBuilderController.getTreeViewLord().getActiveView();
        TreeViewNode treeViewNode = activeView.getFirstSelectedTreeNode();

        // Needs a selected node, which determineState requires before it enables the action.
        expandRecursively(activeView, treeViewNode);
    }

    /**
     * Private, so a subclass cannot override it and must supply its own recursion.
     */
    private void expandRecursively(final TreeView treeView, final TreeViewNode parent) {
        // If the selected node is itself in this category, the whole action does nothing.
        if (NodeType.isInCategory(parent.getCoreNode().getNodeType(), 8192))
            return; // nodes in this category are not expanded
        treeView.expand(parent);
        java.util.Iterator<TreeViewNode> nodeIterator = parent.getChildren().iterator();

        while (nodeIterator.hasNext()) {
            TreeViewNode child = nodeIterator.next();
            expandRecursively(treeView, child);
        }
    }

    public void activeViewChanged(TreeView tree) {
        setEnabled(determineState());
    }

    public void treeSelectionChanged(TreeView tree) {
        setEnabled(determineState());
    }

    public void viewPopulated(TreeView view) {
    }


    /**
     * Loading a database does not enable the action; the next view or selection event does.
     */
    public void databaseLoaded() {
    }

    public void databaseUnloaded() {
        setEnabled(false);
    }

    public void databaseSaved() {
    }


    /**
     * For example, a selected leaf gives false even with a database loaded, because it has no
     * children to expand.
     */
    private boolean determineState() {
        if (!siteBuilderController.getFoundation().getDatabaseLord().isDatabaseLoaded())
            return false;
        TreeView tree = siteBuilderController.getTreeViewLord().getActiveView();
        if (tree == null)
            return false;
        TreeViewNode treeNode = tree.getFirstSelectedTreeNode();
        if (treeNode == null)
            return false;
        if (treeNode.hasChildren())
            return true;
        return false;
    }

}
