/*
 * Base for actions that move the selected tree node one place up or down by swapping sort values
 * with its neighbouring sibling. It observes database, run mode and tree view events, and
 * recomputes its enabled state through determineState. determineState requires a writable run
 * mode, a single selection, an existing neighbour and a shared node family. actionPerformed swaps
 * the sort values, refreshes the parent node, reselects the moved node and commits the session.
 */
package com.callazo.green.config.ui.actions;

import com.callazo.green.config.controller.SiteBuilderController;
import com.callazo.green.config.controller.TreeView;
import com.callazo.green.config.controller.TreeViewNode;
import com.callazo.green.config.controller.TreeViewObserver;
import com.callazo.green.config.foundation.DatabaseLord;
import com.callazo.green.config.foundation.RunMode;
import com.callazo.green.config.ui.tree.ConfigTreeNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeModifyException;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.utility.NodeFamily;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

public abstract class MoveNodeAction extends AbstractAction implements DatabaseLord.DatabaseObserver, RunMode.RunModeObserver, TreeViewObserver
{
    private SiteBuilderController siteBuilderController;
    /**
     * True makes the previous sibling the swap partner, false the next one; getComparisonNode and
     * getRelativeSibling both branch on it.
     */
    private boolean moveUp = false;
    private Window parent;

    public MoveNodeAction(Window parent, SiteBuilderController siteBuilderController, boolean moveUp, String menuItemText)
    {
        super(menuItemText);
        this.parent = parent;
        this.siteBuilderController = siteBuilderController;
        this.moveUp = moveUp;
        siteBuilderController.getFoundation().getDatabaseLord().addDatabaseObserver(this, true);
        siteBuilderController.getFoundation().getRunMode().addRunModeObserver(this, true);
        siteBuilderController.getTreeViewLord().addTreeViewObserver(this, true);

        // Starts disabled until a tree view or run mode event calls determineState.
        setEnabled(false);
    }

    public void actionPerformed(ActionEvent event)
    {
        siteBuilderController.getStatusBar().beginWaitCursor();
        CoreNode nodeA = siteBuilderController.getTreeViewLord().getActiveView().getSelectedCoreNode();
        CoreNode nodeB = getComparisonNode();

        if (nodeA != null && nodeB != null)
        {
            try
            {
                // Example: if the selected node has sort 5 and its previous sibling has sort 3,
                // after the swap the selected node has 3 and the sibling 5, so once the parent is
                // refreshed the two appear in exchanged positions.
                int sortTemp = nodeB.getSort();

                nodeB.setSort(nodeA.getSort());
                nodeA.setSort(sortTemp);

                // The parent is read from the current selection before reselecting, so updateNode
                // rebuilds the sibling order under it.
                TreeViewNode parent = (ConfigTreeNode) siteBuilderController.getTreeViewLord().getActiveView().getFirstSelectedTreeNode().getParentTreeViewNode();

                siteBuilderController.getTreeViewLord().updateNode(parent.getCoreNode());

                // reselect the first node we had selected
                siteBuilderController.getTreeViewLord().getActiveView().setSelectedCoreNode(nodeA);

                // The commit comes last, after the tree shows the new order; a
                // CoreNodeModifyException raised earlier in the block skips the refresh and the
                // commit and shows the message instead.
                nodeA.getSession().commit();
            }
            catch (CoreNodeModifyException e)
            {
                JOptionPane.showMessageDialog(this.parent, "This node cannot be moved.");
            }
        }
        siteBuilderController.getStatusBar().endWaitCursor();
    }

    public void activeViewChanged(TreeView tree)
    {
        setEnabled(determineState(tree));
    }

    public void treeSelectionChanged(TreeView tree)
    {
        setEnabled(determineState(tree));
    }

    public void viewPopulated(TreeView view)
    {
        // Don't care here
    }

    public void runModeChanged(RunMode.Mode newMode)
    {
        // A run mode change re-checks against the current active view, because read-only mode
        // disables moving.
        setEnabled(determineState(siteBuilderController.getTreeViewLord().getActiveView()));
    }

    public void databaseUnloaded()
    {
        // With no database loaded there is nothing to move, so the action stays disabled until a
        // tree view or run mode event.
        setEnabled(false);
    }

    public void databaseLoaded()
    {
    }

    public void databaseSaved()
    {
    }

    private boolean determineState(TreeView tree)
    {
        if (siteBuilderController.getFoundation().getRunMode().isReadOnly())
            return false;

        if (tree == null)
            return false;

        // view type -2 only allows moving in advanced debug mode
        if (tree.getViewType() == -2
            && !siteBuilderController.getFoundation().getDebugMode().isAdvancedDebugMode())
        {
            return false;
        }

        if (tree.getSelectionCount() != 1)
            return false;

        TreeViewNode treeNode = tree.getFirstSelectedTreeNode();
        if (treeNode == null)
            return false;

        // A node in category 64 can never be moved.
        if (treeNode.getCoreNode().isInCategory(64))
            return false;

        TreeViewNode sibling = getRelativeSibling(treeNode);

        if (sibling == null)
            return false;

        // The siblings are compared by their target core nodes, so two nodes whose targets belong
        // to different node families cannot swap.
        CoreNode targetTreeNode = CoreNodeUtility.getTargetCoreNode(treeNode.getCoreNode());

        CoreNode targetSiblingNode = CoreNodeUtility.getTargetCoreNode(sibling.getCoreNode());

        return NodeFamily.areInSameNodeFamily(targetTreeNode, targetSiblingNode);
    }

    /**
     * Resolves the swap partner from the live selection at action time; returns null when nothing
     * is selected or no sibling exists in the chosen direction.
     */
    public CoreNode getComparisonNode()
    {
        TreeViewNode selectedNode = siteBuilderController.getTreeViewLord().getActiveView().getFirstSelectedTreeNode();

        if (selectedNode == null)
            return null;

        TreeViewNode siblingNode;

        if (moveUp)
            siblingNode = selectedNode.getPreviousTreeNiewNodeSibling();
        else
            siblingNode = selectedNode.getNextTreeNiewNodeSibling();

        if (siblingNode == null)
            return null;

        return siblingNode.getCoreNode();
    }

    /**
     * Same direction rule as getComparisonNode but for a given tree node; determineState uses it
     * to check that a neighbour exists.
     */
    public TreeViewNode getRelativeSibling(TreeViewNode treeNode)
    {
        if (moveUp)
            return treeNode.getPreviousTreeNiewNodeSibling();

        return treeNode.getNextTreeNiewNodeSibling();
    }
}
