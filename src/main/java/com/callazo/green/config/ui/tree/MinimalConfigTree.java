/*
 * A JTree of ConfigTreeNode objects that finds, selects and scrolls to the tree node for a given
 * core node. getConfigTreeNode walks the core node's ancestry in its tree type, matching each
 * ancestor among the children of the tree node found in the previous step, and setSelectedNode
 * builds on that lookup. The tree type is read from the root's core node at construction and
 * decides which ancestry is used.
 */
package com.callazo.green.config.ui.tree;

import com.callazo.green.config.foundation.SiteBuilderUtility;
import com.callazo.green.config.foundation.nodes.SiteBuilderNode;
import com.callazo.green.config.ui.ConfigIconContainer;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeUtility;

import java.awt.Color;
import java.util.Enumeration;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.TreePath;

public class MinimalConfigTree extends JTree {
    int treeType;

    public MinimalConfigTree( SiteBuilderNode rootNode, ConfigTreeNodeRenderer renderer ) {
        this(new ConfigTreeNode(rootNode), renderer);
    }

    public MinimalConfigTree(ConfigTreeNode rootTreeNode, ConfigTreeNodeRenderer renderer) {
        super(rootTreeNode);
        // Read once, so later changes to the root core node's tree type are not picked up.
        treeType = rootTreeNode.getCoreNode().getTreeType();
        setCellRenderer( renderer );
        putClientProperty("JTree.lineStyle", "Angled");
        // UIManager.put changes the global default for every tree whose UI is installed
        // afterwards. updateComponentTreeUI reinstalls this tree's UI so it picks up the colour.
        UIManager.put("Tree.hash", new ColorUIResource(Color.lightGray));
        SwingUtilities.updateComponentTreeUI( this );
        // Must come after the UI is reinstalled, because installing a UI resets the expand and
        // collapse icons to the look-and-feel defaults.
        setTreeExpansionImages();
    }

    public int getTreeType() {
        return treeType;
    }


    protected void setTreeExpansionImages() {
        // Requires the installed tree UI to be a BasicTreeUI; any other UI makes this cast throw.
        BasicTreeUI basicTreeUI = (BasicTreeUI) getUI();
        ImageIcon collapsed = ConfigIconContainer.getIcon("COLLAPSED", false);
        ImageIcon expanded = ConfigIconContainer.getIcon("EXPANDED", false);
        // If either icon is missing, both look-and-feel icons are kept, so the tree never shows a
        // mixed pair.
        if (collapsed == null || expanded == null) return;
        basicTreeUI.setCollapsedIcon(collapsed);
        basicTreeUI.setExpandedIcon(expanded);
    }


    public CoreNode getSelectedCoreNode() {
        ConfigTreeNode treeNode = getSelectedConfigTreeNode();
        if (treeNode == null)
            return null;
        return treeNode.getCoreNode();
    }

    /**
     * Uses the first selected path and assumes its last component is a ConfigTreeNode.
     */
    private ConfigTreeNode getSelectedConfigTreeNode() {
        TreePath path = getSelectionPath();
        if (path != null) {
            return (ConfigTreeNode) path.getLastPathComponent();
        }
        return null;
    }


    /**
     * Returns false when the node is null or has no tree node in this tree. Otherwise it selects
     * the node's path, scrolls it into view and returns true.
     */
    public boolean setSelectedNode(final CoreNode node) {
        if (node == null)
            return false;
        ConfigTreeNode treeNode = getConfigTreeNode(node);
        if (treeNode == null)
            return false;
        setSelectionPath(treeNode.getTreePath());
        scrollPathToVisible(treeNode.getTreePath());
        return true;
    }

    /**
     * Gets the tree node for a core node.
     *
     * @param node the core node for which a tree node is being sought
     * @return associated ConfigTreeNode
     */
    public ConfigTreeNode getConfigTreeNode(CoreNode node) {
        ConfigTreeNode currentAncestorTreeNode = null;
        ConfigTreeNode lastAncestorTreeNode = null;
        // A null ancestry returns null, and an empty ancestry also returns null because the loop
        // never runs.
        List<CoreNode> ancestors = SiteBuilderUtility.getAncestryInTree(node, getTreeType());
        if (ancestors == null)
            return null;
        // Each match becomes the parent for the next step. For an ancestry [R, A, B], where R is
        // the root's core node, R matches the root, A is found among the root's children, and B
        // among A's children. Once a step misses, later steps get a null parent and return null.
        for (int index = 0; index < ancestors.size(); index++) {
            CoreNode currentAncestorNode = ancestors.get(index);
            currentAncestorTreeNode = getChildTreeNode(lastAncestorTreeNode, currentAncestorNode);
            lastAncestorTreeNode = currentAncestorTreeNode;
        }
        return currentAncestorTreeNode;
    }

    /**
     * Gets a child tree node associated with the given parent tree node and core node.
     *
     * @param parent      the parent of the child tree node being searched for
     * @param soughtChild the core node of the child tree node being searched for
     * @return found child tree node; if not found this method returns null
     */
    protected ConfigTreeNode getChildTreeNode(ConfigTreeNode parent, CoreNode soughtChild) {
        // A sought node equal to the root's core node always returns the root, whatever the
        // parent.
        if (soughtChild.equals(((ConfigTreeNode) getModel().getRoot()).getCoreNode()))
            return (ConfigTreeNode) getModel().getRoot();

        if (parent == null) {
            return null;
        }

        // Children are compared by the dbids of the targets from getTargetCoreNode rather than by
        // the nodes themselves. The first matching child is returned.
        CoreNode targetOfSoughtChild = CoreNodeUtility.getTargetCoreNode(soughtChild);
        Enumeration childrenEnumerator = parent.children();

        boolean foundSoughtChild = false;
        ConfigTreeNode currentChild = null;
        while (!foundSoughtChild && childrenEnumerator.hasMoreElements()) {
            currentChild = (ConfigTreeNode) childrenEnumerator.nextElement();
            CoreNode targetNode = CoreNodeUtility.getTargetCoreNode(currentChild.getCoreNode());
            if (targetOfSoughtChild.getDbid() == targetNode.getDbid()) {
                foundSoughtChild = true;
            } else {
                currentChild = null;
            }
        }
        return currentChild;
    }

}
