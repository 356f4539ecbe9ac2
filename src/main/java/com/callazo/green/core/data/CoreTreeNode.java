package com.callazo.green.core.data;

/**
 * The root node of a tree (geographic, network, groups, configuration, source trees); its
 * TREE_TYPE attribute holds the tree's TreeType bit.
 */
public class CoreTreeNode extends WeakNode
{
    public CoreTreeNode(CoreDataSession session, DbNodeData data)
    {
        super(session, data);
    }

    public boolean isGeoTreeRoot()
    {
        // Roots of other tree types, such as groups or source trees, return false from all three
        // checks.
        return getTreeType() == TreeType.GEO;
    }

    public boolean isNetTreeRoot()
    {
        return getTreeType() == TreeType.NET;
    }

    public boolean isConfigTreeRoot()
    {
        return getTreeType() == TreeType.CFG;
    }
}
