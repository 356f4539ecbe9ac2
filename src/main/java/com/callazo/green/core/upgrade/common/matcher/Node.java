/*
 * Moves from the given node along the path attribute and hands the node found there to a list of
 * sub-matchers built from the same element.
 */
package com.callazo.green.core.upgrade.common.matcher;

import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.upgrade.Matcher;
import com.callazo.green.core.upgrade.MatcherList;
import com.callazo.green.core.upgrade.ProcessorFactory;
import com.callazo.green.core.upgrade.UpgradeFailedException;

import org.jdom.Element;

/**
 * Matcher implementation that tests whether the node returned by the specified path matches
 * one of the sub-tasks.
 */

public class Node implements Matcher {
    private MatcherList matchers;
    private String path;

    public Node(Element sourceElem) {
        this.path = sourceElem.getAttributeValue("path");
        matchers = ProcessorFactory.createMatcherList(sourceElem);
        // A Node matcher with no sub-matchers is rejected while the upgrade data is being loaded.
        if (matchers.isEmpty())
            throw new UpgradeFailedException("Node matcher requires one or more sub-matchers.");
    }

    public boolean isMatch(CoreNode node) {
        CoreNode useNode;
        try {
            useNode = node.evalToNode(path);
        } catch (CoreExpressionException e) {
            // Failure to reach the path target aborts the upgrade; the message carries both the
            // path and the starting node.
            throw new UpgradeFailedException("Cannot evaluate path \"" + path + "\" from node " + node, e);
        }

        return matchers.isMatch(useNode);
    }
}
