package com.callazo.green.core.field.gen5.list;

import com.callazo.green.core.access.AccessType;
import com.callazo.green.core.data.AccessSpecifier;
import com.callazo.green.core.data.CoreNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Used to add all members properties properties to the given list of nodes
 * and to remove any unnecessary nodes.
 */
@SuppressWarnings("WeakerAccess")
public class DownloadNodeCombiner {

    /**
     * Combines the original list nodes with the property nodes for the valid list members.<br>
     *
     * @param originalNodes       the original list nodes
     * @param memberRootNodes     the root nodes of the valid members nodes
     * @param unnecessaryMembers  the member property nodes that don't need to be downloaded
     * @return the resultant nodes
     */
    public List<CoreNode> combine(List<CoreNode> originalNodes, List<CoreNode> memberRootNodes, List<CoreNode> unnecessaryMembers) {
        // With nothing to add or remove, the caller's list object itself is returned rather than a
        // copy, so later changes to the result also change the original.
        if (memberRootNodes.isEmpty() && unnecessaryMembers.isEmpty()) {
            return originalNodes;
        }

        List<CoreNode> results = new ArrayList<>(originalNodes);
        results.removeAll(unnecessaryMembers);
        // Member properties are added after the removal, so a node that is both unnecessary and a
        // member property is removed and then re-added.
        addMemberPropertiesRecursively(memberRootNodes, results);

        return results;
    }

    /**
     * Depth first over the whole subtree: only G5PROP nodes are kept, but the walk still descends
     * through nodes of every type.
     */
    private void addMemberPropertiesRecursively(List<CoreNode> source, List<CoreNode> destination) {
        for (CoreNode node : source) {
            AccessSpecifier accessSpecifier = node.getAccess();
            if (accessSpecifier.getTypeAsEnum() == AccessType.ACCESS_TYPE_G5PROP) {
                destination.add(node);
            }
            // We have a member so now add all of its children
            addMemberPropertiesRecursively(node.getChildren(), destination);
        }
    }

}
