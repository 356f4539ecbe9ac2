/*
 * Compares one node attribute, named by the name attribute, with a string produced by valuators
 * from the element's content. An optional path moves the attribute read to another node, and a
 * path that cannot be evaluated counts as no match.
 */
package com.callazo.green.core.upgrade.common.matcher;

import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.upgrade.Matcher;
import com.callazo.green.core.upgrade.ProcessorFactory;
import com.callazo.green.core.upgrade.UpgradeFailedException;
import com.callazo.green.core.upgrade.ValuatorList;

import org.jdom.Element;

/**
 * Matcher implementation that tests a node's attribute against a specified value.
 */

public class Attribute implements Matcher {
    private NodeAttribute na;
    private ValuatorList valuators;
    private String path;
    private boolean ignoreCase = false;
    private boolean startsWith = false;

    public Attribute(Element sourceElem) {
        na = NodeAttribute.lookup(sourceElem.getAttributeValue("name"));
        if (na == null)
            throw new UpgradeFailedException("Unknown attribute " + sourceElem.getAttributeValue("name") + " specified in upgrade data.");
        valuators = ProcessorFactory.createValuatorList(sourceElem);
        path = sourceElem.getAttributeValue("path");
        // Any value other than the exact text "false", such as "no", turns these flags on.
        ignoreCase = !sourceElem.getAttributeValue("ignorecase", "false").equals("false");
        startsWith = !sourceElem.getAttributeValue("startswith", "false").equals("false");
    }

    public boolean isMatch(CoreNode node) {
        CoreNode useNode = node;
        try {
            if (path != null)
                useNode = node.evalToNode(path);
        } catch (CoreExpressionException e) {
            return false;
        }
        // The expected value is computed from the original node, not from the node reached through
        // path.
        String value = valuators.getValue(node);
        String attrValue = useNode.getAttribute(na);

        // startsWith wins over ignoreCase and stays case-sensitive; a missing attribute gives
        // false in every branch.
        if (startsWith)
            return attrValue != null && attrValue.startsWith(value);
        else if (ignoreCase)
            return value.equalsIgnoreCase(attrValue);
        else
            return value.equals(attrValue);
    }
}
