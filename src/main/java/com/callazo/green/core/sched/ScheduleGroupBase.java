package com.callazo.green.core.sched;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.BaseNode;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * A class that wraps (and takes the place of) the base node for schedule groups.
 * The base node is /trees/groups/schedulegroups.
 */
public class ScheduleGroupBase
{
    /**
     * ScheduleGroupBase: all group lookups and name checks are scoped to this subtree.
     */
    public final static String SCHEDULE_GROUPS_BASE = "/trees/groups/schedulegroups";

    private CoreNode base;

    public ScheduleGroupBase(CoreDataSession session)
    {
        // Resolved once at construction, so later changes to the node at this path are not seen.
        base = session.getExpectedNode(SCHEDULE_GROUPS_BASE);
    }

    public CoreNode getBase()
    {
        return base;
    }

    /**
     * Get the group for the given expression or throws CoreNotFoundException if not found.
     * Note that this is based on an expression and not just a reference name.
     *
     * @param path expression based on the base
     * @return the schedule group node
     * @throws CoreNotFoundException if the expression doesn't lead to a group
     */
    public CoreNode getGroup(String path) throws CoreNotFoundException
    {
        // Evaluation is relative to the base node, so path is an expression and need not be a
        // plain reference name.
        try {
            CoreNode group = getBase().evalToNode(path);
            if (!isGroup(group)) {
                throw new CoreNotFoundException(path + " is not a Schedule Group");
            }
            return group;
        } catch (CoreExpressionException e) {
            throw new CoreNotFoundException("Could not find schedule group for " + path, e);
        }
    }

    /**
     * Get the group by reference name.
     *
     * @param name the reference name to search for
     * @return the group
     * @throws CoreNotFoundException if not found
     */
    public CoreNode getGroupByName(String name) throws CoreNotFoundException
    {
        // Walks the whole tree on each call; when reference names repeat, the first group in
        // depth-first order wins.
        List<CoreNode> groups = getAllGroups();
        for (CoreNode group : groups) {
            if (group.getReferenceName().equals(name)) {
                return group;
            }
        }
        throw new CoreNotFoundException("Could not find schedule group named " + name);
    }

    public String getGroupPath(CoreNode group)
    {
        CoreNode groupBase = getBase();
        return group.getRelativePath(groupBase);
    }

    /**
     * Get the full display path for the group within the schedule group tree.
     *
     * @param group the group to find the path for
     * @return the display path
     */
    public String getGroupDisplay(CoreNode group)
    {
        // Starts with an empty separator, so no trailing " / " follows the group's own name; for a
        // group g in folder f the result is "f / g".
        StringBuffer buf = new StringBuffer(100);
        displayPathHelper(group, getBase(), buf, "");
        return buf.toString();
    }

    /**
     * recursively walking up the tree
     *
     * @param node      the child node
     * @param ancestor  the desired ancestor
     * @param buf       the buffer to build up to
     * @param separator the separator to use when building up - either blank or " / "
     */
    private void displayPathHelper(CoreNode node, CoreNode ancestor, StringBuffer buf, String separator)
    {
        // Recurses until it reaches the ancestor by dbid, so a node outside the base tree climbs
        // past the root.
        if (node.getDbid() != ancestor.getDbid()) {
            displayPathHelper(node.getParent(), ancestor, buf, " / ");
            buf.append(node.getDisplayName());
            buf.append(separator);
        } 
    }

    /**
     * List groups and folders within the schedule group tree
     *
     * @return a list of groups followed by folders in the schedule group base tree
     */
    private List<CoreNode> getAllFoldersAndGroups()
    {
        List<CoreNode> all = new ArrayList<CoreNode>();
        all.addAll(getAllGroups());
        all.addAll(getAllFolders());
        return all;
    }

    /**
     * List only folders within the schedule group tree
     *
     * @return a list of folders
     */
    public List<CoreNode> getAllFolders()
    {
        List<CoreNode> allFolders = new ArrayList<CoreNode>();
        addFoldersToList(getBase(), allFolders, false);
        return allFolders;
    }

    /**
     * A helper method to build up list of folders in the schedule group tree.
     *
     * @param folder the folder (or base) to work on
     * @param list   the list to add folders to
     * @param sort   true if the list should be sorted on display name, false if not
     */
    private void addFoldersToList(CoreNode folder, List list, boolean sort)
    {
        // Only type-75 children are followed, so folders under a type-39 folder are not listed.
        List<CoreNode> children = folder.getChildrenByType((short) 75);
        if (sort) {
            CoreNode.sortByAttribute(children, CoreNode.DISPLAY_NAME);
        }

        for (CoreNode child : children) {
            list.add(child);
            addFoldersToList(child, list, sort);
        }
    }

    /**
     * List only schedule groups within the schedule group tree
     *
     * @return a list of groups in the schedule group base tree
     */
    public List<CoreNode> getAllGroups()
    {
        List<CoreNode> allGroups = new ArrayList<CoreNode>();
        addGroupsToList(getBase(), allGroups, false);
        return allGroups;
    }

    /**
     * List only schedule groups within the schedule group tree sorted on display name
     *
     * @return a list of groups in the schedule group base tree sorted on display name
     */
    public List<CoreNode> getAllGroupsSorted()
    {
        List<CoreNode> allGroups = new ArrayList<CoreNode>();
        addGroupsToList(getBase(), allGroups, true);
        return allGroups;
    }

    /**
     * A helper method to build up list of groups in the schedule group tree.
     *
     * @param folder the folder (or base) to work on
     * @param list   the list to add groups to
     * @param sort   true iff the list should be sorted
     */
    private void addGroupsToList(CoreNode folder, List list, boolean sort)
    {
        // Sorting on each level gives an order sorted by display name within each folder, not
        // across the whole tree.
        List<CoreNode> children = folder.getChildren();
        if (sort) {
            CoreNode.sortByAttribute(children, CoreNode.DISPLAY_NAME);
        }
        for (CoreNode child : children) {
            if (isGroup(child)) {
                list.add(child);
            } else if (isFolder(child)) {
                addGroupsToList(child, list, sort);
            }
        }
    }

    /**
     * Common definition for a folder - there are two types - one folder to hold folders
     * and a top-level folder.
     *
     * @param node the node to (possibly) check
     * @return true iff the node is a schedule group folder
     */
    public static boolean isFolder(CoreNode node)
    {
        // Type 39 and type 75 both count as folders when looking for groups.
        return node.getNodeType() == 39 || node.getNodeType() == 75;
    }

    /**
     * Get a list of all the schedule groups that contain the target node
     * as a member.
     *
     * @param target the target node to check for
     * @return the list of schedule groups
     */
    public List<CoreNode> getGroupsContaining(CoreNode target)
    {
        // first get the path since the pathname is used in the members node.
        String targetPath = target.getFullPath();
        // Groups are taken out of the list while it is walked, so the fresh list from getAllGroups
        // is changed in place.
        List allGroups = getAllGroups();

        Iterator iter = allGroups.iterator();
        while (iter.hasNext()) {
            CoreNode group = (CoreNode)iter.next();
            try {
                CoreNode members = group.getChild(RefName.SCHED_GROUP_MEMBERS);
                if (!members.hasChildByAttribute(CoreNode.TARGET, targetPath)) {
                    iter.remove();
                }
            } catch (CoreNotFoundException e) {
                // ignore - a group without a members node stays in the list
            }
        }
        return allGroups;
    }

    /**
     * Check to see if the target object is a member of any of the schedule groups in
     * the given list.
     *
     * @param target the object to check for
     * @param groups the schedule groups to check
     * @return true iff the target is a member of any of the given schedule groups
     */
    public boolean isMemberOf(CoreNode target, List groups)
    {
        // first get the path since the pathname is used in the members node.
        String targetPath = target.getFullPath();
        Iterator iter = groups.iterator();
        while (iter.hasNext()) {
            CoreNode group = (CoreNode)iter.next();
            try {
                CoreNode members = group.getChild(RefName.SCHED_GROUP_MEMBERS);
                if (members.hasChildByAttribute(CoreNode.TARGET, targetPath)) {
                    return true;
                }
            } catch (CoreNotFoundException e) {
                // ignore - skip groups without a members node
            }
        }

        return false;
    }

    /**
     * Get all valid members of a schedule group.  Members whose target can't be found
     * are not returned.
     *
     * @param scheduleGroup the group to get members for
     * @return the list of member targets ordered by the member 
     *         <code>/members/nnn</code> node.
     */
    public List<CoreNode> getMembers(CoreNode scheduleGroup)
    {
        // Sorted member nodes are swapped in place for their targets, so the order follows the
        // members' sort order.
        List rval = scheduleGroup.getExpectedChild(RefName.SCHED_GROUP_MEMBERS).getSortedChildren();
        ListIterator iter = rval.listIterator();

        while (iter.hasNext()) {
            CoreNode refNode = (CoreNode)iter.next();
            try {
                CoreNode member = refNode.getCoreNodeAttribute(CoreNode.TARGET);
                iter.set(member);
            } catch (CoreNotFoundException e) {
                iter.remove();
            }
        }
        return rval;
    }
    /**
     * Indicate if the user can see and schedule all members of the group, including
     * members of nested groups.
     * @param scheduleGroup the schedule group to validate
     * @param controlList the groups already checked, used to avoid cycles (may be null)
     */
    public static boolean canModifyGroup(CoreNode scheduleGroup, List controlList)
    {
        // The list is shared across recursion and records every group visited, so a cycle or a
        // repeated nested group is checked once.
        if (controlList == null) controlList = new ArrayList<CoreNode>();
        controlList.add(scheduleGroup);

        List members = scheduleGroup.getExpectedChild(RefName.SCHED_GROUP_MEMBERS).getChildren();
        Iterator it = members.iterator();
        while(it.hasNext())
        {
            try
            {
                CoreNode mem = ((CoreNode)it.next()).getCoreNodeAttribute(CoreNode.TARGET);
                if(isGroup(mem)) {
                    // Already-visited groups are skipped and counted as allowed.
                    if (!controlList.contains(mem) && !canModifyGroup(mem, controlList))
                        return false;                        
                }
                else
                {
                     // A non-group member needs both privilege 202 and view privilege; one missing
                     // member denies the whole group.
                     if (!mem.hasFuncPriv(202) || !mem.hasViewPriv())
                        return false;
                }
            }
            catch (CoreNotFoundException e) { /* ignore this entry */ }
        }
        return true;
    }

    /**
     * Common definition for a group - there are two node types that count as a group.
     *
     * @param group the group to (possibly) check
     * @return true iff the node is a group
     */
    public static boolean isGroup(CoreNode group)
    {
        // Types 31 and 70 both count as groups, so hierarchical groups are expanded and walked
        // like plain ones.
        return group.getNodeType() == 31 || group.getNodeType() == 70;
    }

    /**
     * Get a list of target nodes based on the given schedule group's members.  This means
     * that the group portion of the member list is expanded based on the target of the member
     * node so that members of sub-members are included.
     *
     * @param scheduleGroup the group to expand
     * @return the list of point, equipment, etc (no more group members) ordered by the member
     *         <code>/members/nnn</code>, which is a reference node, followed by expanded sub groups.
     */
    public List<CoreNode> getExplodedMembers(CoreNode scheduleGroup)
    {
        // Each outer pass expands only the first group it finds and restarts, since appending to
        // rval during iteration would break the iterator.
        List rval = getMembers(scheduleGroup);
        List processedGroups = new ArrayList(1);
        processedGroups.add(scheduleGroup);
        boolean foundGroup = true;

        while (foundGroup) {
            foundGroup = false;
            Iterator iterator = rval.iterator();
            while(iterator.hasNext()) {
                CoreNode member = (CoreNode)iterator.next();
                if (isGroup(member)) {
                    iterator.remove();
                    foundGroup = true;
                    // The duplicate group is already removed, so rescanning just moves on to the
                    // next group.
                    if (processedGroups.contains(member)) {
                        // break out of the inner loop (while loop is looking for first group to expand)
                        break;
                    }
                    processedGroups.add(member);

                    List groupMembers = getMembers(member);
                    Iterator iterator1 = groupMembers.iterator();
                    while(iterator1.hasNext()) {
                        CoreNode node = (CoreNode)iterator1.next();
                        // add sub-group members one by one, skipping those already present
                        if (!rval.contains(node) && !processedGroups.contains(node)) {
                            rval.add(node);
                        }
                    }
                    // since the list of members has been updated, break out of the inner loop
                    break;
                }

            } // while(iterator.hasNext())
        }

        return rval;
    }

    /**
     * Add a member to the schedule group
     *
     * @param groupParent  the group to add the member to
     * @param memberTarget The target node for the group member
     * @return The new member node.
     * @throws CJException if anything goes wrong (such as can't add into group, clone fails)
     */
    public CoreNode addMember(CoreNode groupParent, CoreNode memberTarget) throws CJException
    {
        // The new member is cloned from the "member" child of the members node's definition and
        // named uniquely within members.
        if (isGroup(groupParent)) {
            CoreNode members = groupParent.getChild(RefName.SCHED_GROUP_MEMBERS);
            CoreNode cloneNode = members.getCoreNodeAttribute(CoreNode.DEFINITION).getExpectedChild("member");
            String newCloneRefName = members.makeUniqueRefName(cloneNode.getReferenceName());
            CoreNode newMember = cloneNode.clone(members, newCloneRefName);
            newMember.setCoreNodeAttribute(CoreNode.TARGET, memberTarget);

            return newMember;
        } else {
            throw new CJException("Can't add a schedule group member to a " +
                                  NodeType.toString(groupParent.getNodeType()) + " node");
        }
    }

    /**
     * Set the reference name of a folder or group - used for copy, rename, etc in the user interface.
     *
     * @param groupOrFolder the node to update
     * @param name          the name to set.  If it matches the existing name no changes are made. Otherwise this is the
     *                      basis for a new name. If the name doesn't fit or conflicts with an existing folder or group
     *                      then change the name until a unique one is created - increment using numbers until success.
     * @return the complete reference name (since it might differ from the requested one)
     * @throws CJDataValueException if the name is not a valid reference name
     */
    public String setGroupReference(CoreNode groupOrFolder, String name) throws CJDataValueException
    {
        // Validation happens before the same-name check, so an invalid name throws even if it is
        // unchanged.
        RefName.validate(name);

        if (!groupOrFolder.getReferenceName().equals(name)) {
            // The name may change (lower-cased, cut, numbered), so callers must use the returned
            // value.
            name = getUniqueNameInGroupTree(groupOrFolder.getParent(), name);
            groupOrFolder.setReferenceName(name);
        }
        return name;
    }

    /**
     * Add a group into the given parent node.
     *
     * @param nameBase   the base name to use for the group
     * @param parentNode the parent that will contain the group
     * @return the new group node
     * @throws CJException if the group cannot be added to the given parent
     */
    public CoreNode addGroup(CoreNode parentNode, String nameBase) throws CJException
    {
        // The parent must be in category 2048 and be a folder type.
        if (!parentNode.isInCategory(2048) || !isFolder(parentNode)) {
            throw new CJException("Can't add a schedule group to a " +
                                  NodeType.toString(parentNode.getNodeType()) + " node");
        }

        CoreNode master = parentNode.getSession().getExpectedNode("/defs/core/groups/scheduleGroup");
        String uniqueName = getUniqueNameInGroupTree(parentNode, nameBase);
        return master.clone(parentNode, uniqueName);
    }

    /**
     * Indicates whether the name is in use by a group or folder in the group tree
     *
     * @param name String containing the name to check for
     * @return true if the name is in use, false otherwise
     */
    public boolean isNameInGroupTree(String name)
    {

        // get an ordered list of groups and folders
        List<CoreNode> children = getAllFoldersAndGroups();
        // Uniqueness is checked across every group and folder under the base, not only direct
        // siblings.
        return (!CoreNodeUtility.isUniqueRefName(name, base.getSession(), children, null));
    }

    /**
     * Helper method to generate a unique name. The name is lower-cased and cut to fit.
     * If the base has a next child number, numbers are appended starting at it;
     * otherwise the base name is tried first and numbers are appended starting after
     * the count of groups and folders. The first unique candidate is used, and the
     * next child number (if present) is updated past it.
     *
     * @param parentFolder the parent that this node will be added (moved) into
     * @param name         the name of the group or folder
     * @return the unique name that will work
     */
    private String getUniqueNameInGroupTree(CoreNode parentFolder, String name)
    {
        // Lower-casing happens first, so "Lobby" and "lobby" are tried as the same candidate.
        name = name.toLowerCase();

        // get an ordered list of groups and folders
        List<CoreNode> children = getAllFoldersAndGroups();
        String refTest;
        int refUniq;

        // With the counter the first try already has a number: counter 7 and "lobby" give
        // "lobby7". Without it, "lobby" is tried first.
        boolean hasNextChildNumber = base.hasAttribute(BaseNode.NEXT_CHILD_NUMBER);

        // if there is a number in use then use it in the attempt to generate a unique number
        if (hasNextChildNumber) {
            refUniq = base.getIntAttribute(BaseNode.NEXT_CHILD_NUMBER);
            String refUniqString = String.valueOf(refUniq);
            // Cut so name plus digits stay within 60 characters, e.g. a 3-digit number leaves 57
            // for the name.
            name = CJIO.cutStringToLength(name, (60-refUniqString.length()));
            refTest = name + refUniqString;
        } else {
            // With no counter, numbering after the bare name starts at count + 1; with 4 groups
            // and folders the next try is "lobby5".
            refUniq = children.size();
            name = CJIO.cutStringToLength(name, 60);
            refTest = name;
        }

        // now increment the number until it reaches a value that is unique within
        // any folders or groups under the base and within the parent folder
        while (!CoreNodeUtility.isUniqueRefName(refTest, base.getSession(), children, null) ||
                parentFolder.hasChild(refTest))
        {
            refUniq++;
            String refUniqString = String.valueOf(refUniq);
            name = CJIO.cutStringToLength(name, (60-refUniqString.length()));
            refTest = name + refUniqString;
        }

        // use the next child number attribute if needed
        if (hasNextChildNumber) {
            // Moves the counter past the number used, even when the base name is kept, so later
            // names do not retry taken numbers.
            base.setIntAttribute(BaseNode.NEXT_CHILD_NUMBER, refUniq+1);
        }

        return refTest;
    }

    /**
     * Add a folder into the given parent node. The reference name starts at the given
     * name but gets a number appended if needed to make it unique.
     *
     * @param parentNode the parent that will contain the folder - either group base or another folder
     * @param nameBase   the base name to use for the folder
     * @return the cloned folder
     * @throws CJException if the given parent cannot accept a folder
     */
    public CoreNode addGroupFolder(CoreNode parentNode, String nameBase) throws CJException
    {
        if (!parentNode.isInCategory(2048) || !isFolder(parentNode)) {
            throw new CJException("Can't add a schedule folder to a " +
                                  NodeType.toString(parentNode.getNodeType()) + " node");
        }

        CoreNode master = parentNode.getSession().getExpectedNode("/defs/core/groupsfolder/schedulegroupfolder");
        String name = getUniqueNameInGroupTree(parentNode, nameBase);
        return master.clone(parentNode, name);
    }

    /**
     * Add a Hierachical schedule group into the given parent node.
     *
     * @param nameBase   the base name to use for the group
     * @param parentNode the parent that will contain the group
     * @return the new group node
     * @throws CJException if the group cannot be added to the given parent
     */
    public CoreNode addHierchServerGroup(CoreNode parentNode, String nameBase) throws CJException
    {
        if (!parentNode.isInCategory(2048) || !isFolder(parentNode)) {
            throw new CJException("Can't add a Hierachical schedule group to a " +
                                  NodeType.toString(parentNode.getNodeType()) + " node");
        }

        CoreNode master = parentNode.getSession().getExpectedNode("/defs/core/hsgroups/hsschedulegroup");
        // Only sibling uniqueness applies here, unlike groups and folders, which are checked
        // across the whole tree.
        return master.clone(parentNode, parentNode.makeUniqueRefName(nameBase));
    }

    /**
     * Get the list of Hierachical schedule groups directly under the base
     * 
     * @return Return the list of Hierachical schedule groups
     */
    public List<CoreNode> getHierchServerGroups()
    {
    	// Only direct children of the base are returned; hierarchical groups inside folders are
    	// left out.
    	return getBase().getChildrenByType((short) 70);
    }
}
