package com.callazo.green.config.controller.tasks;

import com.callazo.green.config.controller.SiteBuilderController;
import com.callazo.green.config.controller.Task;
import com.callazo.green.config.controller.TreeView;
import com.callazo.green.config.controller.TreeViewNode;
import com.callazo.green.core.data.CoreNode;

import javax.swing.SwingUtilities;

/**
 * Task that handles all debug-related task in the sites builder.
 */
public class DebugTask implements Task
{
    private SiteBuilderController siteBuilderController;
    private CoreNode selectedCoreNode;

    /**
     * Construct new DebugTask
     * @param siteBuilderController SiteBuilderController for which we are going to execute debug actions
     */
    public DebugTask(SiteBuilderController siteBuilderController)
    {
        this.siteBuilderController = siteBuilderController;
    }

    /**
     * Select the node in the debug tree that is currently selected in the active view
     */
    public void findSelectedNodeInDebugTree()
    {
        // Nothing happens until a database is loaded, because no tree holds nodes to look up
        // before then.
        if (!siteBuilderController.getFoundation().getDatabaseLord().isDatabaseLoaded())
            return;

        TreeView activeView = siteBuilderController.getTreeViewLord().getActiveView();

        if (activeView == null)
            return;

        TreeViewNode treeNode = activeView.getFirstSelectedTreeNode();

        // An active view with no selection has nothing to look up.
        if (treeNode == null)
            return;

        selectedCoreNode = treeNode.getCoreNode();

        if (selectedCoreNode == null)
        {
            return;
        }

        // Debug mode is turned on first and the selection is posted afterwards, so the debug view
        // can exist before the later lookup. When it does not exist yet, nothing is selected.
        siteBuilderController.getFoundation().getDebugMode().setDebugMode(true);
        // Select the node in the debug view later on the event thread.
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                // View type -2 is the view that the node is looked up in and made active.
                TreeView debugView = siteBuilderController.getTreeViewLord().getTreeFromViewType(-2);
                if (debugView != null)
                {
                    debugView.setSelectedCoreNode(selectedCoreNode);

                    siteBuilderController.getTreeViewLord().setActiveView(debugView);
                }
            }
        });
    }
}
