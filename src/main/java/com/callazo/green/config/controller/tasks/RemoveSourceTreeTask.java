/*
 * Removes the active user-definable source tree and switches the UI to another view.
 * removeSourceTree checks the active view, the run mode and the user's confirmation, then picks
 * the next view while the doomed view is still listed. It then asks SourceTreeService to delete
 * the tree, passing error reports back to the caller's interaction through
 * DelegatingSourceTreeService. Only after the service returns true are the view removed, the next
 * view activated and the root node refreshed; isEnabled repeats these checks without prompting and
 * also requires a loaded database.
 */
package com.callazo.green.config.controller.tasks;

import com.callazo.green.config.controller.SiteBuilderController;
import com.callazo.green.config.controller.Task;
import com.callazo.green.config.controller.TreeView;
import com.callazo.green.config.foundation.RunMode;
import com.callazo.green.core.data.TreeType;
import com.callazo.green.sourcetree.SourceTreeService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RemoveSourceTreeTask implements Task {
    private SiteBuilderController siteBuilderController;

    public RemoveSourceTreeTask(SiteBuilderController siteBuilderController) {
        this.siteBuilderController = siteBuilderController;
    }

    /**
     * Returns silently when any check fails or the service returns false; showing service errors
     * is left to the interaction's reportError.
     */
    public void removeSourceTree(final RemoveSourceTreeInteraction removeSourceTreeInteraction) {
        final TreeView activeView = siteBuilderController.getTreeViewLord().getActiveView();
        if (activeView == null) return;
        if (!TreeType.isUserDefineable(activeView.getTreeType())) return;
        if (siteBuilderController.getFoundation().getRunMode().getRunMode() == RunMode.Mode.ReadOnly) return;
        if (!removeSourceTreeInteraction.confirmDeletionOfSourceTree(activeView)) return;
        // Must run before removeView, because it finds the view's position among the current
        // views.
        TreeView nextActiveTreeView = determineNextActiveView(activeView);

        SourceTreeService sourceTreeService = new SourceTreeService();
        if (!sourceTreeService.removeSourceTree(siteBuilderController.getFoundation().getDatabaseLord().getSession(), activeView.getTreeType(), new DelegatingSourceTreeService(removeSourceTreeInteraction))) {
            return;
        }

        siteBuilderController.getTreeViewLord().removeView(activeView);
        siteBuilderController.getTreeViewLord().setActiveView(nextActiveTreeView);
        // activeView is still used after removal, only to read its root core node for the refresh.
        siteBuilderController.getTreeViewLord().updateNode(activeView.getRootNode().getCoreNode());
    }

    /**
     * Keeps only source-tree views, in getAllTreeViews order, and drops the doomed view. It then
     * returns the view now at the doomed view's index, or the new last view if the doomed view was
     * last. For example, with source views [A, B, C], deleting B gives C and deleting C gives B.
     * If the view is not in the list or was the only one, it falls back to getTreeView(2).
     */
    private TreeView determineNextActiveView(TreeView viewToDelete) {
        List<TreeView> list = new ArrayList<TreeView>(siteBuilderController.getTreeViewLord().getAllTreeViews());
        for (Iterator<TreeView> iterator = list.iterator(); iterator.hasNext(); ) {
            TreeView treeView = iterator.next();
            if (!TreeType.isSourceTree(treeView.getTreeType())) {
                iterator.remove();
            }
        }
        int indexOfViewToDelete = list.indexOf(viewToDelete);
        if (indexOfViewToDelete != -1) {
            list.remove(viewToDelete);
            if (!list.isEmpty()) {
                if (list.size() - 1 >= indexOfViewToDelete) {
                    return list.get(indexOfViewToDelete);
                } else {
                    return list.get(list.size() - 1);
                }
            }
        }
        return siteBuilderController.getTreeViewLord().getTreeView(2);
    }

    public interface RemoveSourceTreeInteraction {
        boolean confirmDeletionOfSourceTree(TreeView treeView);

        void reportError(String errorMessage);
    }

    /**
     * Adapts this task's interaction to the sourcetree package's interface of the same simple name
     * by forwarding reportError.
     */
    private class DelegatingSourceTreeService implements com.callazo.green.sourcetree.RemoveSourceTreeInteraction {
        private RemoveSourceTreeInteraction removeSourceTreeInteraction;

        private DelegatingSourceTreeService(RemoveSourceTreeInteraction removeSourceTreeInteraction) {
            this.removeSourceTreeInteraction = removeSourceTreeInteraction;
        }

        public void reportError(String errorMessage) {
            removeSourceTreeInteraction.reportError(errorMessage);
        }
    }

    /**
     * Applies the same read-only and tree-type tests as removeSourceTree, without confirmation,
     * and also requires a loaded database.
     */
    public boolean isEnabled() {
        if (!siteBuilderController.getFoundation().getDatabaseLord().isDatabaseLoaded()) {
            return false;
        } else if (siteBuilderController.getFoundation().getRunMode().getRunMode() == RunMode.Mode.ReadOnly) {
            return false;
        }
        final TreeView activeView = siteBuilderController.getTreeViewLord().getActiveView();
        if (activeView != null && TreeType.isUserDefineable(activeView.getTreeType())) {
            return true;
        } else {
            return false;
        }
    }
}
