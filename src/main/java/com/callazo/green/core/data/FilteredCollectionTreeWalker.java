package com.callazo.green.core.data;

import java.util.List;

/**
 * Walks a tree and hands the nodes a filter accepts to a collector. The filter also chooses which
 * children are walked. When asked to, the value of each collected node is first refreshed from
 * the field.
 */
public class FilteredCollectionTreeWalker extends TreeWalker
{
    private final boolean uploadFieldValues;
    private final TreeWalkerFilter filter;
    private final CoreNodeCollector collector;

    /**
     * @param oneSession        walk in the session of the start node only
     * @param uploadFieldValues refresh each collected node from the field before collecting it
     * @param filter            chooses the nodes collected and the children walked
     * @param collector         receives the collected nodes
     */
    public FilteredCollectionTreeWalker(boolean oneSession, boolean uploadFieldValues, TreeWalkerFilter filter, CoreNodeCollector collector)
    {
        super(oneSession);
        this.uploadFieldValues = uploadFieldValues;
        this.filter = filter;
        this.collector = collector;
    }

    @Override
    protected void process(CoreNode node) throws Exception
    {
        // Collecting and descending are decided apart: children of a rejected node can still be
        // walked and collected.
        if (filter.shouldProcessNode(node))
        {
            // The refresh comes before addNode, so the collector receives the node after its value
            // has been refreshed.
            if (uploadFieldValues)
                node.makeFresh(0);
            collector.addNode(node);
        }
        List children = filter.getFilteredChildren(node);
        // A null or empty list ends the walk below this node.
        if (children != null && !children.isEmpty())
            walkChildrenList(children);
    }
}
