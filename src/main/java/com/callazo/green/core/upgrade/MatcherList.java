package com.callazo.green.core.upgrade;

import com.callazo.green.core.data.CoreNode;

import java.util.ArrayList;

/**
 * An ArrayList of Matchers; a node matches when every matcher accepts it, so an empty list
 * matches every node.
 */
@SuppressWarnings("serial")
public class MatcherList extends ArrayList<Matcher>
{
    public boolean isMatch(CoreNode node)
    {
        // Stops at the first rejection; an empty list returns true.
        for (Matcher matcher : this)
        {
            if (!matcher.isMatch(node))
                return false;
        }
        return true;
    }
}
