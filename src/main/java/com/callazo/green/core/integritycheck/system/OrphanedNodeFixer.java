package com.callazo.green.core.integritycheck.system;

import com.callazo.green.common.CJException;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.BaseNode;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreIllegalOperationException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.sched.ScheduleGroupBase;

import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;

/**
 * A utility for fixing orphaned objects. It can be used directly
 * or it can be used via SystemTool's UI.
 */
public class OrphanedNodeFixer
{
    /**
     * These are various actions that can be taken on orphaned objects.
     */
    public enum Action
    {
        deleted,            // object is deleted
        moved,              // object is moved to the RecoverEQ Area
        movedGroup,         // object is moved to ~orphan_recover_groupdir
        ignored,            // object is ignored
        deletedNotFound     // object not found - its dbid is deleted
    }

    /**
     * This list has refnames for objects that should simply be deleted.
     */
    public static final List<String> refsToDelete = Arrays.asList(new String[]
            {
                    "time_stamp",
                    "logdatum",
                    "statusflags",
                    RefName.ACTIONS.toString(),
                    RefName.REPORTS.toString(),
                    RefName.SCHEDULES.toString(),
                    RefName.CONNECTION.toString(),
                    RefName.DEFAULT_ACTIONS_VIEWS.toString(),
            });

    /**
     * Returns a string that describes the node, for use in reports.
     */
    public String getNodeDescription(CoreNode node)
    {
        return "dbid=" + node.getDbidObject() + " " + NodeType.toString(node.getNodeType()) + " ref=" + node.getReferenceName();
    }

    /**
     * Returns a string that describes an action taken on an orphaned object.
     */
    public String getActionDescription(Action action)
    {
        switch (action) {
            case moved:
                return "Moved orphaned node to 'RecoverEQ Area'";
            case movedGroup:
                return "Moved orphaned node to 'Recovery Schedule Group'";
            case deleted:
                return "Deleted orphaned node";
            case deletedNotFound:
                return "Deleted not found orphaned node";
            default:
                return "Ignoring unexpected orphan";
        }
    }

    /**
     * Returns a list of orphan dbids.
     */
    public List<Long> findOrphans() throws DatabaseException
    {
        // The dbids come from the database server, not from the session, so a listed dbid may have
        // no loadable node.
        return CoreDatabaseServer.getCoreDB().getOrphanedChildrenDbids();
    }

    /**
     * This applies a recommended action to each of the specified orphans.
     * The changes are done in a single transaction in their own data session.
     *
     * @param dbids (Longs) List of dbids of nodes that are orphaned.
     * @param result the result of the operation: (action, description) for each orphan
     */
    public void fixOrphans(List<Long> dbids, BiConsumer<Action, String> result) throws Exception
    {
        CoreDataSession session = null;

        try
        {
            // One writable session covers every orphan, so a failure on any of them throws before
            // commit and nothing is saved.
            session = CoreDataSession.open(1);
            for (Long dbid : dbids)
            {
                CoreNode orphan = session.getNode(dbid);
                Action action = fixOrphanedNode(orphan);          // perform action on orphaned node

                // The action is reported for each orphan, including ignored ones, before the
                // shared commit.
                result.accept(action, getActionDescription(action) + " " + getNodeDescription(orphan));
            }
            session.commit();
        }
        finally
        {
            if (session != null) session.close();
        }
    }

    public Action fixOrphanNotFound(Long dbid) throws Exception
    {
        try (CoreDataSession session = CoreDataSession.open(1))
        {
            // Deletes the raw dbid at the database level, because no node could be loaded for it.
            CoreDatabaseServer.getCoreDB().deleteDbid(dbid.intValue());
            Action action = Action.deletedNotFound;
            session.commit();
            return action;
        }
    }

    /**
     * Fixes the specified orphan.
     *
     * @param orphan This is the orphaned node.
     * @throws DatabaseException
     * @return the action taken on the orphan
     */
    public Action fixOrphanedNode(CoreNode orphan) throws CoreIllegalOperationException, DatabaseException
    {
        Action action = getRecommendedAction(orphan);                   // get action
        performRecommendedAction(action, orphan);                       // perform action
        return action;
    }

    public Action getRecommendedAction(CoreNode orphan) throws CoreIllegalOperationException, DatabaseException {
        String referenceName = orphan.getReferenceName();
        short nodeType = orphan.getNodeType();

        // A node of type 9 or in this type category is moved to the recovery area; this is checked
        // before the group and delete rules, so it wins over a listed refname.
        boolean recover = (nodeType == 9) || NodeType.isInCategory(nodeType, 2105344);
        // Types 31 and 75 go to the recovery schedule group.
        boolean recoverGroup = nodeType == 31 || nodeType == 75;

        if (recover) return Action.moved;
        if (recoverGroup) return Action.movedGroup;
        // Only listed refnames are deleted; anything else is left untouched.
        if (refsToDelete.contains(referenceName)) return Action.deleted;

        return Action.ignored;
    }

    private void performRecommendedAction(Action action, CoreNode orphan) throws CoreIllegalOperationException, DatabaseException
    {
        switch (action)
        {
            case moved:
                CoreNode newParent = getOrCreateRecoveryArea(orphan.getSession());
                ((BaseNode)orphan).setParentForOrphanNode(newParent);
                break;
            case movedGroup:
                CoreNode newGroup = getOrCreateRecoveryGroup(orphan.getSession());
                ((BaseNode)orphan).setParentForOrphanNode(newGroup);
                break;
            case deleted:
                deleteOrphanTree(orphan);
                break;
            default:
                break;
        }
    }

    /**
     * Looks up the recovery area by refname "recover_area" under the system location and creates
     * it from the area prototype on first use.
     */
    private CoreNode getOrCreateRecoveryArea(CoreDataSession session)
    {
        CoreNode geoRoot = session.getSystemLocation();
        try
        {
            return geoRoot.getChild("recover_area");
        }
        catch (CoreNotFoundException e)
        {
            // need to create a prototypical equipment area node
            CoreNode recoverArea = session.getExpectedNode("/defs/core/new_area").clone(geoRoot, geoRoot.makeUniqueRefName("recover_area"));
            recoverArea.setDisplayName("RecoverEQ Area");
            return recoverArea;
        }
    }

    private CoreNode getOrCreateRecoveryGroup(CoreDataSession session) throws DatabaseException
    {
        ScheduleGroupBase scheduleGroupBase = new ScheduleGroupBase(session);
        CoreNode schedGroupBase = scheduleGroupBase.getBase();
        String orphan_recover_groupdir = "~orphan_recover_groupdir";
        try
        {
            return schedGroupBase.getChild(orphan_recover_groupdir);
        }
        catch (CoreNotFoundException ex)
        {
            try
            {
                // Created once and reused by later orphans in the same session through the lookup
                // above.
                CoreNode groupFolder = scheduleGroupBase.addGroupFolder(schedGroupBase, orphan_recover_groupdir);
                groupFolder.setDisplayName("Recovery Schedule Group");
                return groupFolder;
            }
            catch (CJException e)
            {
                // Rethrown as DatabaseException to match the checked exceptions of the callers.
                throw new DatabaseException("Cannot create '" + orphan_recover_groupdir + "': " + e.getMessage());
            }
        }
    }

    /**
     * Deletes a node. Therefore, all its children are recursively deleted first.
     * All descendants details may be lost.
     *
     * @param orphan
     */
    private void deleteOrphanTree(CoreNode orphan) throws DatabaseException
    {
        // recursively delete orphan's children
        try
        {
            // Children of a blob master are not visited; only the master node is deleted.
            if (!orphan.getIsBlobMaster())          // skip children for blob masters
            {
                // recursively delete all children of orphan
                List<CoreNode> children = orphan.getChildren();
                for (CoreNode child : children)
                    deleteOrphanTree(child);
            }
        }
        catch (Exception e) {
            // failures while deleting children are ignored
        }

        // now delete orphan itself
        CoreDatabaseServer.getCoreDB().deleteNode(orphan);
    }
}
