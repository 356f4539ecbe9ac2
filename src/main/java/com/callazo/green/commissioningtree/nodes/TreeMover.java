/*
 * Moves or reorders nodes in a tree relative to a target node, placing them BEFORE, AFTER or UNDER
 * it. moveNode rejects unsupported node types and moves across trees. A move that stays under the
 * same parent and is not UNDER only reorders the siblings. Other moves are checked by
 * assertParentValid, done by MoveNodeHelper, then reordered next to the target when needed. Each
 * move is written to the session's audit log when there is one.
 */
package com.callazo.green.commissioningtree.nodes;

import com.callazo.green.commissioningtree.record.TreeMoveType;
import com.callazo.green.commissioningtree.utility.MoveNodeHelper;
import com.callazo.green.common.CJException;
import com.callazo.green.common.StaticTextLookup;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreIllegalOperationException;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.data.NodeTypeSort;
import com.callazo.green.core.utility.NodeChildrenRules;
import com.callazo.green.core.utility.TreeValidationUtility;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class TreeMover
{
    //Node types that may be moved
    private static final List<Short> ALLOWED_TYPES = Arrays.asList(
            (short) 9,
            (short) 207,
            (short) 105,
            (short) 233,
            (short) 204,
            (short) 237,
            (short) 202,
            (short) 2);

    public boolean moveNode(@NotNull CoreNode source, @NotNull CoreNode target, @NotNull TreeMoveType type, boolean renameIfDuplicate) throws CJException
    {
        // source and target each MUST be from the same tree

        boolean result = false;

        // Nodes are compared by database id, not by object identity.
        if (source.getDbid() == target.getDbid())
            throw new CoreIllegalOperationException("Source and target are the same");

        short sourceNodeType = source.getNodeType();
        short targetNodeType = target.getNodeType();

        if (!ALLOWED_TYPES.contains(sourceNodeType))
            throw new CoreIllegalOperationException(NodeType.toString(sourceNodeType) + " type is not supported");

        if (source.getTreeType() != target.getTreeType())
            throw new CoreIllegalOperationException("source and target must in the same tree");

        // BEFORE or AFTER under the same parent is only a reorder, which skips the parent checks
        // and MoveNodeHelper and always returns false.
        if (source.getParent().equals(target.getParent()) && (type != TreeMoveType.UNDER))
        {
            // if the parent is the same and it's not being moved under (above or below),
            // then the move logic is used as a 're-order'. And any duplicate names are allowed.
            // it indicates no scheduling changes either

            doSimpleReorder(source, target, type);
            result = false;
        }
        else
        {
            if ((sourceNodeType == 2) || (targetNodeType == 2)) //2 is the LINK node type
                throw new CJException("Cannot reparent LINK nodes");

            // For BEFORE and AFTER the new parent is the target's parent, so the source ends up as
            // the target's sibling.
            CoreNode toParent = (type == TreeMoveType.UNDER) ? target : target.getParent();

            assertParentValid(source, toParent);

            //MoveNodeHelper returns true if the nodes needed to be rescheduled.
            boolean isScheduledDifferently = new MoveNodeHelper().execute(source, toParent, renameIfDuplicate, false);

            // The reorder runs after MoveNodeHelper because doSimpleReorder uses the source's
            // current parent, which only becomes the target's parent once the move is done.
            if (type != TreeMoveType.UNDER)
                doSimpleReorder(source, target, type);

            result = isScheduledDifferently;
        }

        AuditLog auditLog = target.getSession().getAuditLog();
        if (auditLog != null)
        {
            auditLog.setLocation(target);
            // Produces detail text such as "Moved /a/b before /a/c", with the move type in lower
            // case.
            auditLog.addDetail("Moved " + source.getPath() + " " + type.toString().toLowerCase() + " " + target.getPath());
        }

        return result;
    }

    /**
     * Checks run from cheapest to most specific, and each failure throws with its own message:
     * view permission, no move under its own descendant, not already under this parent, same
     * protocol, allowed child type, and for a device and network pair the network validation.
     */
    public void assertParentValid(CoreNode source, CoreNode toParent) throws CJException
    {
        if (!toParent.hasViewPriv())
            throw new CoreIllegalOperationException("No permission for parent location");

        if (source.isAncestorOf(toParent))
            throw new CoreIllegalOperationException("Cannot move under child/descendent");

        if (source.getParent().getDbid() == toParent.getDbid())
            throw new CoreIllegalOperationException("Already under target parent");

        short sourceNodeType = source.getNodeType();
        short parentNodeType = toParent.getNodeType();
        String srcNodeTypeString = NodeType.toString(sourceNodeType);
        String parentNodeTypeString = NodeType.toString(parentNodeType);

        if (!NodeChildrenRules.isSameProtocol(sourceNodeType, parentNodeType))
            throw new CoreIllegalOperationException("Cannot move - different protocols for " + srcNodeTypeString + " and " + parentNodeTypeString);

        if (!NodeChildrenRules.canPasteChild(source, toParent, true))
            throw new CoreIllegalOperationException("Cannot move " + srcNodeTypeString + " under " + parentNodeTypeString);

        // The device and network check applies in both directions, whether a device goes under a
        // network or a network goes under a device.
        if (source instanceof CoreHWDevice && toParent instanceof CoreNetwork)
            checkDeviceNetworkType((CoreHWDevice) source, (CoreNetwork) toParent);

        else if (source instanceof CoreNetwork && toParent instanceof CoreHWDevice)
            checkDeviceNetworkType((CoreHWDevice) toParent, (CoreNetwork) source);
    }

    /**
     * Rewraps any validation failure as CoreIllegalOperationException and keeps only its message.
     */
    private void checkDeviceNetworkType(CoreHWDevice devNode, CoreNetwork network)  throws CoreIllegalOperationException
    {
        try
        {
            TreeValidationUtility.validateNetworks(devNode, network);
        } catch (CJException ex)
        {
            throw new CoreIllegalOperationException(ex.getMessage());
        }
    }

    //This is to be called when we don't need to move the node, it's already in the place it needs to be, we just have to reorder the parent's children
    private void doSimpleReorder(CoreNode source, CoreNode target, TreeMoveType type) throws CJException
    {
        CoreNode parent = source.getParent();

        //ensure that the move will allow the node to end up in the current position
        if (TreeMoveType.BEFORE == type)
        {
            // BEFORE means the target follows the moved node, so it is checked as the next
            // sibling; otherwise it is checked as the previous one.
            validatePrevOrNextMove(source, parent, null, target);
        }
        else
        {
            validatePrevOrNextMove(source, parent, target, null);
        }

        List<CoreNode> sortedChildren = parent.getSortedChildren();

        // The source is removed first so that the target's index is counted without it. For
        // [A,B,C] with C moved before A: [A,B], A at 0, giving [C,A,B], which is then numbered
        // 0,1,2.
        sortedChildren.remove(source);

        int targetIndexIndex = sortedChildren.indexOf(target);

        if (type == TreeMoveType.BEFORE)
            sortedChildren.add(targetIndexIndex, source);
        else
            sortedChildren.add(targetIndexIndex + 1, source);

        //update the sort order on all the children
        for (int i = 0; i < sortedChildren.size(); i++)
        {
            sortedChildren.get(i).setSort(i);
        }

        // After the explicit numbering the parent's children are sorted again by NodeTypeSort.
        NodeTypeSort.sortMyChildren(parent);
    }

    public void validatePrevOrNextMove(CoreNode move, CoreNode parent, CoreNode prev, CoreNode next) throws CJException
    {
        // sanity check the new ordering for node location
        NodeTypeSort.SortOrderComparator comparator = new NodeTypeSort.SortOrderComparator(parent);
        // Neighbours of the same node type are never checked; only a different type must not break
        // the type ordering, with the moved node not sorting before prev and next not sorting
        // before the moved node.
        if (prev != null && move.getNodeType() != prev.getNodeType() && comparator.compare(move, prev) < 0)
        {
            throw new CJException(lookup(parent.getSession(), "Node_Cannot_Be_Moved_There", NodeType.toString(move.getNodeType()), NodeType.toString(prev.getNodeType())));
        }

        if (next != null && move.getNodeType() != next.getNodeType() && comparator.compare(next, move) < 0)
        {
            throw new CJException(lookup(parent.getSession(), "Node_Cannot_Be_Moved_There", NodeType.toString(move.getNodeType()), NodeType.toString(next.getNodeType())));
        }
    }

    private String lookup(CoreDataSession cds, String key, Object... args)
    {
        // Texts are localised in the locale of the session's operator.
        return StaticTextLookup.lookup(cds.getOperator().getUserLocale(), key, args);
    }

}
