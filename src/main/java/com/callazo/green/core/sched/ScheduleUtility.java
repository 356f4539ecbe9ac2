/*
 * Reads, creates, prunes and resolves schedule data held under the "schedules" child of location
 * and equipment nodes, and queues schedule downloads. Lookups such as getSchedulesForNode and
 * getSchedulesNode feed the editing helpers (addSchedule, deleteSchedule, setIgnoreTree), which
 * also maintain the location's HAS_SCHEDULE flag. Nested TreeWalker subclasses walk the tree to
 * collect schedulable points, find scheduled nodes, delete expired schedules, or locate
 * control-device equipment. Shared state is limited to a one-thread download executor and the
 * SchedCatCache map of categories per equipment definition, which is cleared when the database
 * closes.
 */
package com.callazo.green.core.sched;

import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.RefName;
import com.callazo.green.common.service.NamedDefaultThreadFactory;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreBooleanNode;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreDatabaseListener;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreScheduleContNode;
import com.callazo.green.core.data.CoreScheduleDateNode;
import com.callazo.green.core.data.CoreScheduleDatedWeeklyNode;
import com.callazo.green.core.data.CoreScheduleNode;
import com.callazo.green.core.data.CoreScheduleRangeNode;
import com.callazo.green.core.data.CoreScheduleWeeklyNode;
import com.callazo.green.core.data.CoreScheduleWildcardNode;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.data.CoreStringNode;
import com.callazo.green.core.data.FieldStatus;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.data.walker.NodeWalkerRule;
import com.callazo.green.core.download.DeviceEquipmentStatus;
import com.callazo.green.core.download.DeviceEquipmentStatusList;
import com.callazo.green.core.download.api.NetworkTaskNotFoundException;
import com.callazo.green.core.download.api.TaskSet;
import com.callazo.green.core.download.impl.Downloader;
import com.callazo.green.core.download.impl.NetworkStatus;
import com.callazo.green.core.download.impl.collectors.AffectedScheduleNodeWalkerRule;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.core.utility.ErrorManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Static-only helper class; the private constructor below prevents instances.
 */
public class ScheduleUtility
{
    private static final CJTrace trace = new CJTrace(ScheduleUtility.class);
    /**
     * One worker thread and an unbounded queue, so queued downloads run one at a time in
     * submission order. With an unbounded queue the executor rejects tasks only after shutdown,
     * and DiscardPolicy then drops them silently.
     */
    private static ExecutorService DOWNLOAD_THREAD_POOL = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), new NamedDefaultThreadFactory("ScheduleSubmitHandler"), new ThreadPoolExecutor.DiscardPolicy());

    private ScheduleUtility()
    {
    }

    /**
     * Indicates whether the node has schedule info or not.
     * Returns node having child with schedule information
     *
     * @param node the node under consideration
     * @return true if the node has schedule information; false otherwise
     */
    public static boolean hasScheduleInfo(CoreNode node)
    {
        return node.hasSchedule();
    }

    /**
     * Get the ordered list of schedules for the node or null if none.
     * Category is optional. If supplied, the resulting list only has schedules with the
     * given category.
     *
     * @param node the node to check
     * @param cat the category to check for, or null for all categories
     * @return List of schedules, or null if there are none
     */
    public static List<CoreNode> getSchedulesForNode(CoreNode node, ScheduleCategory cat)
    {
        try
        {
            // Throws CoreNotFoundException when the node has no schedules child; the catch below
            // turns that into a null result.
            List<CoreNode> nodes = node.getChild(RefName.SCHEDULES).getChildren();

            if (cat != null)
            {
                // The index advances only when the current entry is kept. After a removal the next
                // entry shifts into slot i, so nothing is skipped. For example, with [a, b, c]
                // where only c matches, a and then b are removed at i=0, and c is kept.
                int i = 0;
                while (i < nodes.size())
                {
                    CoreNode test = nodes.get(i);
                    CoreNode catDef = null;
                    try
                    {
                        catDef = test.getCoreNodeAttribute(CoreNode.DEFINITION);
                    }
                    catch (CoreNotFoundException ignored)
                    {
                    }
                    // An entry without a DEFINITION attribute counts as a mismatch and is removed.
                    // The reference names are compared case-insensitively.
                    if ((catDef == null) || !cat.getReferenceName().equalsIgnoreCase(catDef.getReferenceName()))
                        nodes.remove(i);
                    else
                        i++;
                }
            }
            // drop the ignore tree flag node, which is not a schedule
            Iterator<CoreNode> it = nodes.iterator();
            while (it.hasNext())
            {
                CoreNode n = it.next();
                if (n instanceof CoreBooleanNode)
                {
                    it.remove();
                    // Only the first CoreBooleanNode is removed, and the loop stops at that point.
                    break;
                }
            }
            // The sort uses the natural order of the schedule nodes, so this order drives both
            // callers' evaluation order and the sort numbers that sortSchedules assigns.
            if (nodes.size() > 1)
                Collections.sort((List) nodes); // the schedule nodes are Comparable (CoreScheduleNode)
            // Callers get null, never an empty list, when no schedules are left after filtering.
            return (nodes.size() == 0) ? null : nodes;
        }
        catch (CoreNotFoundException ex)
        {
            return null;
        }
    }

    /**
     * Get the schedules node from the node. If the node does not exist it
     * is created when createIfNeeded is true, otherwise an exception is thrown.
     *
     * @param loc Location node
     * @param createIfNeeded If true will create a schedules node if missing
     * @return Schedules node
     * @throws CoreNotFoundException if schedules do not exist.
     */
    public static CoreNode getSchedulesNode(CoreNode loc, boolean createIfNeeded)
            throws CoreNotFoundException
    {
        try
        {
            // The geographic root is searched by walking its children.
            if (loc.getPath().equals("/trees/geographic"))
            {
                // At the geographic root the schedules node is found by a case-insensitive match
                // on each child's reference name rather than through getChild.
                for (CoreNode child : loc.getChildren())
                {
                    if (child.getReferenceName().equalsIgnoreCase(RefName.SCHEDULES.toString()))
                        return child;
                }
                throw new CoreNotFoundException("No Schedules under location");
            }
            else
            {
                return loc.getChild(RefName.SCHEDULES);
            }
        }
        catch (CoreNotFoundException ex)
        {
            // Both a missing child and the exception thrown for the geographic root end up here.
            // Without createIfNeeded, the original exception is rethrown to the caller.
            if (createIfNeeded)
            {
                // Creates the schedules node by cloning the template at this definition path under
                // loc. The location's HAS_SCHEDULE flag is then set so that hasSchedule and
                // isMarkedForIgnore see the new node.
                CoreNode schedules = loc.getSession().getExpectedNode("/defs/core/scheduleclones/~schedules").clone(loc);
                loc.setFlag(CoreNode.HAS_SCHEDULE, true);
                return schedules;
            }
            throw ex;
        }
    }

    /**
     * Sets or clears the ignore-tree boolean under the location's schedules node, creating the
     * schedules node and the flag node only when setting it to true.
     */
    public static void setIgnoreTree(CoreNode loc, boolean ignoreTree)
    {
        // Clearing the flag on a location with no schedules child returns at once, so no schedules
        // node is created only to store false.
        if (!ignoreTree && !loc.hasChild(RefName.SCHEDULES))
            return;
        try
        {
            CoreNode schedules = getSchedulesNode(loc, true);
            CoreNode ignoreTreeNode;
            if (!schedules.hasChild(RefName.IGNORE_TREE))
            {
                // Clearing a flag node that does not exist needs no work, which also avoids
                // cloning a node just to hold false.
                if (!ignoreTree)
                    return;
                ignoreTreeNode = loc.getSession().getExpectedNode("/defs/core/scheduleclones/ignoretree").clone(schedules);
                // Sort value 999 is larger than the 0-based numbers sortSchedules gives to real
                // schedules, as long as there are fewer than 1000 of them. sortSchedules never
                // renumbers this node, because getSchedulesForNode drops it.
                ignoreTreeNode.setSort(999);
            }
            else
            {
                ignoreTreeNode = schedules.getChild(RefName.IGNORE_TREE);
            }
            ((CoreBooleanNode) ignoreTreeNode).setValue(ignoreTree);
        }
        catch (CoreNotFoundException ex)
        {
            // getSchedulesNode is called with createIfNeeded true here, so any
            // CoreNotFoundException is rethrown unchecked instead of being declared.
            throw new CJRuntimeException("unexpected failure: " + ex);
        }
    }

    /**
     * A node counts as schedulable exactly when it has a schedule_category child, whatever that
     * child's value is.
     */
    public static boolean isSchedulable(CoreNode node)
    {
        return node.hasChild(RefName.SCHEDULE_CATEGORY);
    }
    public static boolean isMarkedForIgnore(CoreNode node)
    {
        // The HAS_SCHEDULE check avoids the child lookups for nodes without schedules.
        if (!node.hasSchedule())
            return false;
        try
        {
            // A missing schedules or ignoretree child raises a CJException, which is caught below,
            // so the method returns false in that case.
            return ((CoreBooleanNode) node.getChild(RefName.SCHEDULES).getChild("ignoretree")).getValue();
        }
        catch (CJException ignored)
        {
        }
        return false;
    }

    /**
     * Checks the node itself first and then each parent in turn. It returns the nearest node whose
     * ignore flag is set, or null once the walk leaves tree 1.
     */
    public static CoreNode findAncestorMarkedForIgnore(CoreNode node)
    {
        while (node.isInTree(1))
        {
            if (isMarkedForIgnore(node))
                return node;
            node = node.getParent();
        }
        return null;
    }

    /**
     * Only equipment nodes can qualify. The result is true if any schedulable node of the given
     * category either has the external control wire option evaluating to the string "true" or has
     * an input_extern_use child.
     */
    public static boolean isExternalSchedulingPossible(CoreNode node, String category)
    {
        if (node instanceof CoreEquipmentNode)
        {
            CoreEquipmentNode eqNode = (CoreEquipmentNode) node;
            List<CoreNode> scheduleNodes = eqNode.getSchedulableNodes(category);

            if (scheduleNodes == null)
                return false;

            for (CoreNode scheduleNode : scheduleNodes)
            {
                try
                {
                    // If this expression cannot be evaluated, the catch skips the input_extern_use
                    // check for this node as well and moves on to the next schedulable node.
                    if ("true".equals(scheduleNode.evalToNode("Option_Present_Flags/Use_Ext_Ctrl_Wire_Input").getValueString()))
                        return true;

                    if (scheduleNode.hasChild("input_extern_use"))
                        return true;
                }
                catch (CoreExpressionException ignored)
                {
                }
            }
        }
        return false;
    }

    /**
     * Returns at once. The download runs later on the single pool thread, and the caller sees
     * neither its result nor any failure.
     */
    public static void downloadAffectedSchedules(String location, String catId, boolean startNow, UserSession us)
    {
        DOWNLOAD_THREAD_POOL.execute(new ScheduleDownloader(location, catId, startNow, us));
    }

    /**
     * Returns the devices in good state that lie under the location. For the system location it
     * returns every good device, with no out-of-service filtering. For a schedule group it returns
     * the devices under each exploded member.
     */
    public static List<CoreNode> getDevicesForLocation(CoreNode location)
    {
        List<CoreNode> rval = new ArrayList<CoreNode>();
        CoreDataSession session = location.getSession();

        // This list is consumed while matching: addDevicesUnderLocation removes each device it
        // assigns or rejects.
        List<CoreNode> devices = DeviceEquipmentStatusList.getItemsOfState(session, DeviceEquipmentStatus.GOOD_S);
        if (session.getSystemLocation() == location)
            return devices;

        if (ScheduleGroupBase.isGroup(location))
        {
            List<CoreNode> members = new ScheduleGroupBase(location.getSession()).getExplodedMembers(location);
            Iterator<CoreNode> iterator = members.iterator();
            // The loop stops early once every device has been claimed. Because matched devices are
            // removed, a device under two group members appears in the result only once.
            while (devices.size() > 0 && iterator.hasNext())
            {
                CoreNode groupNode = iterator.next();
                addDevicesUnderLocation(devices, groupNode, rval);
            }
        }
        else
            addDevicesUnderLocation(devices, location, rval);

        return rval;
    }

    /**
     * Moves matching entries from devices to rval. Out-of-service hardware devices are removed
     * without being added, so later group members never reconsider them.
     */
    private static void addDevicesUnderLocation(List<CoreNode> devices, CoreNode location, List<CoreNode> rval)
    {
        Iterator<CoreNode> iterator = devices.iterator();
        while (iterator.hasNext())
        {
            CoreNode node = iterator.next();
            // Entries of node type 68 are matched by plain tree ancestry. Every other entry is
            // treated as a CoreHWDevice and checked for out-of-service status and equipment
            // location.
            if (node.getNodeType() == 68)
            {
                if (location == node || location.isAncestorOf(node))
                {
                    rval.add(node);
                    iterator.remove();
                }
            }
            else
            {
                CoreHWDevice device = (CoreHWDevice) node;
                if (device.isOutOfService())
                    iterator.remove();
                else if (isDeviceUnderLocation(device, location))
                {
                    rval.add(device);
                    iterator.remove();
                }
            }
        }
    }

    /**
     * When the device and the location share a tree type, ancestry alone decides. Otherwise the
     * device matches if any of its equipment is the location or lies below it.
     */
    public static boolean isDeviceUnderLocation(CoreHWDevice device, CoreNode location)
    {
        if (location.getTreeType() == device.getTreeType())
            return (location == device || location.isAncestorOf(device));

        List<? extends CoreNode> eqList = device.getEquipment(false);
        for (CoreNode node : eqList)
        {
            if (location == node || location.isAncestorOf(node))
                return true;
        }
        return false;
    }

    /**
     * Returns the schedule_category child's value, or null when that child is missing or not
     * readable. The initial empty string is never returned on failure.
     */
    public static String getScheduleCategory(CoreNode node)
    {
        String categoryType = "";
        try
        {
            categoryType = ((CoreStringNode) node.getChild(RefName.SCHEDULE_CATEGORY)).getValue();
        }
        catch (CJException e)
        {
            if (trace.general)
                trace.error("Node not scheduleable: No schedule_category child node exists for :" + node, e);

            categoryType = null;
        }
        return (categoryType);
    }


    /**
     * When the node has no schedule_category child, this only traces the error and leaves the node
     * unchanged; no exception reaches the caller.
     */
    public static void setScheduleCategory(CoreNode node, String catName)
    {
        try
        {
            ((CoreStringNode) node.getChild(RefName.SCHEDULE_CATEGORY)).setValue(catName);
        }
        catch (CJException e)
        {
            if (trace.general)
                trace.error("Node not scheduleable: No schedule_category child node exists for :" + node, e);
        }
    }

    /**
     * Collects every weekly schedule in the list that covers dayOfWeek, keeping list order.
     * Entries of other schedule types are ignored.
     */
    private static List<CoreScheduleWeeklyNode> findAllWeeklySchedulesForDate(List scheduleNodes, int dayOfWeek)
    {
        List<CoreScheduleWeeklyNode> rval = new ArrayList<CoreScheduleWeeklyNode>();

        for (int i = 0; i < scheduleNodes.size(); i++)
        {
            CoreNode n = (CoreNode) scheduleNodes.get(i);
            if (n instanceof CoreScheduleWeeklyNode)
            {
                if (((CoreScheduleWeeklyNode) n).isDayRepresented(dayOfWeek))
                {
                    rval.add((CoreScheduleWeeklyNode) n);
                }
            }
        }
        return (rval);
    }

    /**
     * Scans from the end, so the last matching weekly schedule in list order wins. When none
     * covers the day, it throws instead of returning null.
     */
    private static CoreNode findLastWeekly(List scheduleNodes, int dayOfWeek) throws CoreNotFoundException
    {
        for (int i = scheduleNodes.size() - 1; i >= 0; i--)
        {
            CoreNode n = (CoreNode) scheduleNodes.get(i);
            if (n instanceof CoreScheduleWeeklyNode)
            {
                if (((CoreScheduleWeeklyNode) n).isDayRepresented(dayOfWeek))
                {
                    return (n);
                }
            }
        }
        throw new CoreNotFoundException("No weekly schedule for day " + dayOfWeek);
    }

    /**
     * return the effective schedule for a given day of week and resolution mode.
     *
     * @param scheduleNodes the list of schedule nodes to consider
     * @param dayOfWeek the day of the week
     * @param byMax the schedule resolution mode
     * @return the effective schedule for the day under the specified resolution mode
     * @throws CoreNotFoundException if no suitable schedule is found
     */
    public static DailyScheduleEntry resolveScheduleForDayOfWeek(List scheduleNodes, int dayOfWeek, boolean byMax)
            throws CoreNotFoundException
    {
        // In byMax mode every weekly schedule for the day is merged. For example, with [A Mon-Fri,
        // B Mon] and Monday, A becomes the base and B is merged into it. In the other mode only B,
        // the last match, is used.
        if (byMax)
        {
            List items = findAllWeeklySchedulesForDate(scheduleNodes, dayOfWeek);
            if (items.isEmpty())
            {
                throw new CoreNotFoundException("No weekly schedules for day " + dayOfWeek);
            }
            // The first match becomes the base entry, and each later match is merged into it in
            // list order.
            DailyScheduleEntry ds = new DailyScheduleEntry(((CoreScheduleNode) items.get(0)).getTransitionNodes());
            for (int i = 1; i < items.size(); i++)
            {
                DailyScheduleEntry tmp = new DailyScheduleEntry(((CoreScheduleNode) items.get(i)).getTransitionNodes());
                ds.mergeSchedule(tmp, byMax);
            }
            return (ds);
        }
        else
        {
            return (new DailyScheduleEntry(((CoreScheduleNode) findLastWeekly(scheduleNodes, dayOfWeek)).getTransitionNodes()));
        }
    }

    /**
     * Given a node and a list of ScheduleCategory's, return the first
     * ScheduleCategory entry that matches the node
     *
     * @param node - the CoreNode to check for the schedule category
     * @param categories - the List of ScheduleCategory objects to check
     * @return the ScheduleCategory object for the node if present or null
     */
    public static ScheduleCategory getScheduleCategoryMatch(CoreNode node, List categories)
    {
        // A node without a category gives null here, which short-circuits to a null result.
        String categoryType = ScheduleUtility.getScheduleCategory(node);

        if (categoryType == null)
            return (null);

        Iterator iter = categories.iterator();
        while (iter.hasNext())
        {
            ScheduleCategory category = (ScheduleCategory) iter.next();

            // Comparison is case-sensitive and the first matching category in list order is
            // returned, unlike the case-insensitive name checks in getSchedulesForNode.
            if (category.getKeyOrReferenceName().equals(categoryType))
            {
                return (category);
            }
        }
        return (null);
    }

    /**
     * A failed walk is only traced, so callers may get a partial list of what was collected before
     * the error.
     */
    public static List<CoreNode> getSchedulablePointList(CoreNode node)
    {
        SchedulePointNodeTester myTester = new SchedulePointNodeTester();
        try
        {
            myTester.start(node);
        }
        catch (TreeWalkerException e)
        {
            if (trace.general)
                trace.error("Exception: ", e);
        }
        return (myTester.getList());
    }


    /**
     * Collects the schedulable nodes of every equipment node reached, following nodes of type 2 to
     * their TARGET.
     */
    private static class SchedulePointNodeTester extends TreeWalker
    {

        private ArrayList<CoreNode> pointList = new ArrayList<CoreNode>();

        public SchedulePointNodeTester()
        {
        }

        protected void process(CoreNode node) throws TreeWalkerException
        {
            // Nodes of type 2 are replaced by the node their TARGET attribute points to. If that
            // attribute is missing, the branch is dropped without failing the walk.
            if (node.getNodeType() == 2)
            {
                try
                {
                    node = node.getCoreNodeAttribute(CoreNode.TARGET);
                }
                catch (CoreNotFoundException e)
                {
                    if (trace.general)
                        trace.error("ScheduleDownloadNodeTester: Target was not found for this link");
                    return;
                }
            }
            // Nodes in category 2105344 are cast to equipment and contribute their schedulable
            // nodes without being descended into. Nodes in category 32768 are neither collected
            // nor descended into.
            if (node.isInCategory(2105344))
            {
                List<CoreNode> schedNodes = ((CoreEquipmentNode) node).getSchedulableNodes(null);
                if (schedNodes != null)
                    pointList.addAll(schedNodes);
            }
            else if (!node.isInCategory(32768))
                walkChildrenList(node.getChildren());
        }

        public List getList()
        {
            return (pointList);
        }
    }

    /**
     * Sets hasSchedule when any node reached has a schedule. It does not descend below a node that
     * has one, or into nodes in category 8192.
     */
    public static class ScheduleTreeWalk extends TreeWalker
    {
        private boolean hasSchedule = false;

        public boolean isHasSchedule()
        {
            return hasSchedule;
        }

        /**
         * The walk keeps visiting siblings after a scheduled node is found; only descent below
         * that node stops.
         */
        protected void process(CoreNode node) throws TreeWalkerException
        {
            try
            {
                if (!node.hasSchedule())
                {
                    if (!node.isInCategory(8192))
                        walkChildrenList(node.getChildren());
                }
                else
                    hasSchedule = true;
            }
            catch (Exception ex)
            {
                if (trace.general)
                    trace.error(ex.toString(), ex);
                // Errors are logged with code 1000 and the walk carries on, so isHasSchedule may
                // reflect an incomplete walk.
                node.getSession().logError(1000, ex.toString());
            }
        }
    }

    /**
     * A null node is not walked and gives false.
     */
    public static boolean getScheduleStatus(CoreNode node)
    {
        ScheduleTreeWalk scheduleTreeWalk = new ScheduleTreeWalk();
        try
        {
            if (node != null)
                scheduleTreeWalk.start(node);
        }
        catch (TreeWalkerException ex)
        {
            if (trace.general)
                trace.error(ex.toString(), ex);
            node.getSession().logError(1000, ex.toString());
        }
        return scheduleTreeWalk.isHasSchedule();
    }


    /**
     * Deletes expired schedules on each node it visits. It descends through category-16 children,
     * or for category-2048 nodes through children of the listed group node types.
     */
    private static class ScheduleTester extends TreeWalker
    {
        private Calendar expirationDate;
        /**
         * Node type codes whose children are walked beneath category-2048 nodes.
         */
        private static final short[] GROUP_NODE_TYPES = new short[]
                {
                        31,
                        70,
                        75
                };

        public ScheduleTester(Calendar expDate)
        {
            expirationDate = expDate;
        }

        protected void process(CoreNode node) throws TreeWalkerException
        {
            try
            {
                // Pruning happens before descending, so each node's schedules are handled before
                // its children's.
                if (node.hasSchedule())
                    deleteExpiredSchedules(node.getChild(RefName.SCHEDULES));
                // Category 8192 is a leaf for this walk even when the node also belongs to
                // category 16 or 2048.
                if (node.isInCategory(8192))
                    return;
                if (node.isInCategory(16))
                    walkChildrenList(node.getChildrenByCategory(16));
                else if (node.isInCategory(2048))
                    walkChildrenList(node.getChildrenByType(GROUP_NODE_TYPES));
            }
            catch (CoreNotFoundException ex)
            {
                if (trace.general)
                    trace.error(ex.toString(), ex);
                node.getSession().logError(1000, ex.toString());
            }
        }

        /**
         * Deletes schedule children whose category definition is gone, or whose expiry check
         * returns 2. Removes the schedules node when nothing is left, then commits once.
         */
        private void deleteExpiredSchedules(CoreNode aNode)
        {
            CoreDataSession session = aNode.getSession();

            // Auditing is switched off on the session for these deletions; each deletion is
            // recorded through AuditLog.logComment instead.
            session.setAuditEnabled(false);
            try
            {
                List<CoreNode> list = aNode.getChildren();
                for (Iterator iter = list.iterator(); iter.hasNext();)
                {
                    CoreNode testNode = (CoreNode) iter.next();

                    // Non-schedule children such as the ignore-tree boolean are skipped, and they
                    // also keep the list non-empty below.
                    if (!(testNode instanceof CoreScheduleNode))
                        continue;

                    CoreScheduleNode node = (CoreScheduleNode) testNode;
                    // The expiry status is computed before the definition check, but a missing
                    // definition causes deletion whatever the status is.
                    int status = node.checkExpired(expirationDate);
                    try
                    {
                        node.getCoreNodeAttribute(CoreNode.DEFINITION);    //check if category exists
                    }
                    catch (CoreNotFoundException e)
                    {
                        //category/schedclone has been deleted so delete schedule.
                        String msg = "Can't find schedule category " +
                                node.getAttribute(CoreNode.DEFINITION) + ". Auto deleting schedule " +
                                node.getAttribute(CoreNode.DISPLAY_NAME, LanguageManager.getSystemLocale());
                        if (trace.general)
                            trace.error(msg, e);

                        AuditLog.logComment(null, aNode.getParent(), msg, "");
                        session.logInfo(1000, msg);
                        // Removing the entry through the iterator keeps the list in step with the
                        // deletions, so the emptiness check below is correct.
                        node.delete();
                        iter.remove();
                        continue;
                    }
                    // Any non-zero status is traced as expired, but only status 2 deletes the
                    // schedule.
                    if (status != 0)
                    {
                        if (trace.detail)
                            trace.info("Found expired schedule");

                        if (status == 2)
                        {
                            short type = node.getNodeType();
                            String dateMsg = "";

                            // Each listed type code casts to the schedule class whose dates are
                            // read. Other types leave the date text empty, so the message then
                            // ends with " for ".
                            switch (type)
                            {
                                case 21:
                                    dateMsg = ((CoreScheduleDateNode) node).getDate().toString();
                                    break;
                                case 22:
                                    dateMsg = ((CoreScheduleRangeNode) node).getStartDate().toString();
                                    dateMsg += " to " + ((CoreScheduleRangeNode) node).getEndDate().toString();
                                    break;
                                case 25:
                                    dateMsg = ((CoreScheduleWildcardNode) node).getDate().toString();
                                    break;
                                case 50:
                                    dateMsg = ((CoreScheduleContNode) node).getStartDate().toString();
                                    dateMsg += " to " + ((CoreScheduleContNode) node).getEndDate().toString();
                                    break;
                                case 51:
                                    dateMsg = ((CoreScheduleDatedWeeklyNode) node).getStartDate().toString();
                                    dateMsg += " to " +
                                            ((CoreScheduleDatedWeeklyNode) node).getEndDate().toString();
                                    break;
                                default:
                                    break;
                            }
                            StringBuffer msg = new StringBuffer();

                            msg.append("Auto deleted schedule \"");
                            msg.append(node.getAttribute(CoreNode.DISPLAY_NAME,
                                    LanguageManager.getSystemLocale()));
                            msg.append(" for ");
                            msg.append(dateMsg);
                            msg.append("\"");
                            CoreNode location = aNode.getParent();
                            AuditLog.logComment(null, location, msg.toString(), "");
                            node.delete();
                            iter.remove();
                        }
                        if (trace.detail)
                            trace.info("Deleted expired schedule");
                    }
                }
                // If the last child was deleted, the parent's HAS_SCHEDULE flag is cleared before
                // the schedules node itself is deleted.
                if (list.isEmpty())
                {
                    aNode.getParent().setFlag(CoreNode.HAS_SCHEDULE, false);
                    aNode.delete();
                }

                // A single commit covers all deletions on this node. A CJException thrown earlier
                // skips the commit and is only logged.
                session.commit();

            }
            catch (CJException e)
            {
                String msg = "Error while deleting expired schedules";
                if (trace.general)
                    trace.error(msg, e);
                session.logError(1000, msg);
            }
        }
    }

    /**
     * Walk the tree and delete all expired schedules.
     */
    public static void deleteAllExpiredSchedules()
    {
        CoreDataSession mySession = null;

        // The audit comment is written before any work, so it is recorded even if opening the
        // session fails.
        AuditLog.logComment(null, null, "Deleted all expired schedules", "");

        try
        {
            // Opens its own session with argument 1, and always closes it in the finally block.
            mySession = CoreDataSession.open(1);
            CoreNode n = mySession.getExpectedNode("$geo");

            // The cutoff date is computed once and shared by both walks.
            ScheduleTester myTester = new ScheduleTester(getExpirationDate(mySession));

            try
            {
                myTester.start(n);
            }
            catch (TreeWalkerException e)
            {
                if (trace.general)
                    trace.error("Exception: ", e);
            }

            // Now do the schedule groups
            try
            {
                // Runs in its own try block, so a failure during the geographic walk does not stop
                // the schedule groups from being pruned.
                myTester.start(new ScheduleGroupBase(mySession).getBase());
            }
            catch (TreeWalkerException e)
            {
                if (trace.general)
                    trace.error("Exception: ", e);
            }
        }
        catch (CoreDatabaseException e)
        {
            String msg = "Error in deleting expired schedules";

            if (trace.general)
                trace.error(msg, e);
            if (mySession != null)
                mySession.logError(1000, msg + e);
        }
        finally
        {
            if (mySession != null)
                mySession.close();

        }
    }

    /**
     * Returns the current time when every site uses the local time zone, and otherwise the same
     * time one day earlier. For example, a run on the 10th then uses the 9th as the cutoff.
     */
    private static Calendar getExpirationDate(CoreDataSession session)
    {
        boolean singleTimeZone = CoreSiteNode.areAllSitesInLocalTimeZone(session);
        Calendar cal = Calendar.getInstance();

        if (singleTimeZone)
            return cal;

        cal.add(Calendar.DATE, -1);
        return cal;

    }

    /**
     * Caches, for each equipment definition path, the set of schedule categories that its schedule
     * references declare.
     */
    public static class SchedCatCache
    {
        /**
         * Maps a definition path string to a Set of category strings. It is synchronized per call
         * and cleared by the listener below when the database closes.
         */
        private static Map cache = Collections.synchronizedMap(new HashMap());

        static
        {
            CoreDatabaseServer.addListener(new CoreDatabaseListener()
            {
                public void databaseClose()
                {
                    cache.clear();
                }
            });
        }

        /**
         * The key is the equipment node's DEFINITION attribute. A null testCat asks whether the
         * definition has any schedulable category at all.
         */
        public static boolean hasSchedulableNodes(CoreNode eqNode, String testCat)
        {
            String eqDef = eqNode.getAttribute(CoreNode.DEFINITION);

            Set cats = (Set) cache.get(eqDef);

            if (cats == null)
            {
                // The get, compute and put steps are not atomic. Two threads missing on the same
                // key may both compute the set, and the later put wins.
                cats = getSchedCatList(eqDef);
                cache.put(eqDef, cats);
            }
            if (testCat != null)
            {
                return (cats.contains(testCat));
            }
            else
            {
                return (!cats.isEmpty());
            }
        }

        public static void clearCacheForDef(CoreNode eqDef)
        {
            // The key is the definition node's full path, so it must match the DEFINITION
            // attribute string used by hasSchedulableNodes for removal to take effect.
            String def = eqDef.getFullPath();

            cache.remove(def);
        }

        /**
         * Get the list of schedulable categories for the given equipment definition
         * @param eqDef equipment definition
         * @return the set of schedule categories
         */
        private static Set getSchedCatList(String eqDef)
        {
            // The TreeSet keeps the category names sorted and removes duplicates.
            Set cats = new TreeSet();
            CoreDataSession tmpSession = null;

            try
            {
                tmpSession = CoreDataSession.open();
                CoreNode defNode = tmpSession.getRoot().evalToNode(eqDef);

                // Each child of the ~schednodes node contributes its SCHEDULE_CAT attribute.
                List schedRefs = defNode.getChild("~schednodes").getChildren();
                Iterator it = schedRefs.iterator();

                while (it.hasNext())
                {
                    CoreNode schedRef = (CoreNode)it.next();
                    String schedCat = schedRef.getAttribute(CoreNode.SCHEDULE_CAT);
                    cats.add(schedCat);
                }
            }
            catch (CJException ex)
            {
                String msg = "Error evaluating schedulable nodes";

                if (trace.general)
                    trace.error(msg, ex);
                ErrorManager.logError(1002, msg);
            }
            finally
            {
                if (tmpSession != null)
                    tmpSession.close();
            }
            // On error the partial or empty set is still returned, and hasSchedulableNodes caches
            // it until the entry is cleared or the database closes.
            return (cats);
        }
    }

    /**
     * Resolves the value that the given category's schedules produce for a group at dateNow. It
     * returns that value's string, or null when no transition covers the time.
     */
    public static String getScheduleState(CoreNode group, String category, Calendar dateNow ) throws CJException
    {
        // Calendar months start at 0, so 1 is added. For example, Calendar.MONTH 0 becomes month
        // 1.
        CJDateContent dc = new CJDateContent( dateNow.get(Calendar.YEAR), dateNow.get(Calendar.MONTH)+1, dateNow.get(Calendar.DATE), 0 );
        // Milliseconds are divided by 10, so 457 ms is passed as 45.
        CJTimeContent tc = new CJTimeContent( dateNow.get(Calendar.HOUR_OF_DAY), dateNow.get(Calendar.MINUTE), dateNow.get(Calendar.SECOND), dateNow.get(Calendar.MILLISECOND)/10 );

        CoreDataSession session = group.getSession();

        // Throws if no category with this name exists under the category base.
        CoreNode schedCatNode = ScheduleCategory.getScheduleCategoryBase(session).getChild(category);
        ScheduleCategory cat = new ScheduleCategory(schedCatNode);

        Resolver res = new BACnetResolver();

        ScheduleResolutionManager srm = new ScheduleResolutionManager(session, res, cat);

        // The resolution point supplies the schedules that apply to the group.
        ResolutionPoint rp = srm.getGroupResolutionPoint( group );

        List schedules = rp.applicableSchedules;

        DailyScheduleEntry effSched;
        // With no applicable schedules, the entry is built from the category alone.
        if ( (schedules == null) || (schedules.size() == 0) )
        {
            effSched = new DailyScheduleEntry(cat);
        }
        else
        {
            // Schedules are ordered by PRIORITY and then filtered to those that apply to the date,
            // before being applied over the category's default value.
            List sortedSchedules = CoreNode.sortByAttribute(schedules, CoreNode.PRIORITY);

            Iterator it = sortedSchedules.iterator();
            while (it.hasNext())
            {
                CoreScheduleNode sched = (CoreScheduleNode)it.next();
                if ( !sched.appliesToDate( dc.toCalendar() ))
                    it.remove();
            }

            CoreNode defaultValue = cat.getDefaultValueNode();
            effSched = DailyScheduleEntry.applySchedules( sortedSchedules, defaultValue, dc );
        }

        Transition t = effSched.getTransitionForTime( tc );
        if (t == null)
            return null;
        
        return(t.getValue().getValueString());
    }

    public static boolean hasCcnEquipmentBelow(CoreNode location)
    {
        // An equipment node answers directly, from whether it is attached to a control device,
        // without walking.
        if (location instanceof CoreEquipmentNode)
            return ((CoreEquipmentNode)location).isAttachedToControlDevice();

        // A walk error is only traced, so the flag reports what was found before the failure.
        CcnCapableEquipmentTreeWalker walker = new CcnCapableEquipmentTreeWalker(false);
        try
        {
            walker.start(location);
        }
        catch (TreeWalkerException e)
        {
            if (trace.general)
                trace.error("Exception: ", e);
        }
        return walker.isCcnBelow();
    }

    /**
     * Returns schedule node paths grouped by the path of the site that owns each piece of
     * equipment. Sites appear in the order they were first seen, and a failed walk returns the
     * partial map.
     */
    public static Map<String,List<String>> findCcnScheduleMicroblockPathsBelow(CoreNode location)
    {
        CcnScheduleMicroblockTreeWalker walker = new CcnScheduleMicroblockTreeWalker(false);
        try
        {
            walker.start(location);
        }
        catch (TreeWalkerException e)
        {
            if (trace.general)
                trace.error("Exception: ", e);
        }
        return walker.getScheduleMicroblocks();
    }

    /**
     * Create a new schedule node in the schedules node
     * under the specified location node.
     *
     * @param location the location node to add the schedule to
     * @param data The parameters to use in creating and setting up the schedule.  
     * @return CoreScheduleNode the newly created schedule node
     * @throws CJException if there is a problem creating the schedule node
     */
    public static CoreScheduleNode addSchedule(CoreNode location, Schedule data) throws CJException
    {
        CoreNode schedules = getSchedulesNode(location, true);
        // The reference name is made unique under the schedules node from the prefix "sched".
        String refName = schedules.makeUniqueRefName("sched");
        CoreScheduleNode snode = CoreScheduleNode.cloneSchedule(schedules, data.getType(), refName);
        // Settings are applied before details, and only then are all schedules renumbered, so the
        // new schedule's sort place reflects its final settings.
        data.applyScheduleSettings(snode);
        data.applyScheduleDetails(snode);
        sortSchedules(location);
        return snode;
    }

    /**
     * Delete the supplied schedule.  If this is the last schedule under
     * the schedules node then delete the schedules node & set the hasSchedule flag for the location to false
     * @param schedule CoreScheduleNode
     * @throws CJException if the schedule cannot be deleted
     */
    public static void deleteSchedule(CoreScheduleNode schedule) throws CJException
    {
        // The parent is taken before the delete, because it is needed to decide whether the
        // schedules node is now empty.
        CoreNode tildeSched = schedule.getParent();
        schedule.delete();
        // Once the last child is gone, the schedules node is deleted and the location's
        // HAS_SCHEDULE flag is cleared. A schedules node still holding only the ignore-tree flag
        // counts as non-empty.
        if (!tildeSched.hasChildren())
        {
            tildeSched.delete();
            tildeSched.getParent().setFlag(CoreNode.HAS_SCHEDULE, false);
        }
    }

    /**
     * after schedule have been added or deleted, the schedules need to be ordered
     *
     * @param location CoreNode
     * @throws CoreNotFoundException if problem occurs
     */
    private static void sortSchedules(CoreNode location) throws CoreNotFoundException
    {
         // getSchedulesForNode returns the schedules already sorted, without the ignore-tree flag.
         // Numbering them 0, 1, 2 and so on stores that order, so three schedules get sort values
         // 0, 1 and 2.
         List<CoreNode> schedules = getSchedulesForNode(location, null);
         if (schedules != null)
         {
             int counter = 0;
             for (CoreNode sched : schedules)
             {
                 sched.setSort(counter);
                 counter++;
             }
         }
    }

    /**
     * Collects the paths of schedulable nodes that have a schedulewrite child, for attached,
     * non-phantom, undiscovered equipment, grouped by site path.
     */
    private static class CcnScheduleMicroblockTreeWalker extends TreeWalker
    {
        Map<String,List<String>> scheduleMicroblocks = new LinkedHashMap<String, List<String>>();

        public CcnScheduleMicroblockTreeWalker(boolean oneSession)
        {
            super(oneSession);
        }

        public Map<String,List<String>> getScheduleMicroblocks()
        {
            return scheduleMicroblocks;
        }

        /**
         * Equipment nodes in category 2105344 are handled here and not descended into. Any other
         * node walks its sorted category-16 children.
         */
        protected void process(CoreNode node) throws Exception
        {
            if (node.isInCategory(2105344))
            {
                CoreEquipmentNode eq = (CoreEquipmentNode) node;

                if (eq.isAttached() && !eq.isPhantom() && !eq.isDiscovered())
                {
                    List<CoreNode> scheduleNodes = eq.getSchedulableNodes(null);

                    if (scheduleNodes != null)
                    {
                        for (CoreNode scheduleNode : scheduleNodes)
                        {
                            if (scheduleNode.hasChild("schedulewrite"))
                            {
                                List<String> schedList = getScheduleListForSite(eq);
                                schedList.add(scheduleNode.getPath());
                            }
                        }
                    }
                }
            }
            else
                walkChildrenList(CoreNode.sort(node.getChildrenByCategory(16)));
        }

        /**
         * Creates the site's list on first use. A failure to find the device or site propagates
         * out of process and into the walker.
         */
        private List<String> getScheduleListForSite(CoreEquipmentNode eq) throws CoreNotFoundException
        {
            String sitePath = eq.findMyDevice().findMySite().getPath();
            List<String> schedList = scheduleMicroblocks.get(sitePath);

            if (schedList == null)
            {
                schedList = new ArrayList<String>();
                scheduleMicroblocks.put(sitePath, schedList);
            }
            return schedList;
        }
    }

    /**
     * Sets ccnBelow when any attached, non-phantom, undiscovered equipment node reached is
     * attached to a control device.
     */
    private static class CcnCapableEquipmentTreeWalker extends TreeWalker
    {
        boolean ccnBelow;

        public CcnCapableEquipmentTreeWalker(boolean oneSession)
        {
            super(oneSession);
        }

        public boolean isCcnBelow()
        {
            return ccnBelow;
        }

        protected void process(CoreNode node) throws Exception
        {
            if (node.isInCategory(2105344))
            {
                CoreEquipmentNode eq = (CoreEquipmentNode) node;

                if (eq.isAttached() && !eq.isPhantom() && !eq.isDiscovered() && eq.isAttachedToControlDevice())
                {
                    // Returning here stops descent at this node only; the walker may still visit
                    // other branches.
                    ccnBelow = true;
                    return;
                }
            }
            else
                walkChildrenList(CoreNode.sort(node.getChildrenByCategory(16)));
        }
    }

    /**
     * Runs one queued download on the pool thread. It resolves the location path in its own
     * session and adds schedule tasks for the affected nodes.
     */
    private static class ScheduleDownloader implements Runnable
    {
        String location;
        String catId;
        boolean startNow;
        UserSession userSession;

        private ScheduleDownloader(String location, String catId, boolean startNow, UserSession us)
        {
            this.location = location;
            this.catId = catId;
            this.startNow = startNow;
            this.userSession = us;
        }

        public void run()
        {
            CoreDataSession cds = null;
            Downloader downloader = new Downloader(userSession);

            try
            {
                // A new session is opened because this runs on the pool thread rather than in the
                // caller's session. It is closed in the finally block.
                cds = CoreDataSession.open();
                CoreNode locationNode = cds.getRoot().evalToNode(location);

                // The default rule selects all affected schedules, and a non-null catId narrows it
                // to that category.
                NodeWalkerRule rule = Downloader.AFFECTED_SCHEDULES;
                if (catId != null)
                    rule = new AffectedScheduleNodeWalkerRule(catId);
                // With startNow the tasks are added as pending; otherwise they are added as
                // suspended.
                if (startNow)
                    downloader.getAddPendingAction(TaskSet.SCHEDULES).performActionRecursively(locationNode, rule);
                else
                    downloader.getAddSuspendedAction(TaskSet.SCHEDULES).performActionRecursively(locationNode, rule);
            }
            catch (CJException e)
            {
                // don't care if this fails
            }
            finally
            {
                // The downloader is closed even when resolving the location fails.
                downloader.close();
                if (cds != null)
                    cds.close();
            }
        }

    }

    /**
     * Find the default schedule value if it is available.
     * @param location the location whose children are searched
     * @param catkey the schedule category key to match
     * @return the default schedule value, or null if not found
     */
    public static String findDefaultScheduleValue(CoreNode location, String catkey)
    {
        // Always checks the controller status; the package-private overload can skip that check.
        return findDefaultScheduleValue(location, catkey, true);
    }

    /**
     * Find the default schedule value if it is available.
     * @param location the location whose children are searched
     * @param catKey the schedule category key to match
     * @param checkControllerStatus whether the controller state must allow the check
     * @return the default schedule value, or null if not found
     */
    static String findDefaultScheduleValue(CoreNode location, String catKey, boolean checkControllerStatus)
    {
        String defaultScheduleValue = null;
        // When the check fails, no children are examined and the result is null.
        boolean canCheckSchedules = canCheckSchedulesForLocation(location, checkControllerStatus);

        if (canCheckSchedules)
        {
            try
            {
                // Every matching child overwrites the result, so the last match in sorted order
                // wins.
                for (CoreNode potentialScheduleNode : location.getSortedChildren())
                {
                    // Only children that hold a child of type 229 are considered. Their
                    // ~schedule_category value is matched case-insensitively against catKey.
                    if (potentialScheduleNode.hasChildrenOfType((short)229))
                    {
                        String mbScheduleCategory = potentialScheduleNode.getExpectedChild("~schedule_category").getValueString();
                        if (catKey.equalsIgnoreCase(mbScheduleCategory))
                        {
                            CoreNode scheduleObjectNode = potentialScheduleNode.getChildByType((short)229);
                            // The raw value comes from the relinquish_default child of the
                            // type-229 node and is then turned into a display name when possible.
                            CoreNode scheduleDefaultNode = scheduleObjectNode.getExpectedChild("relinquish_default");
                            defaultScheduleValue = scheduleDefaultNode.getValueString();
                            boolean hasDefaultSchedule = defaultScheduleValue != null;

                            if (hasDefaultSchedule)
                                defaultScheduleValue = getDefaultScheduleString(defaultScheduleValue, potentialScheduleNode, scheduleDefaultNode);
                        }
                    }
                }
            }
            catch (Throwable t)
            {
                //Don't throw exceptions. This is just a convenience function.
                //Just return what has been resolved so far
            }
        }
        return defaultScheduleValue;
    }

    /**
     * Determine if we can check the schedules of this controller and objects
     * @param location the location to check
     * @param checkControllerStatus whether the controller state must be checked
     * @return true if we can check schedules for this location otherwise false
     */
    private static boolean canCheckSchedulesForLocation(CoreNode location, boolean checkControllerStatus)
    {
        // Without a controller check every location qualifies.
        boolean canCheckSchedules = true;

        if (checkControllerStatus)
        {
            boolean deviceConnected = false;
            boolean deviceIsNotScheduled = true;

            try
            {
                // A location with no device ends in the catch, leaving deviceConnected false, so
                // the result is false.
                CoreHWDevice device = (CoreHWDevice) location.findMyDevice();

                deviceConnected = device.getConnectionStatus() == FieldStatus.CONNECTION_GOOD;
                deviceIsNotScheduled = !isMarkedForScheduleTasks(device);
            }
            catch (CoreNotFoundException ex)
            {
                deviceConnected = false;
            }

            // If Equipment is marked for schedules do not execute
            // If  the Device is marked for schedules we cannot guarantee that the equipment is as well
            // If the controller is not good we cannot do the download
            canCheckSchedules = !isMarkedForScheduleTasks(location) && deviceIsNotScheduled && deviceConnected;
        }

        return canCheckSchedules;
    }

    /**
     * Return true if this node is scheduled for a download.
     * @param node the node to check
     * @return true if this node is scheduled for a download.
     */
    private static boolean isMarkedForScheduleTasks(CoreNode node)
    {
        try
        {
            // Looks up the network task for the node and reports whether its task set includes
            // schedules.
            return new NetworkStatus().getTaskFor(node).getTaskSet().isSchedules();
        }
        catch (NetworkTaskNotFoundException ex)
        {
            // A node with no network task is not marked.
            return false;
        }
    }

    /**
     * Get the string representing the default schedule value
     * @param defaultScheduleValue the raw default value
     * @param potentialScheduleNode the node holding the schedule
     * @param scheduleDefaultNode the relinquish default node
     * @return the display name of the matching state, or the raw value
     */
    private static String getDefaultScheduleString(String defaultScheduleValue,
                                                   CoreNode potentialScheduleNode,
                                                   CoreNode scheduleDefaultNode) throws CJException
    {
        // Without a DEFINITION attribute the raw value is returned unchanged.
        if (scheduleDefaultNode.hasAttribute(CoreNode.DEFINITION))
        {
            CoreNode defNode = scheduleDefaultNode.getCoreNodeAttribute(CoreNode.DEFINITION);
            // The definition node is refreshed with flag 17 before its state children are read.
            defNode.makeFresh(17);
            List<CoreNode> list = defNode.getSortedChildren();
            // If the definition has no states, the states are taken instead from the definition of
            // the relinquish_default child directly under potentialScheduleNode.
            if (list.size() == 0)
            {
                defNode = potentialScheduleNode.getExpectedChild("relinquish_default").getCoreNodeAttribute(CoreNode.DEFINITION);
                defNode.makeFresh(17);
                list = defNode.getSortedChildren();
            }

            // The first state whose KEY equals the raw value, ignoring case, supplies the display
            // name. For example, raw value "2" with states keyed "1" and "2" gives the second
            // state's name. With no match, the raw value is kept.
            for (CoreNode state : list)
                if (defaultScheduleValue.equalsIgnoreCase(state.getAttribute(CoreNode.KEY)))
                {
                    defaultScheduleValue = state.getDisplayName();
                    break;
                }
        }
        return defaultScheduleValue;
    }
}
