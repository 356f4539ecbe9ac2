package com.callazo.green.core.upgrade;

import com.callazo.green.core.data.CoreNode;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * An ArrayList of Selectors; the selected nodes are those of every selector, in selector order,
 * each node once.
 */
@SuppressWarnings("serial")
public class SelectorList extends ArrayList<Selector>
{
    public List selectNodes(CoreNode node)
    {
        Set<Object> result = new LinkedHashSet<Object>();
        for (Selector selector : this)
        {
            result.addAll(selector.selectNodes(node));
        }
        return new ArrayList<Object>(result);
    }
}
