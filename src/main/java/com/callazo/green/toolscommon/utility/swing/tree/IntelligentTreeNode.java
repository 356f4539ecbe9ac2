package com.callazo.green.toolscommon.utility.swing.tree;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * A tree node that holds a data object and builds its child nodes only when they are first
 * asked for: the subclass gives the data of the children and makes a node for each.
 *
 * @param <D> type of the data of this node
 * @param <C> type of the data of the child nodes
 */
public abstract class IntelligentTreeNode<D, C> extends DefaultMutableTreeNode
{
    /**
     * Set to true before loading starts.
     */
    private boolean childrenLoaded;

    protected IntelligentTreeNode(D data)
    {
        super(data);
    }

    @SuppressWarnings("unchecked")
    public D getData()
    {
        return (D) getUserObject();
    }

    /**
     * Fills the given list with the data of the child nodes.
     */
    protected abstract void loadChildrenData(List<C> childrenData);

    /**
     * May return null to leave that data without a node.
     */
    protected abstract IntelligentTreeNode createChildTreeNode(C childData);

    private void ensureChildrenLoaded()
    {
        if (childrenLoaded)
            return;
        // The flag is set first, so the calls below never start loading again. If loading throws,
        // the node stays marked loaded with the children added so far.
        childrenLoaded = true;
        List<C> childrenData = new ArrayList<C>();
        loadChildrenData(childrenData);
        for (C childData : childrenData)
        {
            IntelligentTreeNode child = createChildTreeNode(childData);
            if (child != null)
                super.insert(child, super.getChildCount());
        }
    }

    /**
     * Drops the child nodes, which are built again from fresh data when next asked for.
     */
    public void reloadChildren()
    {
        super.removeAllChildren();
        // The next call to a child method loads again from fresh data.
        childrenLoaded = false;
    }

    public boolean areChildrenLoaded()
    {
        return childrenLoaded;
    }

    @Override
    public int getChildCount()
    {
        ensureChildrenLoaded();
        return super.getChildCount();
    }

    @Override
    public TreeNode getChildAt(int index)
    {
        ensureChildrenLoaded();
        return super.getChildAt(index);
    }

    @Override
    public Enumeration<TreeNode> children()
    {
        ensureChildrenLoaded();
        return super.children();
    }

    @Override
    public int getIndex(TreeNode node)
    {
        ensureChildrenLoaded();
        return super.getIndex(node);
    }

    @Override
    public boolean isLeaf()
    {
        // Asking whether this node is a leaf loads its children.
        return getChildCount() == 0;
    }

    /**
     * @return the first node of the enumeration whose data the comparator finds equal (0) to the
     *         given data, or null
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public IntelligentTreeNode getNode(Object data, Enumeration nodes, Comparator comparator)
    {
        // The comparator gets the given data first and the node's data second. Elements of other
        // types are skipped, and the enumeration is used up.
        while (nodes.hasMoreElements())
        {
            Object node = nodes.nextElement();
            if (node instanceof IntelligentTreeNode)
            {
                IntelligentTreeNode treeNode = (IntelligentTreeNode) node;
                if (comparator.compare(data, treeNode.getData()) == 0)
                    return treeNode;
            }
        }
        return null;
    }
}
