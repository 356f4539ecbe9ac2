/*
 * Expands every node of the active tree from the root down, but recursion stops at nodes in
 * category 8192, so they and their descendants stay as they are. Its enabled state depends only on
 * whether a database is loaded. It is turned on when the active view changes while a database is
 * loaded, and turned off when the database unloads or a view is populated with none loaded.
 * Selection changes are ignored.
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

public class TreeExpandAllAction extends AbstractAction implements DatabaseLord.DatabaseObserver, TreeViewObserver {
    private SiteBuilderController siteBuilderController;

    public TreeExpandAllAction(SiteBuilderController siteBuilderController) {
        super("Expand All");
        this.siteBuilderController = siteBuilderController;
        siteBuilderController.getFoundation().getDatabaseLord().addDatabaseObserver(this, true);
        siteBuilderController.getTreeViewLord().addTreeViewObserver(this, true);
        // Starts disabled until an active-view change finds a database loaded.
        setEnabled(false);
    }

    public void actionPerformed(ActionEvent e) {

        TreeView activeView = siteBuilderController.getTreeViewLord().getActiveView();
        TreeViewNode rootNode = activeView.getRootNode();

        expandRecursively(activeView, rootNode);
    }

    /**
     * Depth-first pre-order: each node is expanded before its children are visited.
     */
    private void expandRecursively(final TreeView treeView, final TreeViewNode parent) {
        if (NodeType.isInCategory(parent.getCoreNode().getNodeType(), 8192))
            return; // nodes in this category are not expanded
        treeView.expand(parent);
        java.util.Iterator<TreeViewNode> nodeIterator = parent.getChildren().iterator();

        while (nodeIterator.hasNext()) {
            TreeViewNode child = nodeIterator.next();
            expandRecursively(treeView, child);
        }
    }

    /**
     * Which view became active is ignored; only the database state decides.
     */
    public void activeViewChanged(TreeView tree) {
        if(!siteBuilderController.getFoundation().getDatabaseLord().isDatabaseLoaded())
            setEnabled(false);
        else
            setEnabled(true);
    }

    public void treeSelectionChanged(TreeView tree) {
    }

    /**
     * This callback can only disable the action; enabling waits for activeViewChanged.
     */
    public void viewPopulated(TreeView view) {
        if(!siteBuilderController.getFoundation().getDatabaseLord().isDatabaseLoaded())
            setEnabled(false);
    }


    public void databaseLoaded() {
    }

    public void databaseUnloaded() {
        setEnabled(false);
    }

    public void databaseSaved() {
    }
}
