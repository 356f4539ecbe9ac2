package com.callazo.green.core.upgrade.common.selector;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.upgrade.Selector;
import com.callazo.green.core.upgrade.UpgradeFailedException;

import java.util.List;
import java.util.StringTokenizer;

import org.jdom.Element;

public class ChildrenByNodeTypes implements Selector
{
    private short[] nodeTypes;

    public ChildrenByNodeTypes(Element sourceElem)
    {
        // Comma-separated type names, for example "a, b", give a two-element array; blanks around
        // each name are trimmed.
        String types = sourceElem.getTextTrim();
        StringTokenizer strtok = new StringTokenizer(types, ",");
        // The array is sized to the token count, so each token fills exactly one slot; empty text
        // gives an empty array.
        nodeTypes = new short[strtok.countTokens()];
        int idx = 0;
        while (strtok.hasMoreTokens())
        {
            String typeName = strtok.nextToken().trim();
            try
            {
                nodeTypes[idx++] = NodeType.toNodeType(typeName);
            }
            catch (NodeType.NodeTypeException e)
            {
                // One unknown name rejects the whole selector while the upgrade data is being
                // loaded.
                throw new UpgradeFailedException("Unknown node type " + typeName + " specified in upgrade data.", e);
            }
        }
    }

    /**
     * Gets the list of children of the types specified on creation on the node specified
     * @param node node to get the child nodes
     * @return list of nodes that are of the types specified, empty if there is none
     */
    @Override
    public List selectNodes(CoreNode node)
    {
        return node.getChildrenByType(nodeTypes);
    }

}
