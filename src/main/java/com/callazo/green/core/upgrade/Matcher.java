package com.callazo.green.core.upgrade;

import com.callazo.green.core.data.CoreNode;

/**
 * A test on a node used by upgrade tasks and steps to choose the nodes they work on.
 */
public interface Matcher
{
    /**
     * MatcherList stops at the first false, so later matchers may never see the node.
     */
    public boolean isMatch(CoreNode node);
}
