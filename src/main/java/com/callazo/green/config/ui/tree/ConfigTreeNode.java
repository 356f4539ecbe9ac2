/*
 * A tree node that wraps a SiteBuilderNode; createChildTreeNode makes its children ConfigTreeNodes
 * too, so the whole subtree keeps this type. It compares itself to a CoreNode through TreeUtility,
 * builds its TreePath from the path to the root, maps the core node's tree type to a category
 * number, and holds a validity cache with three states that callers fill and clear.
 */
package com.callazo.green.config.ui.tree;

import com.callazo.green.commontree.TreeUtility;
import com.callazo.green.config.foundation.nodes.SiteBuilderNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.TreeType;

import javax.swing.tree.TreePath;

public class ConfigTreeNode extends SiteBuilderTreeNode {

    public ConfigTreeNode (SiteBuilderNode siteBuilderNode) {
        super(siteBuilderNode);
    }

    /**
     * This overloads equals rather than overriding equals(Object), so collections and ordinary
     * equals calls do not use it.
     */
    public boolean equals(CoreNode coreNode) {
        return TreeUtility.equals(getCoreNode(), coreNode);
    }

    public TreePath getTreePath () {
        return new TreePath (getPath());
    }

    protected SiteBuilderTreeNode createChildTreeNode (SiteBuilderNode siteBuilderNode) {
        return new ConfigTreeNode(siteBuilderNode);
    }

    public int getNodeTreeCategory () {
        int nodeTreeType = 0;

        int treeType = getCoreNode().getTreeType();
        // GEO gives 2, NET gives 4, any source tree gives 8, and every other type gives 0.
        if (treeType == TreeType.GEO)
            nodeTreeType = 2;
        else if (treeType == TreeType.NET)
            nodeTreeType = 4;
        else if (TreeType.isSourceTree(treeType))
            nodeTreeType = 8;

        return nodeTreeType;
    }

    /**
     * Cached validity; null until the node has been validated.
     */
    private Boolean isValidCache = null;

    public boolean hasBeenValidated() { return isValidCache != null; }

    /**
     * The identity check works because autoboxing in setCachedValidity yields the canonical
     * Boolean.TRUE. A node that has not been validated reports false.
     */
    public boolean getCachedValidity() { return Boolean.TRUE == isValidCache; }

    public void setCachedValidity(boolean value) { isValidCache = value; }

    public void clearValidityCache() { isValidCache = null; }
}
