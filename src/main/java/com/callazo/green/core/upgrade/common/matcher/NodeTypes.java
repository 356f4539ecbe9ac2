/*
 * Turns a comma-separated list of node type names in the element text into an array of type codes
 * and matches a node whose type equals any of them.
 */
package com.callazo.green.core.upgrade.common.matcher;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.upgrade.Matcher;
import com.callazo.green.core.upgrade.UpgradeFailedException;

import java.util.StringTokenizer;

import org.jdom.Element;

/**
 * Matcher implementation that tests whether a node has one of the specified node types.
 */

public class NodeTypes implements Matcher {
    private short[] nodeTypes;

    public NodeTypes(Element sourceElem) {
        String types = sourceElem.getTextTrim();
        StringTokenizer strtok = new StringTokenizer(types, ",");
        // countTokens sizes the array exactly, since the loop fills one slot per token; an empty
        // list gives a zero-length array, so nothing matches.
        nodeTypes = new short[strtok.countTokens()];
        int idx = 0;
        while (strtok.hasMoreTokens()) {
            String typeName = strtok.nextToken().trim();
            try {
                nodeTypes[idx++] = NodeType.toNodeType(typeName);
            } catch (NodeType.NodeTypeException e) {
                // One unknown name rejects the whole list.
                throw new UpgradeFailedException("Unknown node type " + typeName + " specified in upgrade data.", e);
            }
        }
    }

    public boolean isMatch(CoreNode node) {
        for (int i = 0; i < nodeTypes.length; i++) {
            short nodeType = nodeTypes[i];
            if (node.getNodeType() == nodeType)
                return true;
        }
        return false;
    }
}
