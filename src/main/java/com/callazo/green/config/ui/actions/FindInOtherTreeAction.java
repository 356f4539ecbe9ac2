/*
 * Menu action that selects, in the opposing tree view, the node chosen in the active view and
 * moves focus there. It observes the menu lord so it can recompute whether it is enabled when the
 * edit menu updates. It also observes the tree view lord so it can relabel itself with the
 * opposing view's display name whenever the active view changes.
 */
package com.callazo.green.config.ui.actions;

import com.callazo.green.config.controller.TreeView;
import com.callazo.green.config.controller.TreeViewLord;
import com.callazo.green.config.controller.TreeViewObserver;
import com.callazo.green.config.ui.ConfigMainFrame;
import com.callazo.green.config.ui.MenuLord;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeUtility;

import java.awt.event.ActionEvent;
import java.text.MessageFormat;

import javax.swing.AbstractAction;

public class FindInOtherTreeAction extends AbstractAction  implements MenuLord.MenuObserver, TreeViewObserver
{


	private ConfigMainFrame configMainFrame;

	/**
	 * <p>Construct a new action that selects the node of the active view
	 * in the opposing view.<p>
	 */
	public FindInOtherTreeAction(ConfigMainFrame configMainFrame)
	{
		super("Find In Tree");

		this.configMainFrame = configMainFrame;
        // Both registrations keep the enabled state and label in step with the menus and views;
        // the plain initial name is then replaced by the view-specific one.
        configMainFrame.getMenuLord().addMenuObserver(this, true);
        configMainFrame.getSiteBuilderController().getTreeViewLord().addTreeViewObserver(this, true);
        setEnabled(true);
        putValue(NAME, getActionName());

	}

	public void actionPerformed(ActionEvent e)
	{
        CoreNode coreNode = configMainFrame.getSiteBuilderController().getTreeViewLord().getActiveView().getSelectedCoreNode();
        // With no selection there is nothing to find, so nothing happens.
        if (coreNode == null)
            return;

        configMainFrame.getSiteBuilderController().getTreeViewLord().getOpposingActiveView().setSelectedCoreNode(coreNode);
        configMainFrame.getSiteBuilderController().getTreeViewLord().getOpposingActiveView().requestFocus();
	}

    public void activeViewChanged(TreeView activeView)
    {
        if (activeView != null)
            putValue(NAME, getActionName());
    }

    public void viewPopulated(TreeView view)
    {
      //Not interested
    }

    public void treeSelectionChanged(TreeView tree)
    {
      //Not interested
    }

    private String getActionName()
    {
        String actionName = "Find In Tree";
        TreeViewLord treeViewLord = configMainFrame.getSiteBuilderController().getTreeViewLord();
        TreeView activeView = treeViewLord.getActiveView();
        TreeView otherSidesView = treeViewLord.getOpposingView(activeView);
        if (otherSidesView != null)
        {
            String tabName = otherSidesView.getDisplayName();
            // The single quotes are part of the argument, so a view named Debug gives Find In
            // 'Debug' Tree; with no opposing view the plain label stays.
            actionName = MessageFormat.format("Find In {0} Tree", "'" + tabName + "'");
        }
        return actionName;
    }

	/**
	 * <p>Determine the state of the action. It is enabled if the target of the
	 * node selected in the active view is in the tree of the opposing view.<p>
	 *
	 * @return True if the action is enabled, false if it is disabled.
	 */
	public boolean determineState()
	{

        TreeView activeView = configMainFrame.getSiteBuilderController().getTreeViewLord().getActiveView();
        TreeView nonActiveView = configMainFrame.getSiteBuilderController().getTreeViewLord().getOpposingActiveView();
        if (activeView == null || nonActiveView == null)
            return false;

        CoreNode selectedNode = activeView.getSelectedCoreNode();
        if (selectedNode == null)
            return false;

        // The test uses the node's target, not the selected node itself, against the opposing
        // view's tree type; a missing view or selection disables the action.
        CoreNode targetNode = CoreNodeUtility.getTargetCoreNode(selectedNode);

        boolean isInOtherTree = targetNode.isInTree(nonActiveView.getTreeType());
		return isInOtherTree;
	}

	@Override
	public void editMenuUpdated()
	{
        setEnabled(determineState());
	}

}
