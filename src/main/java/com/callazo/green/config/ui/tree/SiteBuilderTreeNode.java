package com.callazo.green.config.ui.tree;

import com.callazo.green.common.ui.VirtualChildrenTreeNode;
import com.callazo.green.config.controller.TreeViewNode;
import com.callazo.green.config.foundation.SiteBuilderUtility;
import com.callazo.green.config.foundation.nodes.ReferencedNode;
import com.callazo.green.config.foundation.nodes.SiteBuilderNode;
import com.callazo.green.config.foundation.nodes.SiteBuilderNodeFactory;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.data.TreeType;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * TreeNode which is part of a sitebuilder tree.
 */
public class SiteBuilderTreeNode extends VirtualChildrenTreeNode implements TreeViewNode {

    public SiteBuilderTreeNode(SiteBuilderNode node) {
        super( node );
    }

    /**
     * Returns the SiteBuilderNode associated with this tree node.
     */
    public SiteBuilderNode getSiteBuilderNode() {
        return (SiteBuilderNode) getUserObject();
    }

    /**
     * Loads the children of this node. This method overrides the same method in the SuperClass (a VirtualChildrenTreeNode)
     * and creates a child tree node for each child core node.
     *
     * @return the List of children
     */
    protected List loadChildren() {
        // Child tree nodes are built through the overridable factory methods, so subclasses such
        // as TreeNodeDebug get their own node types.
        List<CoreNode> siteBuilderChildren = loadChildrenCoreNodes();
        List<SiteBuilderTreeNode> childrenTreeNodes = new ArrayList<SiteBuilderTreeNode>();
        for( CoreNode coreNode : siteBuilderChildren ) {
            childrenTreeNodes.add(createChildTreeNode(createSiteBuilderNode(coreNode)));
        }
        return childrenTreeNodes;
    }

    protected SiteBuilderNode createSiteBuilderNode(CoreNode coreNode) {
        return SiteBuilderNodeFactory.create(coreNode);
    }

    /**
     * Returns a list of children. Derived classes can override this to load a list of children other
     * than the default ones.
     */
    protected List<CoreNode> loadChildrenCoreNodes() {
        CoreNode coreNode = getCoreNode();
        SiteBuilderNode siteBuilderNode = getSiteBuilderNode();
        coreNode = getRealCoreNode(siteBuilderNode, coreNode);
        return SiteBuilderUtility.getSiteBuilderChildren(coreNode);
    }

    private boolean isEquipmentNodeInNetworkTree(CoreNode coreNode) {
        // Category 8192 and tree type 2 identify the equipment-in-network-tree case that
        // getRealCoreNode redirects to the target.
        return coreNode.isInCategory(8192) && coreNode.getTreeType() == TreeType.NET;
    }

    /**
     * Updates the data in this tree node (the user object) by recreating the data and setting
     * it as the new user object. Also the tree model will be notified of changes in the node.
     * Calling this method is used for refreshing the view.
     * <p/>
     * <b>Note:</b> This method is run on the Swing event thread
     *
     * @param model                  the tree model in which the tree node is located
     * @param alreadyUpdatedTreeNode List of tree nodes already updated
     * @param configView             the view that expands this node when it has no site builder parent
     */
    public void updateNodeStructure(DefaultTreeModel model, List<TreeNode> alreadyUpdatedTreeNode, ConfigView configView) {
        final TreeViewNode parent = getParentTreeViewNode();
        // With a site builder parent, the parent refreshes all siblings and this node as well, so
        // removals and moves are seen by the parent.
        if( parent != null && parent instanceof SiteBuilderTreeNode ) {
            final SiteBuilderTreeNode parentSiteBuilderTreeNode = (SiteBuilderTreeNode) parent;
            parentSiteBuilderTreeNode.updateChildrenTreeNodesRecursively(model, alreadyUpdatedTreeNode);
        } else {
            final CoreNode coreNode = getSiteBuilderNode().getCoreNode();
            final SiteBuilderNode newNode = SiteBuilderNodeFactory.create(coreNode);
            // The user object is replaced only when the factory now gives a different class;
            // otherwise the existing object stays.
            if( newNode.getClass() != getSiteBuilderNode().getClass() ) {
                setUserObject(newNode);
            }
            updateChildrenTreeNodesRecursively(model, alreadyUpdatedTreeNode);
            model.nodeChanged(this);
            configView.expand(this);
        }
    }

    /**
     * Updates the child tree nodes of this site builder tree node and all its descendants. If a site builder node was
     * added this child will also be added to this site builder tree node. If the node is no longer existing then it will
     * also be removed from the tree. If the node is still existing then its user object (the site builder node) will be
     * recreated.
     * <p/>
     * <b>Note:</b> This method is run on the Swing event thread
     *
     *
     * @param model                  the tree model in which the tree node is located
     * @param alreadyUpdatedTreeNode list of node which have already been updated (set as user object)
     */
    protected void updateChildrenTreeNodesRecursively(DefaultTreeModel model, List<TreeNode> alreadyUpdatedTreeNode) {
        // Unloaded nodes are skipped; their children are built fresh when first loaded.
        if( !hasLoaded() )
            return;

        // Guards against updating the same node twice and against endless recursion when a node
        // appears more than once.
        if( alreadyUpdatedTreeNode.contains(this) )
            return;

        // Add "this" ConfigTreeNode to the list of already updated nodes to prevent multiple
        // update from the same node if it appears twice (referenced node).
        alreadyUpdatedTreeNode.add(this);

        // Removal must run after adding and updating, because it deletes every child whose core
        // node was not recorded in that pass.
        List<CoreNode> updatedChildNodes = addNewChildrenAndUpdateExistingChildren(model, alreadyUpdatedTreeNode);
        removeDeletedChildren(model, updatedChildNodes);
    }

    private List<CoreNode> addNewChildrenAndUpdateExistingChildren(DefaultTreeModel model, List<TreeNode> alreadyUpdatedTreeNode) {
        List<CoreNode> updatedChildNodes = new ArrayList<CoreNode>();
        List<TreeViewNode> existingChildrenTreeNodes = getChildren();
        List<CoreNode> siteBuilderChildren = loadChildrenCoreNodes();
        for( int index = 0; index < siteBuilderChildren.size(); index++ ) {
            CoreNode coreNode = siteBuilderChildren.get(index);
            boolean addNode = false;
            SiteBuilderTreeNode siteBuilderTreeNode = getChildWithExactCoreNode(coreNode);
            if( siteBuilderTreeNode != null ) {
                int previousIndex = existingChildrenTreeNodes.indexOf(siteBuilderTreeNode);
                // A child found at a different position is removed and reinserted at its new
                // index, which discards its loaded subtree.
                if( previousIndex != index ) {
                    // Removing shifts later children, but existingChildrenTreeNodes was captured
                    // beforehand, so indexes compare against the old order.
                    model.removeNodeFromParent(siteBuilderTreeNode);
                    addNode = true;
                }
                else {
                    // Recreate the user object to trigger an update
                    siteBuilderTreeNode.setUserObject(createSiteBuilderNode(coreNode));
                    updatedChildNodes.add(coreNode);
                    model.nodeChanged(siteBuilderTreeNode);

                    // recursively update the children of this child
                    siteBuilderTreeNode.updateChildrenTreeNodesRecursively(model, alreadyUpdatedTreeNode);
                }
            }
            else
                addNode = true;
            if( addNode ) {
                SiteBuilderTreeNode addedNodeTreeNode = createChildTreeNode(createSiteBuilderNode(coreNode));
                updatedChildNodes.add(coreNode);
                // Inserting at the loop index keeps tree order equal to the core node list order.
                model.insertNodeInto(addedNodeTreeNode, this, index);
            }
        }
        return updatedChildNodes;
    }

    private void removeDeletedChildren(DefaultTreeModel model, List<CoreNode> updatedChildNodes) {
        List<TreeViewNode> children = getChildren();
        for( TreeViewNode treeViewNode : children ) {
            // Uses CoreNode equality, while getChildWithExactCoreNode matches by identity; a child
            // whose node is equal but a different instance is re-added and then kept.
            if( !updatedChildNodes.contains(treeViewNode.getCoreNode()) ) {
                // Site builder node has been deleted so remove the tree node too
                model.removeNodeFromParent((MutableTreeNode) treeViewNode);
            }
        }
    }

    protected SiteBuilderTreeNode createChildTreeNode(SiteBuilderNode node) {
        return new SiteBuilderTreeNode(node);
    }

    private SiteBuilderTreeNode getChildWithExactCoreNode(CoreNode coreNode) {
        for( Enumeration enumeration = children(); enumeration.hasMoreElements(); ) {
            SiteBuilderTreeNode siteBuilderTreeNode = (SiteBuilderTreeNode) enumeration.nextElement();
            // Identity comparison: a different CoreNode instance for the same node is treated as a
            // new child.
            if( siteBuilderTreeNode.getCoreNode() == coreNode )
                return siteBuilderTreeNode;
        }
        return null;
    }

    /** {@inheritDoc}. */
    public boolean isExpandable() {
        SiteBuilderNode siteBuilderNode = getSiteBuilderNode();
        CoreNode coreNode = siteBuilderNode.getCoreNode();
        coreNode = getRealCoreNode(siteBuilderNode, coreNode);
        // Only children in the tree-type category count, e.g. tree type 1 checks category 2 and
        // tree type 2 checks category 4.
        final int category = getNodeTreeCategory(coreNode);
        return coreNode.hasChildrenOfCategory(category);
    }

    private CoreNode getRealCoreNode(SiteBuilderNode siteBuilderNode, CoreNode coreNode) {
        if( siteBuilderNode instanceof ReferencedNode ) {
            CoreNode target = getTargetCoreNode();
            if( isEquipmentNodeInNetworkTree(target) ) {
                // A referenced equipment node in the network tree uses its target node
                coreNode = target;
            }
        }
        return coreNode;
    }

    public int getNodeTreeCategory(CoreNode coreNode) {
        int treeType = coreNode.getTreeType();
        // Maps tree type to child category: 1 gives 2, 2 gives 4, any source tree gives 8,
        // anything else gives 0.
        if( treeType == TreeType.GEO ) {
            return 2;
        }
        if( treeType == TreeType.NET ) {
            return 4;
        }
        if( TreeType.isSourceTree(treeType) ) {
            return 8;
        }
        return 0;
    }

    /** {@inheritDoc}. */
    public CoreNode getCoreNode() {
        return getSiteBuilderNode().getCoreNode();
    }

    /** {@inheritDoc}. */
    public CoreNode getTargetCoreNode() {
        return getSiteBuilderNode().getTargetCoreNode();
    }

    /** {@inheritDoc}. */
    public List<TreeViewNode> getChildren() {
        List<TreeViewNode> childrenNodes = new ArrayList<TreeViewNode>();
        Enumeration enumeration = children();
        while( enumeration.hasMoreElements() ) {
            TreeViewNode treeViewNode = (TreeViewNode) enumeration.nextElement();
            childrenNodes.add(treeViewNode);
        }
        return childrenNodes;
    }

    /** {@inheritDoc}. */
    public boolean hasChildren() {
        return SiteBuilderUtility.hasSiteBuilderChildren(getCoreNode());
    }

    /** {@inheritDoc}. */
    public TreeViewNode getParentTreeViewNode() {
        TreeNode parent = getParent();
        if( parent instanceof TreeViewNode ) {
            return (TreeViewNode) parent;
        }
        return null;
    }

    /** {@inheritDoc}. */
    public TreeViewNode getPreviousTreeNiewNodeSibling() {
        return (TreeViewNode) getPreviousSibling();
    }

    /** {@inheritDoc}. */
    public TreeViewNode getNextTreeNiewNodeSibling() {
        return (TreeViewNode) getNextSibling();
    }

    /**
     * Test if this is the same object as an other.
     */
    public boolean equals(Object object) {
        if( !(object instanceof SiteBuilderTreeNode) ) {
            return false;
        }
        SiteBuilderTreeNode otherSiteBuilderTreeNode = (SiteBuilderTreeNode) object;
        // Compares CoreNode identity, so two tree nodes showing the same core node are equal even
        // under different parents; hashCode is not overridden to match.
        return otherSiteBuilderTreeNode.getCoreNode() == getCoreNode();
    }

    public String toString() {
        String displayName = getCoreNode().getDisplayName();
        if( displayName == null )
            displayName = "";
        final String type = NodeType.toString(getCoreNode().getNodeType());
        return "[" + type + "] " + displayName + " - "+getCoreNode().getReferenceName()+ "   (" + getCoreNode().getPath() + ") @" + Integer.toHexString(hashCode());
    }
}
