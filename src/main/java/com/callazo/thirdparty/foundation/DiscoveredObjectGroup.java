package com.callazo.thirdparty.foundation;

import com.callazo.green.common.foundation.ListUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * A group hosted within an engine for grouping third-party objects. These groups can be returned by add-ons
 * that analyze third-party objects for the purpose or grouping. For example, a BACnet add-on may organize all
 * objects that begin with the same name (and the same object type) into an AHU module. The purpose of these
 * DiscoveredObjectGroup instances is to facilitate the building of modules in Analyzer/Designer which can
 * benefit from a list of objects (addresses) that should be grouped together into a building module. Each
 * DiscoveredObjectGroup object has members and have a unique identifying name.
 */
public class DiscoveredObjectGroup implements GroupLord {
    private String name;
    /**
     * At most one member per DiscoveredObject, because addObjectInternal checks for an existing
     * member first.
     */
    private List<DiscoveredObjectGroupMember> members = new ArrayList();
    private boolean hasMemberWithDuplicatedReferenceName;

    public String getName() {
        return this.name;
    }

    /**
     * Public, yet equals depends on the name, so renaming a group changes which groups it equals.
     */
    public void setNameInternal(String name) {
        this.name = name;
    }

    /**
     * Returns a list (unmodifiable) of members of this group in the form of DiscoveredObjectGroupMember instances.
     */
    public List<DiscoveredObjectGroupMember> getMembers() {
        return Collections.unmodifiableList(this.members);
    }

    /**
     * Returns the discovered objects associated with this group.
     */
    public List<DiscoveredObject> getMemberObjects() {
        // Returns a new, modifiable list with one entry per member, in member order.
        final List<DiscoveredObject> returnedObjects = new ArrayList();

        ListUtil.forEach(members, new ListUtil.Operation<DiscoveredObjectGroupMember>() {
            public void operate(DiscoveredObjectGroupMember member) {
                returnedObjects.add(member.getDiscoveredObject());
            }
        });

        return returnedObjects;
    }

    public boolean isInGroup(DiscoveredObject object) {
        return this.getMember(object) != null;
    }

    /**
     * DO NOT USE THIS METHOD. Fills out the initial runtime aspect of this object.
     */
    DiscoveredObjectGroupMember addObjectInternal(DiscoveredObject object, GeneratorObjectInfo generatorObjectInfo) {
        // Adding the same object again returns the existing member, and the new
        // generatorObjectInfo is ignored.
        DiscoveredObjectGroupMember member = this.getMember(object);
        if(member != null) return member;

        member = new DiscoveredObjectGroupMember(this, object, generatorObjectInfo);
        this.members.add(member);
        return member;
    }

    /**
     * DO NOT USE THIS METHOD. Returns membership to its initial state, but does not remove from memory.
     */
    void setMembers(List<DiscoveredObjectGroupMember> members) {
        // Clears before copying, so passing this group's own members list would leave it empty.
        this.members.clear();
        this.members.addAll(members);
    }

    /**
     * DO NOT USE THIS METHOD. It exists only to help this object purge itself from memory.
     */
    boolean removeObjectsInternal(List<DiscoveredObject> objectsToRemove) {
        // Returns true if at least one listed object was a member; objects that are not members
        // are skipped.
        RemoveMembersOperation operation = new RemoveMembersOperation();
        ListUtil.forEach(objectsToRemove, operation);
        return operation.didRemoveMember;
    }

    /**
     * Returns true if the group has members; false if not.
     */
    public boolean hasMembers() {
        return !this.members.isEmpty();
    }

    /**
     * An inner class so it can reach the members list and record whether anything was removed.
     */
    private class RemoveMembersOperation implements ListUtil.Operation<DiscoveredObject> {
        private boolean didRemoveMember = false;

        public void operate(DiscoveredObject objectToRemove) {
            DiscoveredObjectGroupMember member = getMember(objectToRemove);
            if(member != null) {
                members.remove(member);
                didRemoveMember = true;
            }
        }
    }

    /**
     * DO NOT USE THIS METHOD. It exists only to help this object purge itself from memory.
     */
    void removeMembersInternal(List<DiscoveredObjectGroupMember> objectsToRemove) {
        this.members.removeAll(objectsToRemove);
    }

    /**
     * DO NOT USE THIS METHOD. It exists only to help this object purge itself from memory.
     */
    void removeMemberInternal(DiscoveredObjectGroupMember objectToRemove) {
        this.members.remove(objectToRemove);
    }

    public String toString() {
        return "name='" + this.name + "' members=" + this.members.size();
    }

    /**
     * Returns the DiscoveredObjectGroupMember instance associated with the provided DiscoveredObject instance. If the
     * provided DiscoveredObject is not a member of this group, null is returned.
     */
    public DiscoveredObjectGroupMember getMember(final DiscoveredObject object) {
        return ListUtil.find(members, new ListUtil.Criteria<DiscoveredObjectGroupMember>() {
            public boolean matches(DiscoveredObjectGroupMember member) {
                // Matches by identity, not equals.
                return member.getDiscoveredObject() == object;
            }
        });
    }

    /**
     * Assembles a list of parent groups given a list of group members. The resultant list is a subset of the list of
     * identified groups.
     * 
     * @param members The members to find parents for.
     * @return A list of parent groups.
     */
    public static List<DiscoveredObjectGroup> getUniqueGroups(List<DiscoveredObjectGroupMember> members) {
        // Only the keys are used, so the map acts as a set. The result order follows the hash
        // table and does not keep input order.
        HashMap<DiscoveredObjectGroup, Void> groupMap = new HashMap();
        for (Iterator<DiscoveredObjectGroupMember> iterator = members.iterator(); iterator.hasNext();) {
            DiscoveredObjectGroupMember discoveredObjectGroupMember = iterator.next();
            // Groups with equal names share one key only if their hashCode matches; hashCode is
            // not overridden, so separate instances with the same name can both appear.
            groupMap.put(discoveredObjectGroupMember.getParentGroup(), null);
        }

        return new ArrayList(groupMap.keySet());
    }

    public boolean equals(Object otherObject) {
        if(!(otherObject instanceof DiscoveredObjectGroup)) return false;
        DiscoveredObjectGroup otherGroup = (DiscoveredObjectGroup) otherObject;

        // Throws NullPointerException if this group's name was never set.
        return this.name.equals(otherGroup.name);
    }

    /**
     * Returns true if one or more members of this group have the same point reference name. Returns false if not.
     */
    public boolean hasMemberWithDuplicatedReferenceName() {
        return hasMemberWithDuplicatedReferenceName;
    }

    /**
     * The last write wins. A member setting false clears the flag even when other members are
     * still duplicates.
     */
    void setHasMemberWithDuplicatedReferenceName(boolean hasMemberWithDuplicatedReferenceName) {
        this.hasMemberWithDuplicatedReferenceName = hasMemberWithDuplicatedReferenceName;
    }
}
