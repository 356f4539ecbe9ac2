package com.callazo.green.core.download.impl.collectors;

import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.sched.ScheduleGroupBase;
import com.callazo.green.core.sched.ScheduleUtility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Limits task targets to those at or below a location, or below any member of a group location.
 */
public class DownloadableTasksAtLocationRule extends DownloadableTasksRule
{

    @Override
    public List<CoreNode> getActionable(CoreNode confineToLocation)
    {
        // Every task is resolved first, relative to this location, and filtered afterwards; the
        // cost grows with the total number of tasks.
        List<CoreNode> taskNodes = super.getActionable(confineToLocation);
        
        return getFilteredChildren(confineToLocation, taskNodes);
    }

    /*
     * Returns a collection of tasks that are up or down from a location.
     *
     * confineToLocation is a location that resides anywhere (geo, net, group, area, virtual, etc..)
     * taskNodes is a list of CoreNodes where each resides under a tree/folder/view for tasks
     */
    private List<CoreNode> getFilteredChildren(CoreNode confineToLocation, List<CoreNode> tasks)
    {
        // A type 5 node in the net tree short-circuits filtering; a copy is returned so callers
        // can change the list.
        if (confineToLocation.getNodeType() == 5 && confineToLocation.isInTree(2))
        {
            // At the root return all tasks
            return new ArrayList<>(tasks);
        }

        // Explode groups into their member locations.
        List confineToList = new ArrayList();
        // A group with no members leaves the list empty, so no task passes the filter.
        if (ScheduleGroupBase.isGroup(confineToLocation))
         confineToList.addAll(new ScheduleGroupBase(confineToLocation.getSession()).getExplodedMembers(confineToLocation));
        else
         confineToList.add(confineToLocation);

        // Only keep tasks whose target is under one of the locations.
        List<CoreNode> taskNodes = new ArrayList<>();

        for (CoreNode targetNode : tasks)
        {
            try
            {
                // One unresolvable target drops only that task.
                if (isTargetUnderLocation(confineToList, targetNode))
                {
                    taskNodes.add(targetNode);
                }

            }
            catch (CoreNotFoundException e)
            {
                // Skip tasks whose target cannot be resolved
            }
        }
        return taskNodes;
    }

    /*
     * Returns true if any of the items from confineToList is an ancestor of targetNode (a network tree object)
     */
    private boolean isTargetUnderLocation(List confineToList, CoreNode targetNode)
            throws CoreNotFoundException
    {
        for (Iterator iterator1 = confineToList.iterator(); iterator1.hasNext(); )
        {
            CoreNode confineToLocation = (CoreNode) iterator1.next();

            // A root location matches every target, including HS server links.
            if (confineToLocation.isRootNode())
            {
                // All targets will be under the specified node
                return true;
            }
            else if (confineToLocation.getTreeType() == 2)
            {
                // HS server links are skipped only for net-tree locations; later locations in the
                // list may still match them.
                if (targetNode.getNodeType() == 68)
                    // Do not report links under HSs
                    continue;

                // The target is reassigned to its net-tree counterpart, and later locations in the
                // loop see that counterpart rather than the original node.
                targetNode = targetNode.findInTree(2);

                // Reference equality is used, so the location must be the same node instance as
                // the found target.
                if (confineToLocation == targetNode || confineToLocation.isAncestorOf(targetNode))
                    // The task references an object under this net-tree location.
                    return true;
            }
            else
            {
                // targetNode is always a network tree target
                if (targetNode.isInCategory(4096))
                {
                    // Devices are matched to non-net locations through the schedule utility
                    // instead of by ancestry.
                    if (ScheduleUtility.isDeviceUnderLocation((CoreHWDevice) targetNode, confineToLocation))
                        // The task references a device under this location.
                        return true;
                }
                else
                {
                    // Task is under a non-net tree location
                    if (confineToLocation == targetNode || confineToLocation.isAncestorOf(targetNode))
                        // The task references an object under this location.
                        return true;
                }
            }
        }
        return false;
    }
}
