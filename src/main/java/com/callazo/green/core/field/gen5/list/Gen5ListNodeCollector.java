package com.callazo.green.core.field.gen5.list;

import com.callazo.green.core.access.AccessType;
import com.callazo.green.core.data.AccessSpecifier;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeType;

import java.util.ArrayList;
import java.util.List;

/**
 * Gathers Gen5 List Compound and Collection nodes and makes them available in a {@link ListInfo} class.
 * It also builds an internal graph of which nodes belong to which lists.
 */
public class Gen5ListNodeCollector {

    private final List<ListRoot> listRoots;
    /**
     * Ids start at 1 and grow by one per new root in collection order; they are echoed back in the
     * #32 response to find the root again.
     */
    private int listId = 1;

    public Gen5ListNodeCollector() {
        listRoots = new ArrayList<>();
    }

    /**
     * Gathers the list compound & collection nodes and
     * builds an internal graph of which nodes belong to which lists.<br>
     *
     * @param nodes the nodes to checkForListNode
     * @return a list continaing all the checked lists
     */
    public ListInfo collect(List<CoreNode> nodes) {
        for (CoreNode node : nodes) {
            checkForListNode(node);
        }

        return createListInfo();
    }

    private ListInfo createListInfo() {
        return new ListInfo(listRoots);
    }

    /**
     * Roots are tried in creation order and the first one that accepts the node wins, so a node is
     * recorded under at most one root.
     */
    private void checkForListNode(CoreNode node) {
        // Determine if the node belongs to any of the listRoots
        for (ListRoot listProperty : listRoots) {
            if (listProperty.add(node)) {
                return;
            }
        }

        // If we made it here then it is a new member to add to a root member
        // so we need to create a new root member
        CoreNode listRootNode = getListParent(node);
        // Nodes that are not downloaded, or that have no list ancestor before the stop categories,
        // are left out of every list.
        if (listRootNode == null) {
            return;
        }

        // We have a list root reference so lets create a new list root
        ListRoot listRoot = getOrCreateListRoot(listRootNode);
        listRoot.add(node);
    }

    /**
     * Returns the node itself for a downloaded list, the nearest downloaded list ancestor for a
     * downloaded property, and null otherwise.
     */
    private CoreNode getListParent(CoreNode node)  {
        AccessSpecifier accessSpecifier = node.getAccess();

        if (!node.getIsDownloaded()) {
            return null;
        }

        if (accessSpecifier.getTypeAsEnum() == AccessType.ACCESS_TYPE_G5LIST) {
            return node;
        } else if (accessSpecifier.getTypeAsEnum() != AccessType.ACCESS_TYPE_G5PROP) {
            return null;
        }

        // Walk up the ancestors looking for a list, stopping once a node
        // of category 8192 or 1048576 is reached
        CoreNode parent = node.getParent();

        // Assumes every G5PROP node has an ancestor in one of the two categories; otherwise the
        // walk runs past the top and getParent can give null.
        while (!NodeType.isInCategory(parent.getNodeType(), 8192) &&
                !NodeType.isInCategory(parent.getNodeType(), 1048576))  {
            if (parent.getAccess().getTypeAsEnum() == AccessType.ACCESS_TYPE_G5LIST) {
                // The nearest list ancestor decides; when it is not downloaded the walk stops here
                // and outer lists are not searched.
                if (!parent.getIsDownloaded()) {
                    // The list itself is not downloaded so return null
                    return null;
                }

                // The parent is a list so it is the list root
                return parent;
            }

            parent = parent.getParent();
        }

        // No list was found below the stopping node
        return null;
    }

    /**
     * Looked up by node equality, so two properties of the same list share one root and one id.
     */
    private ListRoot getOrCreateListRoot(CoreNode listRoot) {
        ListRoot root = listRoots.stream()
                .filter(l -> l.getNode().equals(listRoot))
                .findFirst()
                .orElse(null);

        if (root == null) {
            root = createListRoot(listId++, listRoot);
            listRoots.add(root);
        }
        return root;
    }

    /**
     * Package-private so that another root implementation can be substituted.
     */
    ListRoot createListRoot(int id, CoreNode listRoot) {
        return new ListRoot(id, listRoot);
    }

}
