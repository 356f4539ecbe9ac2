package com.callazo.green.core.upgrade;

import com.callazo.green.core.data.CoreNode;

import java.util.List;

/**
 * Chooses a list of nodes (CoreNode) starting from a given node.
 */
public interface Selector
{
    public List selectNodes(CoreNode node);
}
