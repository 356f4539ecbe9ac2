/*
 * Decides whether at least one node reached from the given node passes a list of sub-matchers
 * built from the same XML element. The optional expr attribute picks the candidates; without it
 * the node's direct children are tested, and an expression that fails to evaluate means no match.
 */
package com.callazo.green.core.upgrade.common.matcher;

import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.upgrade.Matcher;
import com.callazo.green.core.upgrade.MatcherList;
import com.callazo.green.core.upgrade.ProcessorFactory;
import com.callazo.green.core.upgrade.UpgradeFailedException;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * Matcher implementation that matches any child of the node when applying
 * an expression to the node and then using any of the specified matchers.
 */

public class AnyExpressionMatches implements Matcher {
    private MatcherList matchers;
    String expr;

    public AnyExpressionMatches(Element sourceElem) {
        this.expr = sourceElem.getAttributeValue("expr");
        this.matchers = ProcessorFactory.createMatcherList(sourceElem);
        if (matchers.isEmpty())
            throw new UpgradeFailedException("Not matcher requires one or more sub-matchers.");
    }

    public boolean isMatch(CoreNode node) {
        List nodesToTest;
        if (expr == null)
            nodesToTest = node.getChildren();
        else {
            try {
                if (expr.endsWith("/*") || expr.equals("*"))
                    nodesToTest = node.evalToNodes(expr);
                else
                    nodesToTest = Collections.singletonList(node.evalToNode(expr));
            } catch (CoreExpressionException e) {
                return false;
            }
        }
        // Stops at the first candidate that matches; an empty candidate list gives false.
        Iterator iterator = nodesToTest.iterator();
        while (iterator.hasNext()) {
            CoreNode child = (CoreNode) iterator.next();
            if (matchers.isMatch(child))
                return true;
        }
        return false;
    }
}
