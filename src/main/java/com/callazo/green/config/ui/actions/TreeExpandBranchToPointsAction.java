/*
 * Variant of the branch-expand action, labelled "Expand Branch To Points", that expands the whole
 * subtree under the first selected node without the category check, so nodes in category 8192 are
 * expanded as well. It inherits the parent's observer registration and enabled-state rules.
 */
package com.callazo.green.config.ui.actions;

import com.callazo.green.config.controller.SiteBuilderController;
import com.callazo.green.config.controller.TreeView;
import com.callazo.green.config.controller.TreeViewNode;

import java.awt.event.ActionEvent;

public class TreeExpandBranchToPointsAction extends TreeExpandBranchAction {
    public TreeExpandBranchToPointsAction(SiteBuilderController siteBuilderController) {
        super(siteBuilderController, "Expand Branch To Points");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        TreeView activeView = siteBuilderController.getTreeViewLord().getActiveView();
        TreeViewNode treeViewNode = activeView.getFirstSelectedTreeNode();

        expandRecursively(activeView, treeViewNode);
    }

    /**
     * This hides the parent's private method rather than overriding it, which is why
     * actionPerformed is redeclared here to call this version.
     */
    private void expandRecursively(final TreeView treeView, final TreeViewNode parent) {
        treeView.expand(parent);
        java.util.Iterator<TreeViewNode> nodeIterator = parent.getChildren().iterator();
        while (nodeIterator.hasNext()) {
            TreeViewNode child = nodeIterator.next();
            expandRecursively(treeView, child);
        }
    }
}
