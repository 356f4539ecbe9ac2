package com.callazo.green.core.field.gen5.list;

import com.callazo.green.core.data.CoreNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a member of a list. A member will have a node that represents
 * the member and possibly multiple properties as well.
 */
class ListMember {

    private final CoreNode node;
    private final int numericId;
    private final String referenceName;
    private final List<CoreNode> propertyNodes;

    /**
     * The reference name is read once here and sent with the numeric id in the #32 request.
     */
    public ListMember(CoreNode node, int numericId) {
        this(node, numericId, node.getReferenceName(), new ArrayList<>());
    }

    public ListMember(CoreNode node, int numericId, String referenceName, List<CoreNode> propertyNodes) {
        this.node = node;
        this.numericId = numericId;
        this.referenceName = referenceName;
        this.propertyNodes = propertyNodes;
    }

    public CoreNode getNode() {
        return node;
    }

    public int getNumericId() {
        return numericId;
    }

    public String getReferenceName() {
        return referenceName;
    }

    public List<CoreNode> getPropertyNodes() {
        return propertyNodes;
    }

    /**
     * Adds the given node to this member if the node is either
     * the Member node or a descendant of the member node.<br>
     *
     * @param node the node to add
     * @return true if this list member will use the node; otherwise false
     */
    public boolean add(CoreNode node) {
        // The member node itself is accepted but not stored as a property.
        if (this.node.equals(node)) {
            return true;
        }

        // Any node deeper in the subtree counts as a property, not only direct children.
        if (!this.node.isAncestorOf(node)) {
            return false;
        }

        // we have a property of the list member
        propertyNodes.add(node);
        return true;
    }

}
