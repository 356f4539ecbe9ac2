package com.callazo.green.core.field.gen5.list;

import com.callazo.green.core.comm.gen5.Gen5PropertyGroupPath;
import com.callazo.green.core.comm.gen5.Gen5Type;
import com.callazo.green.core.data.AccessSpecifier;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a Collection or Compound List and its members.
 * The root provided within the constructor should be a list COLLECTION node.<br>
 */
public class ListRoot {

    private final CoreNode listNode;
    private final int id;
    private final List<ListMember> members;

    public ListRoot(int id, CoreNode listNode) {
        this.listNode = listNode;
        this.id = id;
        // Members are read once at construction; children added to the list node later are not
        // seen.
        members = populateMembers();
    }

    private List<ListMember> populateMembers() {
        // Members are taken from the sorted children of the list node.
        // Invisible children are skipped; when a child has no PGID
        // attribute, its position among the visible children is used.
        List<ListMember> members = new ArrayList<>();
        int index = 0;
        List<CoreNode> children = listNode.getSortedChildren();
        for (CoreNode child : children) {
            if (child.getIsInvisible()) {
                continue;
            }
            // The fallback index counts only visible children, e.g. visible children a, hidden b,
            // c give a=0 and c=1 when neither has a PGID.
            int numericId = child.getIntAttribute(CoreNodeConstants.PGID, index);
            ListMember member = new ListMember(child, numericId);
            members.add(member);
            index++;
        }

        return members;
    }

    public CoreNode getNode() {
        return listNode;
    }

    public int getId() {
        return id;
    }

    /**
     * Adds a node to this list.
     *
     * @param node the node to add
     * @return true if the node is a member or a descendant of a member; otherwise false.
     */
    public boolean add(CoreNode node) {
        // The list node itself is accepted without being given to any member.
        if (listNode.equals(node)) {
            return true;
        }

        if (!listNode.isAncestorOf(node)) {
            return false;
        }

        // We have multiple properties of the same member so we don't
        // want to create multiple list members
        return addToMember(node);
    }

    private boolean addToMember(CoreNode node) {
        for (ListMember member : members) {
            if (member.add(node)) {
                return true;
            }
        }

        return false;
    }

    public List<ListMember> getMembers() {
        return members;
    }

    /**
     * Assumes the list node has equipment of type CoreEquipmentNode; any other type causes a
     * ClassCastException.
     */
    public Gen5PropertyGroupPath getPath() throws CoreNotFoundException {
        CoreEquipmentNode equipmentNode = (CoreEquipmentNode) listNode.findMyEquipment();
        int number = equipmentNode.getProgramNumber();

        AccessSpecifier access = listNode.getAccess();
        Gen5PropertyGroupPath numericPath = access.getPropertyGroupPath(Gen5Type.Binary);
        List<Integer> parts = new ArrayList<>(numericPath.getNumericPath());

        if (number == 0) {
            // The get(0) call assumes a non-empty path and throws on an empty one.
            if (parts.get(0) != 1000) {
                // A path already starting with 1000 is left as is;
                // otherwise the program number is prepended
                parts.add(0, number);           // add 0 to the path
            }
        } else {
            // Example: program 3 and path [5, 2] give [10, 3, 5, 2]; program 0 and path [5, 2]
            // give [0, 5, 2].
            parts.add(0, 10);              // add 10 to the path
            parts.add(1, number);          // add the program number to the path
        }

        return new Gen5PropertyGroupPath(parts);
    }

    @Override
    public String toString() {
        return listNode.getPath();
    }

}
