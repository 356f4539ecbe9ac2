/*
 * Collapses the whole active tree, starting from its root. The static collapseChildrenRecursively
 * is also used by the branch-collapse action. It collapses each direct child of a node and then
 * the node itself, removes the node's children and refreshes the tree UI, moving the selection to
 * the first row.
 */
package com.callazo.green.config.ui.actions;

import com.callazo.green.common.foundation.AbstractEnableDisableLord;
import com.callazo.green.config.controller.SiteBuilderController;
import com.callazo.green.config.controller.TreeView;
import com.callazo.green.config.controller.TreeViewNode;
import com.callazo.green.config.ui.tree.ConfigTreeNode;
import com.callazo.green.config.ui.tree.ConfigView;
import com.callazo.green.core.data.CoreNode;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;

public class TreeCollapseAllAction extends AbstractAction implements AbstractEnableDisableLord.Enableable {
    private SiteBuilderController siteBuilderController;

    public TreeCollapseAllAction(SiteBuilderController siteBuilderController) {
        super("Collapse All");
        this.siteBuilderController = siteBuilderController;
    }

    public void actionPerformed(ActionEvent e) {

        TreeView activeView = siteBuilderController.getTreeViewLord().getActiveView();
        TreeViewNode rootNode = activeView.getRootNode();

        collapseChildrenRecursively(activeView, rootNode);
    }

    /**
     * The view must be a ConfigView and the node a ConfigTreeNode, or the casts throw
     * ClassCastException. Only direct children are collapsed explicitly; deeper levels are not
     * visited before the children are removed.
     */
    public static void collapseChildrenRecursively(final TreeView treeView, final TreeViewNode parent) {
        java.util.Iterator<TreeViewNode> nodeIterator = parent.getChildren().iterator();
        java.util.List<CoreNode> coreNodes = new ArrayList<CoreNode>();
        while (nodeIterator.hasNext()) {
            TreeViewNode treeViewNode = nodeIterator.next();
            java.util.Iterator<TreeViewNode> childNodes = treeViewNode.getChildren().iterator();
            while (childNodes.hasNext()) {
                TreeViewNode childNode = childNodes.next();
                coreNodes.add(childNode.getCoreNode());

            }
            treeView.collapse(treeViewNode);
        }
        // The parent is collapsed after its children, so it ends in the closed state.
        treeView.collapse(parent);

        ((ConfigTreeNode)parent).removeAllChildren();

        ((ConfigView)treeView).getTree().updateUI();
        ((ConfigView)treeView).getTree().setSelectionRow(0);
    }



}
