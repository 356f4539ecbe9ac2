package com.callazo.green.sourcetree;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.TreeType;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.utility.sourcetree.Rule;
import com.callazo.green.core.utility.sourcetree.RuleManager;

import java.util.List;

public class EquipmentHelper {

    /**
     * Creates a new session for removing a source tree. Calls
     * {@link #detach(List, CoreDataSession, AttachEquipmentDetachInteraction) } and commits if nodes were removed.
     */
    public boolean detach(List<CoreNode> nodesToDetach, AttachEquipmentDetachInteraction detachInteraction) {
        boolean result = false;
        // The session is closed by try-with-resources, so anything not committed is discarded.
        try (CoreDataSession newSession = CoreDataSession.open(5)) {
            result = detach(nodesToDetach, newSession, detachInteraction);
            // Commits only when nodes were removed; the inner detach also commits, so a second
            // commit follows on success.
            if (result) {
                newSession.commit();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            // Report that something went wrong.
            detachInteraction.reportError("Internal Error. Failed to unassign nodes.");
        }
        return result;
    }

    /**
     * Removes the source tree from core. It does the following operations in order:
     * <ol>
     * <li>Find the corresponding core node in newSession</li>
     * <li>Removes the source tree rules from the nodes.</li>
     * <li>Calls {@link AttachEquipmentDetachInteraction#nodesAboutToBeUnassigned(List) } so that any subscribers can clean
     * themselves up.</li>
     * <li>Deletes the subtree in newSession and commits it.</li>
     * </ol>
     *
     * @param nodesToDetach A list of the top subtree nodes that should be removed.
     * @param newSession The core core data session that the operation will take place under.
     * @param detachInteraction This is used to notify those interested about what is going on.
     * @return True if any nodes were removed or false if no nodes were removed.
     * @throws CoreNotFoundException
     */
    public boolean detach(List<CoreNode> nodesToDetach, CoreDataSession newSession, AttachEquipmentDetachInteraction detachInteraction) throws CoreNotFoundException
    {
        if (nodesToDetach.isEmpty()) {
            return false;
        }

        CoreNode firstNode = nodesToDetach.get(0);

        // Nodes in tree type 1 can't be detached.
        if (firstNode.getTreeType() == 1) {
            return false;
        }

        // Only the first node's tree type is checked, so every node is expected to share that
        // tree.
        List<CoreNode> nodesToUnassign = SourceTreeCoreHelper.getCorrespondingCoreNodes(newSession, nodesToDetach);

        // Get a node that is in the correct session.
        firstNode = newSession.getCorrespondingCoreNode(firstNode);

        // Rules are removed before listeners are notified and before deletion, while the nodes
        // still exist in the tree.
        if (TreeType.isSourceTree(firstNode.getTreeType())) {
            sourceTreeCleanup(firstNode, nodesToUnassign, detachInteraction);
        }
        detachInteraction.nodesAboutToBeUnassigned(nodesToUnassign);
        // A deletion error on any node is thrown before the commit, so a partial deletion is
        // neither committed nor reported as true.
        deleteNodesInCore(nodesToUnassign);
        newSession.commit();
        return true;
    }

    private void sourceTreeCleanup(CoreNode firstNode, List<CoreNode> nodesBeingDeleted, AttachEquipmentDetachInteraction detachInteraction)
    {
        CoreNode treeRootNode = SourceTreeCoreHelper.getTreeRootNode(firstNode.getSession(), firstNode.getTreeType());
        RuleManager ruleMgr = new RuleManager(treeRootNode);
        List<Rule> rules = ruleMgr.getSortedRulesForTree();
        for (CoreNode coreNode : nodesBeingDeleted) {
            try {
                // A rule failure on one node is reported and the loop continues with the remaining
                // nodes.
                ruleMgr.unapplyRules(coreNode, rules);
            } catch (TreeWalkerException e) {
                detachInteraction.reportError(e.getMessage());
            }
        }
    }

    /**
     * Delete nodes in core. These nodes should be in a single userSession. This is not checked here and is the responsibility of the caller.
     *
     * @param coreNodesToDelete
     */
    private void deleteNodesInCore(List<CoreNode> coreNodesToDelete) {
        for (CoreNode coreNode : coreNodesToDelete) {
            try {
                coreNode.delete();
            } catch (CoreDatabaseException e) {
                throw new RuntimeException(e);
            }
        }
    }

}
