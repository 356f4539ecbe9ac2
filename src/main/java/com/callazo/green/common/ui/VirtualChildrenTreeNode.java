/*
 * Lazily fills a Swing tree node: the subclass's loadChildren runs on the first getChildCount or
 * children call, and hasLoaded records that it ran. reload and removeAllChildren clear the flag,
 * so a later query loads again. isLeaf comes from isExpandable, so leaf status never forces a
 * load. breadthFirstVirtualAwareEnumeration walks loaded descendants without triggering any load.
 */
package com.callazo.green.common.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

public abstract class VirtualChildrenTreeNode extends DefaultMutableTreeNode
{
    private boolean hasLoaded = false;
    protected Locale locale = null;

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public VirtualChildrenTreeNode(Object userData)
    {
        this(userData, null);
    }

    public VirtualChildrenTreeNode(Object userData, Locale locale)
    {
        super(userData);
        setLocale(locale);
    }
    public void reload()
    {
        hasLoaded = false;

        removeAllChildren();

        loadChildrenInternal();
    }

    /**
     * Final, and answered from isExpandable rather than the child count, so asking whether this is
     * a leaf never loads children.
     */
    public final boolean isLeaf()
    {
        return !isExpandable();
    }

    protected abstract List loadChildren();

    public abstract boolean isExpandable();

    private void loadChildrenInternal()
    {
        List children = loadChildren();

        if(children != null)
        {
            int treeIndex = 0;
            for(int index = 0; index < children.size(); index++)
            {
                // Every element of the loaded list must be a MutableTreeNode, or this cast throws.
                MutableTreeNode node = (MutableTreeNode)children.get(index);
                insert(node, treeIndex++);
            }
        }

        // Set even when loadChildren returns null, so an empty result is not retried until reload
        // or removeAllChildren.
        hasLoaded = true;
    }

    public void removeAllChildren()
    {
        super.removeAllChildren();

        hasLoaded = false;
    }

    public int getChildCount()
    {
        // The first query loads; later queries just read the stored children.
        if(!hasLoaded)
        {
            loadChildrenInternal();
        }

        return super.getChildCount();
    }

    public Enumeration children()
    {
        if(!hasLoaded)
        {
            loadChildrenInternal();
        }

        return super.children();
    }

    /**
     * @return whether the children have been loaded
     */
    public boolean hasLoaded()
    {
        return hasLoaded;
    }

    public boolean hasParent()
    {
        return getParent() != null;
    }

    /**
     * @return this node and its descendants, breadth first, without loading any children: the walk
     *         does not go below a node whose children are not loaded yet
     */
    public Enumeration<TreeNode> breadthFirstVirtualAwareEnumeration()
    {
        List<TreeNode> nodes = new ArrayList<TreeNode>();
        nodes.add(this);
        // The list grows while it is scanned, so it works as a queue. For example, a loaded root
        // with children A and B yields root, A, B, and the walk stops at A if A is unloaded.
        for (int index = 0; index < nodes.size(); index++)
        {
            TreeNode node = nodes.get(index);
            if (node instanceof VirtualChildrenTreeNode)
            {
                VirtualChildrenTreeNode virtualNode = (VirtualChildrenTreeNode) node;
                // The children field is read directly instead of calling children(), because
                // children() would load this node. The field is null until a child is added.
                if (virtualNode.hasLoaded && virtualNode.children != null)
                    nodes.addAll(virtualNode.children);
            }
            else
            {
                nodes.addAll(Collections.list(node.children()));
            }
        }
        return Collections.enumeration(nodes);
    }

}
