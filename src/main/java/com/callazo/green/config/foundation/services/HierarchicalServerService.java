/*
 * Static helpers that add a new top-level node above the hierarchical server's geographic root or
 * remove it again, and report whether each action is possible. Adding pushes the geographic root
 * down under a new parent of type 66 and returns that parent. Deleting first checks the tree's
 * shape through getHSTreeRoot, then pulls the remaining area back up to root, resets the type and
 * commits. canDeleteHSTreeNode runs the same shape check but discards its messages.
 */
package com.callazo.green.config.foundation.services;

import com.callazo.green.common.CJException;
import com.callazo.green.config.foundation.DatabaseLord;
import com.callazo.green.config.foundation.properties.AffectedNodes;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreIllegalOperationException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.hierserv.HSUtil;

import java.util.List;

public class HierarchicalServerService
    {
    public static CoreNode addHSTree(CoreDataSession session)
        {
        try
            {
            // pushGeoRootDown returns the former root, which is now an area under the new root, so
            // its parent is the node that is returned.
            CoreNode newArea = HSUtil.pushGeoRootDown(session);
            HSUtil.setGeoTreeNodeType(session, (short) 66);
            return newArea.getParent(); // The new root which is a Navigation Link
            }
        catch (CoreIllegalOperationException e)
            {
            // The checked exception becomes a RuntimeException that keeps the message but not the
            // original exception as its cause.
            throw new RuntimeException("Error adding navigation link above: " + e.getMessage());
            }
        }

    public static boolean isAddHSTreeAvailable(DatabaseLord databaseLord)
        {
        if (! databaseLord.isDatabaseLoaded())
            {
            // Nothing loaded, so the hierarchical server flag can't be checked.
            return false;
            }
        if (! HSUtil.isEnabled(databaseLord.getSession()))
            {
            return false;
            }
        return true;
        }

    public static boolean deleteHSTreeNode(final DatabaseLord databaseLord, final AffectedNodes affectedNodes, DeleteInteraction deleteInteraction)
        {
        // getHSTreeRoot returns null when the tree is not in the expected shape, after reporting
        // the reason through deleteInteraction.
        final CoreNode node = getHSTreeRoot(databaseLord, deleteInteraction);

        try {
            final CoreDataSession dataSession = databaseLord.getSession();

            HSUtil.pullAreaToRoot(node);

            HSUtil.setGeoTreeNodeType(dataSession, (short) 5);

            dataSession.commit();

            // The root is read again after the commit and recorded in affectedNodes so callers can
            // refresh it.
            CoreNode newGeoRoot = databaseLord.getTreeRootNode(1);

            affectedNodes.addAffectedNode(newGeoRoot);
        } catch (CJException e) {
            deleteInteraction.reportError("Internal error deleting top level navigation link: " + e.getMessage());
            return false;
        }

        return true;
        }

    public static boolean canDeleteHSTreeNode(final DatabaseLord databaseLord)
        {
        // The no-op DeleteInteraction silences the shape-check messages; only whether a node was
        // found matters.
        return getHSTreeRoot(databaseLord,
                             new DeleteInteraction() { @Override public void reportError(String errorMessage){ ; } }) != null;
        }

    /**
     * Returns the single area under the root when the tree can be collapsed, otherwise null. An
     * unloaded or disabled database returns null without a message. A root whose type is not 66,
     * or one without exactly one category-2 child of type 9, reports a message first; for example,
     * a root with two category-2 children fails the size check.
     */
    private static CoreNode getHSTreeRoot(DatabaseLord databaseLord, DeleteInteraction deleteInteraction)
        {
        if (! databaseLord.isDatabaseLoaded())
            {
            // Nothing loaded, so the hierarchical server flag can't be checked.
            return null;
            }
        if (! HSUtil.isEnabled(databaseLord.getSession()))
            {
            return null;
            }
        CoreNode geoRoot = databaseLord.getTreeRootNode(1);
        if (geoRoot.getNodeType() != 66)
            {
            deleteInteraction.reportError("The root is not a Navigation Link.");
            return null;
            }

        List<CoreNode> children = geoRoot.getChildrenByCategory(2);
        if (children.size() != 1)
            {
            deleteInteraction.reportError("There can only be a single area child that was previously the 'geographic' root.");
            return null;
            }
        CoreNode child = children.get(0);
        if (child.getNodeType() != 9)
            {
            deleteInteraction.reportError("There can only be a single area child that was previously the 'geographic' root.");
            return null;
            }
        return child;
        }

    public interface DeleteInteraction
        {
        public void reportError(String errorMessage);
        }
    }
