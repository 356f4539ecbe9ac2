/*
 * Matches when the node, or the node reached through the optional path attribute, lies in the tree
 * type named by the element text, which is converted once at construction.
 */
package com.callazo.green.core.upgrade.common.matcher;

import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.TreeType;
import com.callazo.green.core.upgrade.Matcher;
import com.callazo.green.core.upgrade.UpgradeFailedException;

import org.jdom.Element;

/**
 * Matcher implementation that compares the treetype of a node
 * against the specified tree type.
 */

public class IsInTree implements Matcher {
    private int treeType;
    private String path;

    public IsInTree(Element sourceElem) {
        path = sourceElem.getAttributeValue("path");
        treeType = TreeType.toTreeType(sourceElem.getTextTrim());
    }

    public boolean isMatch(CoreNode node) {
        CoreNode useNode = node;
        try {
            if (path != null)
                useNode = node.evalToNode(path);
        } catch (CoreExpressionException e) {
            // A path that cannot be evaluated aborts the upgrade rather than counting as a
            // non-match.
            throw new UpgradeFailedException("Error evaluating node path.  Reason: " + e.getMessage(), e);
        }
        return useNode.isInTree(treeType);
    }
}
