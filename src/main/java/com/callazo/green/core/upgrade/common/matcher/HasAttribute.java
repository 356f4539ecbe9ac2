/*
 * Checks whether an attribute, named by the element text, is set on the node or on the node
 * reached through an optional path. With use-db-node-data the check reads the node's database data
 * instead, where a non-null stored string counts as set.
 */
package com.callazo.green.core.upgrade.common.matcher;

import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.upgrade.Matcher;
import com.callazo.green.core.upgrade.UpgradeFailedException;

import org.jdom.Element;

/**
 * Matcher implementation that tests whether a node has an attribute set.
 */

public class HasAttribute implements Matcher{
    private NodeAttribute na;
    private String path;
    private boolean useDbNodeData = false;

    public HasAttribute(Element sourceElem) {
        String attrName = sourceElem.getTextTrim();
        na = NodeAttribute.lookup(attrName, true);
        if (na == null)
            throw new UpgradeFailedException("Unknown attribute " + attrName + " specified in upgrade data.");
        path = sourceElem.getAttributeValue("path");
        // Boolean.valueOf is true only for "true" in any case, so "yes" leaves the flag off.
        useDbNodeData = Boolean.valueOf(sourceElem.getAttributeValue("use-db-node-data", "false"));
    }

    public boolean isMatch(CoreNode node) {
        CoreNode useNode = node;
        try {
            if (path != null)
                useNode = node.evalToNode(path);

            if (useDbNodeData) {
                String dbValue = useNode.getDbNodeData().getString(na, null);
                return dbValue != null;
            }
        } catch (CoreExpressionException e) {
            // Unlike the Attribute matcher, a path that cannot be evaluated aborts the upgrade
            // instead of simply not matching.
            throw new UpgradeFailedException("Error evaluating node path.  Reason: " + e.getMessage(), e);
        }
        return useNode.hasAttribute(na);
    }
}
