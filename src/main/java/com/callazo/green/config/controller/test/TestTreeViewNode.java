/*
 * Wraps a CoreNode as a node in a tree view. Its children are read from SiteBuilderUtility on
 * first request and then cached in a list that expand, refreshChildren and removeChildNode all act
 * on. Sibling lookups find this node in the parent's cached child list and step one place either
 * way. Expanded state only decides whether a refresh reloads the children now or drops the cache
 * for a later lazy load.
 */
package com.callazo.green.config.controller.test;

import com.callazo.green.config.controller.TreeViewNode;
import com.callazo.green.config.foundation.SiteBuilderUtility;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TestTreeViewNode implements TreeViewNode
{
    private TestTreeViewNode parent;
    private CoreNode coreNode;
    /**
     * Starts collapsed. collapse clears only this flag and leaves the cached children in place.
     */
    private boolean isExpanded = false;

    /**
     * Null means the children have not been loaded, or were dropped by refreshChildren while
     * collapsed. Any non-null list is the cache that getChildren returns.
     */
    private List<TreeViewNode> children = null;

    public TestTreeViewNode(TestTreeViewNode parent, CoreNode coreNode)
    {
        this.parent = parent;
        this.coreNode = coreNode;
    }

    /**
     * Renders as "+ [type] 'display name' (reference name)", with '-' in place of '+' when the
     * node is expanded.
     */
    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        if (isExpanded())
            builder.append('-');
        else
            builder.append('+');
        builder.append(" [").append(NodeType.toString(coreNode.getNodeType()));
        builder.append("] '").append(coreNode.getDisplayName()).append("' (");
        builder.append(coreNode.getReferenceName()).append(')');
        return builder.toString();
    }

    public CoreNode getCoreNode()
    {
        return coreNode;
    }

    public CoreNode getTargetCoreNode()
    {
        return getCoreNode();
    }

    public List<TreeViewNode> getChildren()
    {
        if (children == null)
            populateChildren();
        return children;
    }

    /**
     * Assigns a fresh list to children before filling it, so any earlier list and its node objects
     * are replaced. Each new child gets this node as its parent.
     */
    private void populateChildren()
    {
        //noinspection RedundantSuppression
        @SuppressWarnings("SpellCheckingInspection")
        final List<TreeViewNode> treeViewNodes = children = new ArrayList<>();
        final List<CoreNode> siteBuilderChildren = SiteBuilderUtility.getSiteBuilderChildren(coreNode);
        for (CoreNode node : siteBuilderChildren) {
            treeViewNodes.add(new TestTreeViewNode(this, node));
        }
    }

    /**
     * An expanded node reloads at once so its visible children stay current. A collapsed node just
     * drops the cache, and the next getChildren call reloads it.
     */
    public void refreshChildren()
    {
        if (isExpanded)
            populateChildren();
        else
            children = null;
    }

    /**
     * Asks the utility directly instead of loading the child list, so calling it never fills the
     * cache.
     */
    public boolean hasChildren()
    {
        return SiteBuilderUtility.hasSiteBuilderChildren(coreNode);
    }

    public TreeViewNode getParentTreeViewNode()
    {
        return parent;
    }

    public TreeViewNode getPreviousTreeNiewNodeSibling()
    {
        final TreeViewNode parent = getParentTreeViewNode();
        if (parent == null)
            return null;

        final List<TreeViewNode> children = parent.getChildren();
        // Yields -1 when this node is not in the parent's current list, and the method then
        // reports no sibling.
        int indexOfMe = children.indexOf(this);
        if (indexOfMe == -1)
            return null;

        // After the -1 check only index 0 reaches here: the first child has no previous sibling.
        if (indexOfMe <= 0)
            return null;

        TreeViewNode sibling = children.get(indexOfMe-1);
        return sibling;
    }

    public TreeViewNode getNextTreeNiewNodeSibling()
    {
        final TreeViewNode parent = getParentTreeViewNode();
        if (parent == null)
            return null;

        final List<TreeViewNode> children = parent.getChildren();

        int indexOfMe = children.indexOf(this);
        if (indexOfMe == -1)
            return null;

        // The last child has no next sibling. For example, with 3 children, index 2 is at least
        // 3-1 and returns null.
        if (indexOfMe >= children.size()-1)
            return null;

        TreeViewNode sibling = children.get(indexOfMe+1);
        return sibling;
    }

    public void expand()
    {
        isExpanded = true;
        // Keeps an existing cache rather than reloading it. Only refreshChildren forces a reload.
        if (children == null)
            populateChildren();
    }

    public boolean isExpanded()
    {
        return isExpanded;
    }

    public void collapse()
    {
        isExpanded = false;
    }

    /**
     * These overloads take specific types rather than Object and compare the dbid values with ==.
     */
    public boolean equals(TestTreeViewNode otherNode)
    {
        return otherNode.getCoreNode().getDbid() == getCoreNode().getDbid();
    }

    public boolean equals(CoreNode coreNode)
    {
        return getCoreNode().getDbid() == coreNode.getDbid();
    }

    /**
     * Does nothing if the children were never loaded. Otherwise it removes only the first child
     * whose dbid matches, and the removedIt flag ends the loop right after that removal.
     */
    public void removeChildNode(CoreNode deletedNode)
    {
        if (children == null)
            return;

        boolean removedIt = false;
        Iterator<TreeViewNode> nodeIterator = children.iterator();
        while (nodeIterator.hasNext() && !removedIt)
        {
            TreeViewNode treeViewNode = nodeIterator.next();
            if (treeViewNode.getCoreNode().getDbid() == deletedNode.getDbid())
            {
                nodeIterator.remove();
                removedIt = true;
            }
        }
    }
}
