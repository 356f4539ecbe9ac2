/*
 * Deletes a list of config nodes once the run mode approves the change, reporting each step
 * through DeleteInteraction. Pending edits in the main session are committed first. The first
 * node's category then picks one path for the whole list. Points are removed from their
 * equipment's phantom definition in the shared session and committed there. Every other node is
 * deleted in its own newly opened session, which is committed and then closed.
 */
package com.callazo.green.config.foundation.services;

import com.callazo.green.common.CJTrace;
import com.callazo.green.config.foundation.ConfigUserSession;
import com.callazo.green.config.foundation.DatabaseLord;
import com.callazo.green.config.foundation.Foundation;
import com.callazo.green.config.foundation.RunMode;
import com.callazo.green.config.foundation.SiteBuilderUtility;
import com.callazo.green.config.foundation.nodes.SiteBuilderNode;
import com.callazo.green.config.foundation.nodes.SiteBuilderNodeFactory;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.EquipmentDefinitionBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class DeleteNodeService
{
    /**
     * Errors are written here only when trace.general is on.
     */
    private final static CJTrace trace = new CJTrace(DeleteNodeService.class);

    public interface DeleteInteraction
    {
        void aboutToDeleteNode(CoreNode node);
        void aboutToDeletePoints();

        void nodesDeleted(List<CoreNode> deletedNodes);
        void pointsDeletedFromNodes(List<CoreNode> equipmentNodes);
    }

    /**
     * Returns quietly when verification is refused or the list is empty; otherwise every node in
     * the list follows the path chosen by the first one.
     */
    public static void deleteNodes(final Foundation foundation, final ConfigUserSession userSession, final List<CoreNode> coreNodesToDelete, final RunMode.VerifyModificationInteraction verifyModificationInteraction, final DeleteInteraction deleteInteraction)
    {
        if (!foundation.getRunMode().verifyModification(coreNodesToDelete, verifyModificationInteraction))
        {
            return; // cancel
        }

        // Checked after verification, so an empty list is still passed to verifyModification but
        // commits nothing.
        if (coreNodesToDelete.isEmpty())
        {
            return;
        }

        // Pending edits are committed before the deletes, which run in separately opened sessions.
        foundation.getDatabaseLord().getSession().commit();

        // The first node decides whether points or other nodes are deleted.
        CoreNode firstNode = coreNodesToDelete.get(0);
        // Category 64 sends the entire list to deletePoints.
        if (firstNode.isInCategory(64))
        {
            deletePoints(coreNodesToDelete, deleteInteraction);
        }
        else
        {
            deleteNonPoints(foundation.getDatabaseLord(), userSession, coreNodesToDelete, deleteInteraction);

        }
    }

    /**
     * A CoreDatabaseException on one node is logged inside internalDeleteNode, and the loop moves
     * on to the next node.
     */
    private static void deleteNonPoints(final DatabaseLord databaseLord, final ConfigUserSession userSession, final List<CoreNode> nodesToDelete, DeleteInteraction deleteInteraction)
    {
        for(CoreNode node : nodesToDelete)
        {
            internalDeleteNode(databaseLord, userSession, node, deleteInteraction);
        }
    }

    /**
     * Opens a session with DatabaseLord.open(userSession, 5) and finds the node's counterpart
     * there. Everything about to vanish is gathered before delete(), so the walk still sees the
     * node's links and children. The node is then deleted, listeners are told, and the session is
     * committed. The session is closed in finally on every path.
     */
    private static void internalDeleteNode(DatabaseLord databaseLord, ConfigUserSession userSession, CoreNode node, DeleteInteraction deleteInteraction)
    {
        deleteInteraction.aboutToDeleteNode(node);

        // Perform the delete on a new session
        CoreDataSession session = null;
        try
        {
            session = DatabaseLord.open(userSession, 5);
            final CoreNode coreNode = session.getCorrespondingCoreNode(node);
            if (coreNode != null)
            {
                List<CoreNode> nodeList = new ArrayList<CoreNode>();
                getAllNodesThatWillBeDeleted(coreNode, nodeList);
                coreNode.delete();
                // Listeners are told about the deletion before the commit.
                deleteInteraction.nodesDeleted(nodeList);
                session.commit();
            }
            else
            {
                System.out.println("Failed to find node in new session.");
            }
        }

        catch (CoreDatabaseException genericNondescriptiveException)
        {
            // No commit happens on this path; the error is logged only when tracing is on.
            if (trace.general) trace.error("Exception during internal delete node. " + genericNondescriptiveException);
            return;
        }
        finally
        {
            if (session != null)
            {
                session.close();
            }
        }
    }

    /*
        Given that a node is about to be deleted, adds to nodeList the node, its occurrences in all trees,
        and recursively everything under it.
     */
    private static void getAllNodesThatWillBeDeleted(CoreNode coreNode, List<CoreNode> nodeList)
    {
        // this node and any reference links to this node
        nodeList.addAll(SiteBuilderUtility.findInAllTrees(coreNode, coreNode.getSession(), true));

        // recursively call everything in the tree under this node
        if (!coreNode.isInCategory(8192))
        {
            // Nodes in category 8192 are not descended into; for the others, the child list comes
            // from the SiteBuilderNode created for the node.
            final SiteBuilderNode siteBuilderNode = SiteBuilderNodeFactory.create(coreNode);
            final List<SiteBuilderNode> childNodes = siteBuilderNode.getChildren();
            for(SiteBuilderNode childNode : childNodes)
            {
                getAllNodesThatWillBeDeleted(childNode.getCoreNode(), nodeList);
            }
        }
    }

    /**
     * Every point is handled in the first point's session. The parent equipment is looked up
     * before the points are removed, and that list is what listeners receive after the commit.
     */
    private static void deletePoints(final List<CoreNode> pointNodesToDelete, DeleteInteraction deleteInteraction)
    {
        deleteInteraction.aboutToDeletePoints();

        CoreDataSession coreDataSession = pointNodesToDelete.get(0).getSession();

        final List<CoreNode> parentEquipment = SiteBuilderUtility.getEquipmentUsingPoints(pointNodesToDelete, coreDataSession);

        removeFromEquipment(pointNodesToDelete);

        coreDataSession.commit();

        deleteInteraction.pointsDeletedFromNodes(parentEquipment);
    }

    /**
     * Removes the points' reference names from the phantom definition of the first point's
     * equipment, so all points are taken to share that equipment. Returns that definition's
     * reference name, or "" for an empty list or after a CoreDatabaseException.
     */
    private static String removeFromEquipment(List<CoreNode> points)
    {
        if (points.size() == 0)
            return "";

        CoreNode point = points.get(0);

        final EquipmentDefinitionBuilder builder = new EquipmentDefinitionBuilder(point.getSession());
        try
        {
            final CoreNode equipment = point.findMyEquipment();
            final CoreEquipmentNode eqDef = (CoreEquipmentNode) equipment.getCoreNodeAttribute(CoreNode.DEFINITION);
            builder.removeCBsFromPhantom(eqDef, getReferenceNameListFromPointList(points));
            return eqDef.getReferenceName();
        }
        catch (CoreDatabaseException e)
        {
            if (trace.general) trace.error("Error deleting node:" + e);
        }
        return "";
    }

    /**
     * Collects each point's reference name in list order, as the name list passed to
     * removeCBsFromPhantom.
     */
    private static List<String> getReferenceNameListFromPointList(List<CoreNode> points)
    {
        List<String> referenceNames = new Vector<String>();
        for (CoreNode point : points)
        {
            referenceNames.add(point.getReferenceName());
        }
        return referenceNames;
    }
}
