/*
 * Yields the value of one node attribute, named by the element's text, read either from the given
 * node or from the node that an optional path expression resolves to, and optionally lower-cased.
 */
package com.callazo.green.core.upgrade.common.valuator;

import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.upgrade.UpgradeFailedException;
import com.callazo.green.core.upgrade.Valuator;

import org.jdom.Element;

public class Attribute implements Valuator {
    private NodeAttribute na;
    private String path;
    private boolean tolower;

    public Attribute(Element sourceElem) {
        // An unknown attribute name fails when the upgrade data is loaded, before any node is
        // processed.
        na = NodeAttribute.lookup(sourceElem.getText());
        if(na==null)
        	throw new UpgradeFailedException("Unknown attribute " + sourceElem.getText() + " specified in upgrade data.");
        path = sourceElem.getAttributeValue("path");
        // Only the exact text "true" turns lower-casing on; a missing attribute leaves it off.
        tolower = "true".equals(sourceElem.getAttributeValue("tolower"));
    }


    public String getValue(CoreNode node) {
        CoreNode useNode = node;
        try {
            // The path is evaluated relative to the given node on every call; expression errors
            // become UpgradeFailedException carrying the reason.
            if (path != null)
                useNode = node.evalToNode(path);
        } catch (CoreExpressionException e) {
           throw new UpgradeFailedException("Error evaluating node path.  Reason: " + e.getMessage(), e);
        }
        String result = useNode.getAttribute(na);
        if (tolower)
            result = result.toLowerCase();
        return result;
    }
}
