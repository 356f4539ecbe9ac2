/*
 * Moves a node under a new parent. It refuses when any descendant is busy, or when the reference
 * name already exists at the destination and renaming is not allowed. With newSession set, the
 * nodes are re-fetched from a fresh session, the changes are committed, and the session is closed
 * in every case. After reparenting, it assigns a sort number and re-sorts the siblings if the
 * parent sorts its children. It also rechecks the MAC address of nodes in category 4096. Only when
 * the caller's session is used does it report whether the schedules that apply at the old and new
 * parents differ.
 */
package com.callazo.green.commissioningtree.utility;

import com.callazo.green.commbase.api.AddressNotUniqueException;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.StaticTextLookup;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNetworkUtility;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreScheduleNode;
import com.callazo.green.core.data.NodeTypeSort;
import com.callazo.green.core.download.impl.NetworkStatus;
import com.callazo.green.core.sched.ResolutionPoint;
import com.callazo.green.core.sched.ScheduleResolutionManager;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class MoveNodeHelper
{
    private static final CJTrace trace = new CJTrace(MoveNodeHelper.class);
    
    public void execute(CoreNode movedNode, CoreNode newParent) throws CJException
    {
        // Uses a separate committed session and throws on a duplicate reference name. With
        // newSession true the result would always be false, so discarding it loses nothing.
        execute(movedNode, newParent, false, true);
    }

    public boolean execute(CoreNode movedNode, CoreNode newParent, boolean renameIfDuplicate, boolean newSession) throws CJException
    {
        if (new NetworkStatus().isDescendantBusy(movedNode))
        {
            Locale userLocale = movedNode.getSession().getOperator().getUserLocale();
            throw new CJException(StaticTextLookup.lookup(userLocale, "Node_has_busy_descendents_cant_delete", new Object[]{movedNode.getPath()}));
        }


        // Captured before setParent so the schedules at the old location can still be resolved
        // afterwards.
        final CoreNode fromParent = movedNode.getParent();

        // Checked on the caller's nodes before any session opens, so a refused move never opens a
        // session.
        boolean referenceNameDuplication = newParent.hasChild(movedNode.getReferenceName());

        if (referenceNameDuplication && !renameIfDuplicate)
        {
            throw new MoveNodeReferenceNameException("Duplicate reference name found at node's new location.  Cannot move node.");
        }

        CoreDataSession cds = null;

        try
        {
            if (newSession)
            {
                cds = CoreDataSession.open(movedNode.getSession());
                // Swapped for the new session's copies so that the edits below are the ones
                // cds.commit writes.
                movedNode = cds.getCorrespondingCoreNode(movedNode);
                newParent = cds.getCorrespondingCoreNode(newParent);
            }

            // If Ref Name Dup, then give the moved node a unique reference name
            if (referenceNameDuplication)
            {
                String startWithThis = movedNode.getReferenceName();
                String uniqueName = newParent.makeUniqueRefName(startWithThis, startWithThis, 1, null);
                movedNode.setReferenceName(uniqueName);
            }
            movedNode.setParent(newParent);
            // Taken after setParent, with the moved node passed in, so numbering reflects its new
            // siblings.
            movedNode.setSort(newParent.getNextSortNumber(movedNode));
            if (NodeTypeSort.parentHasSorting(newParent))
            {
                NodeTypeSort.sortMyChildren(newParent);
            }
            // Must follow setParent because the MAC check treats the new parent as the network.
            fixupMacAddressIfNecessary(movedNode);
            if (newSession)
            {
                cds.commit();
            }
        }
        finally
        {
            // Runs even when a step or the commit throws. When newSession is false, cds stays null
            // and the caller's session is left open.
            if (cds != null){
            cds.close();
            }
        }


        // when not moved in a separate session, report whether the applicable schedules changed
        return !newSession && isScheduledDifferently(fromParent, newParent);
    }

    private void fixupMacAddressIfNecessary(CoreNode node)
    {
        try
        {
            if (node.isInCategory(4096))
            {
                // The cast assumes a node in this category always sits directly under a
                // CoreNetwork.
                CoreNetwork network = (CoreNetwork)node.getParent();
                String macAddress = node.getAttribute(CoreNode.MAC_ADDRESS);
                String newMacAddress;
                // A valid address is only made unique on the network. An invalid one is replaced
                // by the network's next address, and default IP use is switched off.
                if (CoreNetworkUtility.isValidMacAddress(macAddress, network.getMediaType()))
                {
                    newMacAddress = network.makeUniqueMacAddress(macAddress, node);
                }
                else
                {
                    node.setAttribute(CoreNodeConstants.USE_DEFAULT_IP_ADDRESS, "false");
                    newMacAddress = network.getNextMacAddress();
                }
                // Writes only when the address actually changed.
                if (!newMacAddress.equals(macAddress))
                    node.setAttribute(CoreNode.MAC_ADDRESS, newMacAddress);
            }

        }
        catch (AddressNotUniqueException | CJDataValueException e)
        {
            // Errors are only traced, not rethrown, so the move still completes and commits.
            if (trace.general)
                trace.error("Exception fixing mac address on move: ", e);
        }
    }

    private boolean isScheduledDifferently(CoreNode fromParent, CoreNode toParent)
    {
        List<CoreScheduleNode> from = getSchedulesFor(fromParent);
        List<CoreScheduleNode> to = getSchedulesFor(toParent);
        // Equal only if both lists hold the same schedules in the same order. Two parents without
        // a resolution point compare equal.
        return !from.equals(to);
    }

    private List<CoreScheduleNode> getSchedulesFor(CoreNode node)
    {
        ScheduleResolutionManager sm  = new ScheduleResolutionManager(node.getSession(), null, null);
        ResolutionPoint rp = sm.getResolutionPoint(node);
        // With no resolution point, the node counts as having no schedules.
        if (rp == null)
            return Collections.emptyList();
        return rp.applicableSchedules;
    }
}
