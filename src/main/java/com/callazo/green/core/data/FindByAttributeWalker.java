package com.callazo.green.core.data;

import java.util.ArrayList;
import java.util.List;

/**
 * This subclass of TreeWalker walks a tree and collects all
 * nodes that have a named attribute and optionally, that attribute matches a value.
 */
public class FindByAttributeWalker extends TreeWalker {
    private NodeAttribute attr;
    private String matchValue;
    private List<CoreNode> foundNodes;

    public FindByAttributeWalker(NodeAttribute attr, String value) {
        foundNodes = new ArrayList<CoreNode>();
        this.attr = attr;
        matchValue = value;
    }

    @Override
    protected void process(CoreNode node) throws Exception {
        // A node missing the attribute is skipped, but its children are still walked.
        if (node.hasAttribute(attr)) {
            final String value = node.getAttribute(attr);
            // A null match value collects every node that has the attribute; otherwise the match
            // ignores case.
            if (matchValue == null) {
                foundNodes.add(node);
            } else {
                if (matchValue.equalsIgnoreCase(value)) {
                    foundNodes.add(node);
                }
            }
        }
        walkChildrenList(node.getChildren());
    }

    /**
     * Returns a list of all the nodes that have matched the criteria specified when this walker was invoked
     *
     * @return a list of nodes found during the search
     */
    public List<CoreNode> getResults() {
        // The live list is returned, so later walks with this instance add to it.
        return foundNodes;
    }
}
