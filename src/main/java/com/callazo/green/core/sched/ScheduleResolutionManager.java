package com.callazo.green.core.sched;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.TreeType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * Handles reconciliation of schedule inheritance for geographic tree
 * The spreadsheet gets input like: Schedule1/Schedule2
 * where, Schedule1 is the resolution of all ancestors, and Schedule2 is the resolution at this point.
 * This class deals w/ moving the complications of that into this class alone and an easy to use api.
 */

public class ScheduleResolutionManager {
    private static final CJTrace trace = new CJTrace(ScheduleResolutionManager.class);

    /**
     * Keyed by CoreNode for geographic nodes and groups alike; a geographic node with no own
     * schedules and no group schedules shares its parent's ResolutionPoint object.
     */
    private HashMap points;       // Node to ResolutionPoint map
    private CoreNode geoRoot;       // Root of our geographic tree
    private Resolver resolver;         // The resolver that produces and applies the results
    private ScheduleCategory cat;           // Category to be resolved
    /**
     * Parallel to groupMembers: index i of each list describes the same group, so entries must
     * always be added and removed in pairs.
     */
    private ArrayList groups;		// schedule groups, cached list
    /**
     * Each entry is a sorted long[] of member dbids, sorted so Arrays.binarySearch can test
     * membership; a zero means the member's target could not be found.
     */
    private ArrayList groupMembers;	// schedule group members
    private Map memberGroups;		// group memberships
    /**
     * Bounds the recursion in getGroupResolutionPoint to the number of groups, so a group that
     * contains itself, directly or through other groups, stops instead of overflowing the stack.
     */
    private int searchDepth;		// used in the recursive search(es) any looping in the groups is bad...
    private int maxSearchDepth;
    boolean scheduleFound = false;

    /**
     * Creates an uninitialized ScheduleResolutionManager
     */
    public ScheduleResolutionManager() {
    }

    /**
     * Creates a partially resolved ScheduleResolutionManager including categories of scheduleCat and below
     *
     * @param session       - session with which to do reconciliation
     * @param resolver      - generates results from this reconcile
     * @param scheduleCat - category to be resolved
     */
    public ScheduleResolutionManager(CoreDataSession session, Resolver resolver, ScheduleCategory scheduleCat) {
        List nodeSchedules = null;

        this.resolver = resolver;
        this.cat = scheduleCat;

        points = new HashMap();
        memberGroups = new HashMap();

        // build the cache of which members are applicable in which groups...
        groups = null;
        groupMembers = null;
        maxSearchDepth = 0;
        searchDepth = 0;
        try {
            // If this lookup or the group loading fails, the exception is only traced; groups
            // stays null and every group lookup later behaves as if no groups exist.
            geoRoot = session.getRoot().evalToNode("/trees/geographic");

            List allGroups = new ScheduleGroupBase(session).getAllGroups();

            // Recursion through nested groups deeper than the number of groups can only come from
            // a membership cycle.
            maxSearchDepth = allGroups.size();

            if (allGroups.size() > 0) {
                groups = new ArrayList();
                groupMembers = new ArrayList();

                Iterator groupIter = allGroups.iterator();
                while (groupIter.hasNext()) {
                    // Members of the group:
                    CoreNode group = (CoreNode) groupIter.next();
                    List children = (List) group.evalToNodes("members/*");
                    if (children.size() > 0) {
                        long dbids[] = new long[children.size()];
                        int index = 0;
                        Iterator memberIter = children.iterator();
                        while (memberIter.hasNext()) {
                            try {
                                // If getCoreNodeAttribute throws, index has already been
                                // incremented, so that slot stays zero and is skipped by
                                // addGroupMembers.
                                dbids[index++] = ((CoreNode) memberIter.next()).getCoreNodeAttribute(CoreNode.TARGET).getDbid();
                            } catch (CoreNotFoundException ignored) {
                                // leaving dbid as zero means that we don't know where to put this schedule
                            }
                        }
                        // Required before any binarySearch on this array; zeros from unresolved
                        // members sort to the front.
                        Arrays.sort(dbids);
                        // Groups without members are never added, so they cannot appear as a
                        // parent of anything.
                        groups.add(group);
                        groupMembers.add(dbids);
                    }  // if children.size() > 0
                } // loop over groups

                // Cache the member to group lookup:
                buildMemberGroupCache();

                // Minimize the workload by discarding those groups with no results...
                for (int i = 0; i < groups.size();) {
                    // If the result is null, then we will lose the group into the void...
                    if (getGroupResolutionPoint((CoreNode) groups.get(i)).applicableSchedules == null) {
                        // Removing at i shifts the later entries down, so i is not advanced on
                        // this branch; groupMembers is trimmed in step to keep the two lists
                        // aligned.
                        groups.remove(i);
                        groupMembers.remove(i);
                    } else {
                        i++;
                    }
                } // loop over groups - to delete the empty ones

                // Callers test groups == null for "no groups", so an empty list is turned back
                // into null.
                if (groups.size() == 0) {
                    groups = null;
                    groupMembers = null;
                }
            } // foundGroups
        } catch (CoreExpressionException ex) {
            if (trace.general) trace.error("ScheduleResolutionManager failed to initialize: " + ex);
        }

        // The geographic root node gets the bottom level of resolution,
        // which is simply what it has...
        nodeSchedules = ScheduleUtility.getSchedulesForNode(geoRoot, scheduleCat);

        // The root always gets a non-null list, so a resolution that walks up to the root never
        // merges against a null parent list.
        if (nodeSchedules == null) {
            nodeSchedules = new ArrayList(0);
        }
        // Seeds the root; getResolutionPoint returns this cached point before its own tree-root
        // check would return null.
        points.put(geoRoot, new ResolutionPoint(nodeSchedules, null));
    }

    /**
     * Returns the resolution point assocaited w/ a given group.  Finds the result of merging all
     * of the results of all schedule groups with this enclosed group.
     */
    public ResolutionPoint getGroupResolutionPoint(CoreNode group) {
        ResolutionPoint rp = (ResolutionPoint) points.get(group);
        if (rp != null) return rp;

        // When groups is null, groupMembers is also null, so the loop below is skipped and the
        // result is the group's own schedules.
        if (groups != null) {
            // Do as little work as possible to get even more work..
            // This recursion is *terrible*, but it returns some results
            if(searchDepth > maxSearchDepth)
                return null;
        }

        List result = ScheduleUtility.getSchedulesForNode(group, cat);

        // Discover what our group resolution is, by running through all of the parent groups...
        for (int i = 0; groupMembers != null && i < groupMembers.size(); i++) {
            // A hit means this group is listed as a member of group i, so group i's schedules flow
            // down into this one.
            if (Arrays.binarySearch((long[]) groupMembers.get(i), group.getDbid()) >= 0) {
                // This group is a parent of ours - get the result of that group and add it in

                searchDepth++;
                rp = getGroupResolutionPoint((CoreNode) groups.get(i));
                searchDepth--;
                if (rp != null && rp.applicableSchedules != null) {
                    if (result == null) {
                        // Cloned so that merging later parents does not change the parent group's
                        // cached list.
                        result = (List) ((ArrayList) rp.applicableSchedules).clone();
                    } else {
                        mergeScheduleLists(result, rp.applicableSchedules);
                    }
                }
            }

        } // loop over the groups for results

        // Deposit this result as the resolution point for this group
        rp = new ResolutionPoint(result, null);
        // Cached even when result is null; the constructor relies on that null to drop groups with
        // no schedules.
        points.put(group, rp);
        return rp;
    }


    /**
     * Builds a map of group members to a lists (by dbid) of group nodes that have them as members.
     */
    private void buildMemberGroupCache() {
        Object groupNodeDbidObj, memberNodeDbidObj;
        CoreNode groupNode;
        Map tempMap = new HashMap();
        Iterator keyIter;
        List members;

        // First use a map of groups to their members, all-inclusive:
        for (int i = 0; i < groups.size(); i++) {
            members = new ArrayList();
            groupNode = (CoreNode) groups.get(i);

            // Collects members recursively, including the members of nested groups.
            addGroupMembers(groupNode, members);

            // After this recursive listing loop, the group itself could be in the member list...
            members.remove(groupNode.getDbidObject());

            // Keyed by the group's dbid object, the same Long form used for members, so both maps
            // use one key type.
            tempMap.put(groupNode.getDbidObject(), members);
        }

        // Schedule groups could have a member be a subgroup of itself, which would
        // result in infinite recursion. We avoid this by using a temporary map of
        // group-to-members and then building the members-to-groups cached list...
        keyIter = tempMap.keySet().iterator();
        while (keyIter.hasNext()) {
            groupNodeDbidObj = keyIter.next();

            members = (List) tempMap.get(groupNodeDbidObj);
            Iterator memberIter = members.iterator();
            while (memberIter.hasNext()) {
                memberNodeDbidObj = memberIter.next();
                List memGroups = (List) memberGroups.get(memberNodeDbidObj);
                if (memGroups == null) {
                    memGroups = new ArrayList();
                    memberGroups.put(memberNodeDbidObj, memGroups);
                }
                // Only add the groups once...
                if (!memGroups.contains(groupNodeDbidObj)) {
                    memGroups.add(groupNodeDbidObj);
                }
            }
        }
    }

    private void addGroupMembers(CoreNode groupNode, List membersInGroup) {
        // A nested group that was dropped for having no members or no schedules is not found here,
        // so its members are not collected.
        int groupIndex = groups.indexOf(groupNode);
        if (groupIndex != -1) {
            long memberDbids[] = (long[]) groupMembers.get(groupIndex);
            for (int j = 0; j < memberDbids.length; j++) {
                long dbid = memberDbids[j];
                if (dbid != 0) {
                    Long memberDbidObj = new Long(dbid);
                    try {
                        CoreNode memberNode = groupNode.getSession().getNode(memberDbidObj.longValue());

                        // The containment check comes before the recursion, so a group already
                        // visited is not expanded again and cycles terminate.
                        if (!membersInGroup.contains(memberDbidObj)) {
                            membersInGroup.add(memberDbidObj);
                            // nested schedule group: collect its members too
                            if (memberNode.getTreeType() == 4) {
                                addGroupMembers(memberNode, membersInGroup);
                            }
                        }
                    } catch (CoreNotFoundException e) {
                        CJProduct.logFault("Cannot find schedule group member: ", e);
                        // A missing member aborts the whole cache build with an unchecked
                        // exception.
                        throw new CJRuntimeException("Cannot find schedule group member: ", e);
                    }
                }
            } // loop over members
        } // if the indexOf is not -1 {found}
    }

    /**
     * Returns a list of the group nodes that the
     * passed in member belongs to.
     */
    public List getGroupsForMember(CoreNode member) {
        final List results = (List) memberGroups.get(member.getDbidObject());
        List resultGroups;
        CoreNode groupNode;

        if (results == null) {
            // Shared immutable list; callers must not add to it.
            return Collections.EMPTY_LIST;
        }

        resultGroups = new ArrayList(results.size());

        Iterator iter = results.iterator();
        while (iter.hasNext()) {
            Long groupDbidObj = (Long) iter.next();
            try {
                groupNode = member.getSession().getNode(groupDbidObj.longValue());
                resultGroups.add(groupNode);
            } catch (CoreNotFoundException e) {
                // Virtually impossible...
                CJProduct.logFault("Cannot find schedule group member: ", e);
                throw new CJRuntimeException("Cannot find schedule group member: ", e);
            }
        }

        return resultGroups;
    }

    /**
     * This method builds a list of a specified schedule multistate and their associated priority,
     * this is the ready for merging with a node schedule list.
     * The states in this list may or may not have actual schedules, it doesn't matter at this point.
     */
    public List getGroupSchedules(CoreNode node) {
        // Nothing to do:
        if (groups == null) return null;

        // Loop over the groups and if the node is in the group, merge the results
        boolean isShared = true;    // rval still refers to a group's own list; clone before merging
        // Starts as the group's own cached list, so it must never be modified until cloned.
        List rval = null;
        ResolutionPoint rp;

        for (int i = 0; i < groupMembers.size(); i++) {
            // Only direct membership is checked here; nested groups already carry their parents'
            // schedules through getGroupResolutionPoint.
            if (Arrays.binarySearch((long[]) groupMembers.get(i), node.getDbid()) >= 0) {
                // Points are read from the cache, not computed; the constructor has already filled
                // them for every kept group.
                rp = (ResolutionPoint) points.get(groups.get(i));
                if (rp != null && rp.applicableSchedules != null) {
                    if (rval == null) {
                        // With a single matching group the cached list is returned directly;
                        // callers clone it before modifying it.
                        rval = rp.applicableSchedules;
                    } else {
                        if (isShared) {
                            // Cloned on the second match only, so the shared cached list stays
                            // unchanged; later merges go into the private copy.
                            rval = (List) ((ArrayList) rval).clone();
                            isShared = false;
                            mergeScheduleLists(rval, rp.applicableSchedules);
                        } else {
                            mergeScheduleLists(rval, rp.applicableSchedules);
                        }
                    }
                } // if schedule list available for this group
            } // if the dbid found in the group
        } // for the groups

        // Null if the node is in no group that has schedules.
        return rval;
    }

    /**
     * merge the base and additional schedules into a list by priority
     *
     * @param base list to merge into; modified in place
     * @param add schedules to merge in
     * @return the base list
     */
    public List mergeScheduleLists(List base, List add) {

        // Because we'll be expanding the list, we'll need to be clever in the way that this happens
        ((ArrayList) base).ensureCapacity(base.size() + add.size());

        // base must be an ArrayList because of the cast to ArrayList above.
        CoreNode baseNode = null;		// cached for speed, reused resource
        CoreNode addNode = null;		// cached for speed, reused resource

        // ordered points
        int baseIndex = 0;

        // base and add are assumed to be in ascending PRIORITY order; baseIndex only moves
        // forward, so an add item is never placed before an earlier one.
        Iterator addIter = add.iterator();
        while (addIter.hasNext()) {

            // 0. Assume add is added at the next point...
            addNode = (CoreNode) addIter.next();


            // 1. scan ahead in base for where add should fit in by priority...
            if (base.contains(addNode)) {
                // Duplicates are dropped by equality, not by priority, so a schedule keeps its
                // first position.
                continue;
            } else {
                // The addNode definitely needs to be added, if we can't find it in here
                for (; baseIndex < base.size(); baseIndex++) {
                    // Example: base priorities [1,5], add [3]: 3 <= 5, so 3 is inserted at index
                    // 1, giving [1,3,5].
                    baseNode = (CoreNode) base.get(baseIndex);

                    // If the node is of higher or equal priority
                    if (addNode.getIntAttribute(CoreNode.PRIORITY) <=
                            baseNode.getIntAttribute(CoreNode.PRIORITY)) {
                        // Add at the current place:
                        base.add(baseIndex, addNode);
                        // Marks the node as placed so the fallback append below is skipped.
                        addNode = null;
                        // Steps past the inserted node so the next add item is not compared with
                        // it.
                        baseIndex++;
                        break;
                    }
                }
                // If we didn't add it already, then we place it in at the end
                if (addNode != null) {
                    // Reached when every remaining base item has a lower priority value than
                    // addNode.
                    base.add(addNode);
                    baseIndex++;
                }
            }
        } // loop over schedules of add schedule list

        return base;
    }

    /**
     * Return the resolution point for this node.
     * This is the merger of the node's associated schedule list with that of it's parent.
     */
    public ResolutionPoint getResolutionPoint(CoreNode node) {
        // Results are cached per node, so repeated calls on siblings climb to a cached ancestor
        // instead of reaching the root.
        List groupSchedules;	// multistate values from schedule groups
        List schedules;
        List parentSchedules;
        ResolutionPoint rp = (ResolutionPoint) points.get(node);

        if (rp != null) return rp;

        // point not found the easy way:
        {
            // Only reached for a tree root other than geoRoot, because geoRoot is already cached.
            if (TreeType.isTreeRoot(node)) {
                // If the node is root in the geographic tree, then there is no resolution point
                return null;
            }

            // If we are in the situation where the schedule is null but the
            // parent schedule is in the map, we want to just put this resolution point
            // into the map and return the parent, as we'd be just wasting space otherwise.

            // Depending, we should add the schedule and create a default

            schedules = ScheduleUtility.getSchedulesForNode(node, cat);

            // Also, there could be values from the groups which we need to merge in:
            groupSchedules = getGroupSchedules(node);

            // An ignore mark stops inheritance: only the node's own schedules and its group
            // schedules are used, never the parent's.
            if (ScheduleUtility.isMarkedForIgnore(node)) {
                // If it's marked for ignore, the parent's schedules are not inherited
                if (schedules == null) {
                    if (groupSchedules == null) {
                        // Empty rather than null, so children that inherit from this node merge
                        // against a list.
                        schedules = new ArrayList(0);
                    } else {
                        // Cloned because groupSchedules may be a group's cached list.
                        schedules = (List) ((ArrayList) groupSchedules).clone();
                    }
                } else if (groupSchedules != null) {
                    // schedules comes from getSchedulesForNode and is changed in place here.
                    mergeScheduleLists(schedules, groupSchedules);
                }

                rp = new ResolutionPoint(schedules, null);
                points.put(node, rp);
                return rp;
            } else if (schedules == null) {
                // If there is no schedule, the resolution point is the parent; we can return
                // just the parent resolution point

                // get parent
                rp = getResolutionPoint(node.getParent());

                // deposit this parent's result into the table so this if won't happen next search
                if (groupSchedules == null) {
                    // If there are no group schedules, this node is exactly the same
                    // as it's parent's resolution point:
                    points.put(node, rp);
                } else {
                    // Clone first, because groupSchedules may be a group's shared cached list.
                    schedules = (List) ((ArrayList) groupSchedules).clone();
                    // rp.applicableSchedules is not null here: the root's list is non-null, and
                    // every point built on the way down gets a non-null list.
                    mergeScheduleLists(schedules, rp.applicableSchedules);

                    // and now we have group merged w/ parent...
                    rp = new ResolutionPoint(schedules, null);
                    points.put(node, rp);
                }
                // In the no-group case this returns the parent's own point object, so setting
                // resolvedSchedules on it also changes the parent.
                return rp;
            } // if the schedule is null for this location

            // There is a schedule present here... let's get anywhere else schedules might be...
            if (groupSchedules != null)
                schedules = mergeScheduleLists(schedules, groupSchedules);

            // The parent is resolved after the node's own and group schedules are merged, so those
            // keep their place ahead of inherited ones of equal priority.
            rp = getResolutionPoint(node.getParent()); // recurses back to root if necessary
            parentSchedules = rp.applicableSchedules;

            // By now we've got the parent, and the schedules for this node,
            // and we want a full set for this location, so...
            schedules = mergeScheduleLists(schedules, parentSchedules);
            rp = new ResolutionPoint(schedules, null);
            points.put(node, rp);

        }
        return rp;
    } // getResolutionPoint [of a given CoreNode]

    /////////////////////////////////////////////////////////////////////////////////
    //   ScheduleGroup effect
    /////////////////////////////////////////////////////////////////////////////////

    /**
     * Find as status for schedule while dealing with schedule groups
     *
     * @param session
     * @return true if schedule group with a schedule was found
     */
    public boolean findStatusForAllScheduleGroups(CoreDataSession session) {

        boolean scheduleGroupStatus = false;

        // Reads the groups again from the session, not from the cached fields.
        List sGroups = new ScheduleGroupBase(session).getAllGroups();

        if (sGroups.size() > 0) {
            Iterator groupIter = sGroups.iterator();

            while (groupIter.hasNext()) {

                CoreNode groupNode = (CoreNode) groupIter.next();
                if (groupNode.hasSchedule()) {
                    scheduleGroupStatus = true;
                    // One group with a schedule is enough.
                    break;
                }
            }
        }

        return scheduleGroupStatus;
    }

    public boolean findStatusForSchedule(CoreDataSession session) throws Exception {
        /**
         * if we are here we are dealing with schedule groups and we have to find what
         * is associated with each node otherwise the status will not hold true
         */
        boolean scheduleStatus = false;
        
        // Fails with an exception if the geographic tree cannot be evaluated.
        CoreNode rootNode = session.getRoot().evalToNode("/trees/geographic");
        scheduleStatus = ScheduleUtility.getScheduleStatus(rootNode);
        
        return scheduleStatus;
    }

    /**
     * Fully resolve and apply this target - not using resolve "chain" of nested schedules
     *
     * @throws com.callazo.green.common.CJException
     */
    public void resolveAndApplySchedules(Connection conn, CoreNode targetNode) throws CJException {

        List nodeSchedules = null;
        List groupSchedules = null;
        List parentSchedules;
        ResolutionPoint rp;


        // 1. Get schedules from this target; (Maintained and never added into resultSchedules)
        // 2. Merge schedules from schedule groups that this target may be in; ditto
        // 3. Get parent's resolved schedules; (Don't merge back into the stored value)
        // 4. Merge those w/ the resolved list and the targetNodes immediate schedule list;
        //    as well as the group resolutions.

        // Let's get the result without the local node schedule(s).
        rp = getResolutionPoint(targetNode.getParent());

        nodeSchedules = ScheduleUtility.getSchedulesForNode(targetNode, cat);

        groupSchedules = getGroupSchedules(targetNode);

        if (nodeSchedules == null && groupSchedules == null) {
            // If if there is no schedule here, then we are using the parent
            // (in a nested fashion); no point in building a clone of the parent...
            // We only build it if we need it.
            if (rp.resolvedSchedules == null) {
                // Stored on the shared point, so later targets that inherit the same point reuse
                // the resolution instead of computing it again.
                rp.resolvedSchedules = resolver.resolveScheduleData(targetNode, rp.applicableSchedules, cat);
            }
            resolver.applyResolvedSchedule(conn, targetNode, rp.resolvedSchedules);
        } else {

            // Cloned because groupSchedules may be a group's shared cached list.
            if (nodeSchedules == null)
                nodeSchedules = (List) ((ArrayList) groupSchedules).clone();
            else if (groupSchedules != null)
                mergeScheduleLists(nodeSchedules, groupSchedules);

            // If there is a node schedule, merge in the nearest ancestor's
            // resolved schedule list --- this should have the group schedules already
            parentSchedules = rp.applicableSchedules;
            // Targets are not cached in points, so merging the parent into nodeSchedules leaves
            // the stored results unchanged.
            mergeScheduleLists(nodeSchedules, parentSchedules);

            resolver.applyResolvedSchedule(conn, targetNode,
                    resolver.resolveScheduleData(targetNode, nodeSchedules, cat));
        }
    }

    public void resolveAndApplySchedules(Connection conn, ArrayList targets) throws CJException {
        // Checked once for the batch; resolveAndApplySchedules for a single target does not make
        // this check.
        if (resolver == null)
            throw new CJRuntimeException("Cannot resolveAndApplySchedules, resolver is NULL");

        CoreNode targetNode;
        ListIterator l = targets.listIterator();

        while (l.hasNext()) {
            targetNode = (CoreNode) l.next();
            resolveAndApplySchedules(conn, targetNode);
        }
    }

}// ScheduleResolutionManager
