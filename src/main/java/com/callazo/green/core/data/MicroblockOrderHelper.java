package com.callazo.green.core.data;

import com.callazo.green.common.CJTrace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Gives the microblock declarations of a GCP (control program) definition node in the three orders
 * the definition keeps: sorted (the "blocks" children by sort value), execution (the "execution"
 * references, each pointing at its block through TARGET) and display (the "display" children,
 * matched to blocks by TARGET or else by reference name). Lists are computed once.
 */
public class MicroblockOrderHelper
{
    private static final CJTrace trace = new CJTrace(MicroblockOrderHelper.class);

    private final CoreNode gcpNode;
    /**
     * Each list is computed on first request and kept; later changes to the definition are not
     * seen by this helper.
     */
    private List<CoreNode> sortedOrder;
    private List<CoreNode> executionOrder;
    private List<CoreNode> displayOrder;

    public MicroblockOrderHelper(CoreNode gcpNode)
    {
        this.gcpNode = gcpNode;
    }

    public CoreNode getGcpNode()
    {
        return gcpNode;
    }

    /**
     * @return the block declarations in sort order
     */
    public List<CoreNode> getMBsInSortedOrder()
    {
        if (sortedOrder == null)
        {
            CoreNode blocks = findChild(gcpNode, "blocks");
            // Callers must not modify the result: the empty list is immutable, and the other one
            // is the cached list itself.
            sortedOrder = (blocks == null) ? Collections.<CoreNode>emptyList() : new ArrayList<CoreNode>(blocks.getSortedChildren());
        }
        return sortedOrder;
    }

    /**
     * @return the block declarations in the order they execute
     */
    public List<CoreNode> getMBsInExecutionOrder()
    {
        if (executionOrder == null)
            executionOrder = resolve("execution");
        return executionOrder;
    }

    /**
     * @return the block declarations in the order they are shown
     */
    public List<CoreNode> getMBsInDisplayOrder()
    {
        if (displayOrder == null)
            displayOrder = resolve("display");
        return displayOrder;
    }

    private List<CoreNode> resolve(String listName)
    {
        CoreNode list = findChild(gcpNode, listName);
        if (list == null)
            return Collections.emptyList();
        CoreNode blocks = findChild(gcpNode, "blocks");
        List<CoreNode> result = new ArrayList<CoreNode>();
        for (Object o : list.getSortedChildren())
        {
            CoreNode entry = (CoreNode) o;
            CoreNode block = null;
            if (entry.hasAttribute(CoreNode.TARGET))
            {
                try
                {
                    // TARGET comes first. With no TARGET, a missing target or a null one, the
                    // block is looked up by the entry's reference name under "blocks".
                    block = entry.getCoreNodeAttribute(CoreNode.TARGET);
                }
                catch (CoreNotFoundException e)
                {
                    if (trace.general)
                        trace.error("Microblock reference " + entry + " has no target", e);
                }
            }
            if (block == null && blocks != null)
                block = findChild(blocks, entry.getReferenceName());
            // Unresolved entries are dropped, and a block listed twice keeps only its first
            // position.
            if (block != null && !result.contains(block))
                result.add(block);
        }
        return result;
    }

    private static CoreNode findChild(CoreNode parent, String refName)
    {
        try
        {
            return parent.getChild(refName);
        }
        catch (CoreNotFoundException e)
        {
            // A missing "blocks", "execution" or "display" child therefore gives an empty list.
            return null;
        }
    }
}
