package com.callazo.green.core.upgrade.common.matcher;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.upgrade.Matcher;

import org.jdom.Element;

/**
 * Matcher implementation that matches nodes that have children.
 */

public class HasChildren implements Matcher {
    public HasChildren(Element sourceElem) {
    }

    public boolean isMatch(CoreNode node) {
        // Takes no settings from the element; matches purely on whether the node has children.
        return node.hasChildren();
    }
}
