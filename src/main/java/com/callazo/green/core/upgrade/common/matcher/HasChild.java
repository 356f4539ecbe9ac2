package com.callazo.green.core.upgrade.common.matcher;

import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.upgrade.Matcher;

import org.jdom.Element;

/**
 * Matcher implementation that tests whether a node has a child
 * that matches the specified expression.
 */

public class HasChild implements Matcher {
    private String path;

    public HasChild(Element sourceElem) {
        path = sourceElem.getTextTrim();
    }

    /**
     * Matches whenever the path evaluates; any evaluation failure means no such child.
     */
    public boolean isMatch(CoreNode node) {
        try {
            node.evalToNode(path);
            return true;
        } catch (CoreExpressionException e) {
            return false;
        }
    }
}
