package com.callazo.green.config.ui.tree;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.foundation.ObserverLord;
import com.callazo.green.commontree.TreeProperties;
import com.callazo.green.commontree.TreeUtility;
import com.callazo.green.config.controller.SiteBuilderController;
import com.callazo.green.config.controller.TreeView;
import com.callazo.green.config.controller.TreeViewNode;
import com.callazo.green.config.controller.TreeViewObserver;
import com.callazo.green.config.foundation.SiteBuilderUtility;
import com.callazo.green.config.foundation.nodes.SiteBuilderNodeFactory;
import com.callazo.green.config.ui.ConfigMainFrame;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreIntegrityException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * A generic implementation of a ConfigView.  ConfigViews plug into ConfigTrees to get their support.
 * To provide a ConfigView with a new tree (both new structurally and new type of ConfigTreeNodes) extend this class.
 * To read more about SiteBuilder trees read the javadocs in the core package for <code>TreeUtility</code>.
 *
 */
@SuppressWarnings("WeakerAccess")
public class ConfigView extends JScrollPane implements TreeView
{
    /**
     * Installed by clearTree on the tree being discarded, so a tree that is still being painted
     * renders plain labels instead of reaching the old node data.
     */
    private final static DummyTreeCellRenderer DUMMY_TREE_CELL_RENDERER = new DummyTreeCellRenderer();

    protected final ConfigMainFrame configMainFrame;
    protected final SiteBuilderController siteBuilderController;
    /**
     * Shared queue; the validator created with each new tree model and forced revalidation in
     * updateNodeInternal both place nodes on it.
     */
    private final TreeNodeValidatorQueue validatorQueue;
    protected final ConfigSplitPane splitPaneParent;  // the parent that contains us
    // we support observers (the treeViewObserver) that want to know if a node is a added, or deleted from the tree
    protected final ObserverLord<TreeViewObserver> treeViewObserver;

    /**
     * Painted in list order after the viewport's own content; addDecorator inserts at the front,
     * so the newest decorator paints first and older ones paint over it.
     */
    private final List<Decorator> decorators = new ArrayList<>();  // optional viewport decorators

    /**
     * Null until populateTree has built a tree, and null again after clearTree.
     */
    protected ConfigTree configTree = null;  // may be null
    protected DefaultTreeModel treeModel = null;  // may be null
    private TreeProperties treeProperties;    // everything we need to know about our type of tree
    /**
     * Null means the view holds no tree; isTreeEmpty and getTree depend on this field rather than
     * on configTree.
     */
    private ConfigTreeNode rootTreeNode = null;  // the virtual root of whole tree

    private static final CJTrace trace = new CJTrace(ConfigView.class);

    /**
     * Creates a ConfigView
     *
     * @param splitPaneParent the <code>ConfigSplitPane</code> that is our parent
     * @param siteBuilderController the controller
     * @param treeProperties describes the characteristics of the particular tree (source, monitoring, etc.)
     * @param treeViewObserver contains the observers (may be <code>null</code> on construction but should be set later)
     * @param validatorQueue the queue upon which we place nodes needing "validated"
     */
    ConfigView(ConfigSplitPane splitPaneParent, ConfigMainFrame configMainFrame, SiteBuilderController siteBuilderController, TreeProperties treeProperties,
               ObserverLord<TreeViewObserver> treeViewObserver, TreeNodeValidatorQueue validatorQueue)
    {
        this.splitPaneParent = splitPaneParent;
        this.configMainFrame = configMainFrame;
        this.siteBuilderController = siteBuilderController;
        this.treeProperties = treeProperties;
        this.treeViewObserver = treeViewObserver;
        this.validatorQueue = validatorQueue;

        // The custom viewport has to be installed before anything else touches getViewport,
        // otherwise decorators would never be painted.
        setViewport(new MyViewport());
        // Sets the standard Swing client property that asks for blit scrolling on this viewport.
        getViewport().putClientProperty("EnableWindowBlit", Boolean.TRUE);
    }

    /**
     * Gets the ConfigTree that this ConfigView supports.
     * @return the ConfigTree (<code>null</code> if the tree is empty)
     */
    public ConfigTree getTree()
    {
        // Keyed on the root tree node rather than configTree, so callers get null whenever there
        // is no root, even if a tree component still exists.
        if (isTreeEmpty())
            return null;

        return configTree;
    }

    /**
     * Get the tree model that the ConfigTree uses.
     * @return the DefaultTreeModel (may be <code>null</code>)
     */
    public DefaultTreeModel getModel()
    {
        return treeModel;
    }

    /**
     * Gets the type of tree that we support (such as monitoring, source).
     * @return the type of the tree
     */
    @Override
    public int getTreeType()
    {
        return treeProperties.getTreeType();
    }

    /**
     * Gets the type of view that we support (such as monitoring, source)
     * @return The type of the view
     */
    @Override
    public int getViewType()
    {
        return treeProperties.getViewType();
    }

    /**
     * Gets the config catagory of tree that we support (such as monitoring, source, configuration)
     * @return The catagory of the view
     */
    public int getTreeCatagory()
    {
       return treeProperties.getTreeCatagory();
    }

    /**
     * Get the displayable name for this type of ConfigView
     * @return A displayable name that can be shown to users
     */
    @Override
    public String getDisplayName()
    {
        return treeProperties.getDisplayName();
    }

    @Override
    public String toString()
    {
        return getDisplayName();
    }

    /**
     * Hook for sub-classes to provide
     */
    public void viewWasAdded()
    {
    }

    /**
     * Hook for sub-classes to provide
     */
    public void viewWasRemoved()
    {
    }    // notification that we've been removed

    //=================================================================================================================
    //=================================================================================================================
    // Below here are public methods that are particular to this class (not defined by the interface).
    // These methods are used when creating, maintaining, refreshing, and deleting the tree.

    /**
     * Returns <code>true</code> if the tree is empty.  If this returns <code>true</code> then this view
     * is no longer supporting a tree structure.
     * @return <code>true</code> if this view is no longer supporting a tree structure. On startup this will be true.
     */
    private boolean isTreeEmpty()
    {
        return (rootTreeNode == null);
    }

    /**
     * Create a new tree based on the coreNode that is passed.
     * This does the really "hard" stuff: creating a model, renderer, and tree node roots.
     * @param rootNode the CoreNode that defines the root of this tree
     */
    private void createTree(CoreNode rootNode)
    {
        rootTreeNode = createRootTreeNode(rootNode);
        // A false second argument makes leaf status depend on getChildCount, not on whether
        // children are allowed.
        treeModel = new DefaultTreeModel(rootTreeNode, false /*false means non-leafs are not allowed to be leafs*/);
        // One validator per model, so rebuilding the tree also replaces the validator tied to the
        // old model.
        final TreeNodeValidator validator = new TreeNodeValidator(treeModel, validatorQueue);
        ConfigTreeNodeRenderer renderer = createRenderer(validator);

        configTree = new ConfigTree(treeModel);
        configTree.initialize(splitPaneParent, configMainFrame, siteBuilderController, this, renderer, treeViewObserver);
        // Children of a node that has just expanded become visible, so they are queued at high
        // priority ahead of background validation.
        configTree.addTreeExpansionListener(new TreeExpansionListener() {
            @Override
            public void treeExpanded(TreeExpansionEvent event) {
                ConfigTreeNode node = (ConfigTreeNode) event.getPath().getLastPathComponent();
                validator.validateHighPriority((List) node.getChildren());
            }

            @Override
            public void treeCollapsed(TreeExpansionEvent event) {
            }
        });
    }

    /**
     * Gets the tree's root CoreNode.  Sub-classes may override this to use a different CoreNode.
     * This can return <code>null</code>.
     * @return the tree's root CoreNode (may be <code>null</code> if there is no root)
     */
    protected CoreNode createRootNode()
    {
        try
        {
            // Lookup is by this view's tree type; an integrity failure is only traced, and the
            // caller receives null.
            return siteBuilderController.getFoundation().getDatabaseLord().getTreeRootNode(getTreeType());
        }
        catch (CoreIntegrityException e)
        {
            if (trace.general)
                 trace.info("createRootNode: error getting root!",e);
        }

        return null;
    }

    /**
     * Creates the tree's (virtual) root node, using the passed CoreNode.
     * This core node determines the root of the tree.
     * @param rootNode The CoreNode that is the root of the tree.
     * @return the new (virtual) root of the tree
     */
    protected ConfigTreeNode createRootTreeNode(CoreNode rootNode)
    {
        return new ConfigTreeNode( SiteBuilderNodeFactory.create(rootNode) );
    }

    /**
     * Creates a renderer for this tree.  This can be overwritten for more unique renderers.
     * @return a <code>ConfigTreeNodeRenderer</code>
     */
    protected ConfigTreeNodeRenderer createRenderer(TreeNodeValidator validator)
    {
        return new ConfigTreeNodeRenderer(configMainFrame, treeProperties.getTreeType(), validator);
    }

    /**
     * Clears the tree - removes model (and everything below).
     * Here we simply sever the singly linked datastructure and
     * get rid of all references to it.
     */
    public void clearTree()
    {
        if (configTree != null)
        {
            // The renderer is swapped before the tree is detached so that any pending paint of the
            // discarded tree never touches the old nodes.
            configTree.setCellRenderer(DUMMY_TREE_CELL_RENDERER);
            getViewport().remove(configTree);
            getViewport().setBackground(Color.lightGray);
        }

        rootTreeNode = null;
        configTree = null;
        rootTreeNode = null;
    }

    /**
     * Populates the ConfigView's tree.  Any existing tree is cleared first and the previous
     * selection is restored if possible.
     */
    @Override
    public void populateTree(CoreDataSession session)
    {
        // Read before clearTree, because clearing the tree drops the current selection.
        CoreNode selection = getSelectedCoreNode();

        clearTree();

        // With no session the view stays empty and observers get no notification.
        if (session == null) return;

        CoreNode treeRoot = createRootNode();
        if (treeRoot == null)
            {
            if (trace.general)
                trace.info("No root node for this tree: " + getDisplayName());

            return;
        }

        createTree(treeRoot);
        // The new tree goes into the viewport and the background changes from the cleared look to
        // white.
        getViewport().add(configTree);
        getViewport().setBackground(Color.white);
        // Restores the previous selection if the node can still be found; otherwise the first row
        // is selected.
        if (selection != null)
            setSelectedCoreNode(selection);
        else
            getTree().setSelectionRow(0);

        // Observers are told only when a tree has actually been built; both early returns skip
        // this.
        treeViewObserver.notifyObservers(observer -> observer.viewPopulated(this));
    }

    /**
     * Gets the current <code>CoreNode</code>s that are selected
     * @return all selected CoreNodes (may return an empty list but will never return <code>null</code>)
     */
    @Override
    public List<CoreNode> getSelectedCoreNodes()
    {
        List<CoreNode> selectedNodes = new ArrayList<>();

        // Returns an empty list rather than null, so callers can always iterate the result.
        if ( (getTree() == null) || (isTreeEmpty()) )
            return selectedNodes;

        TreePath[] treePaths = getTree().getSelectionPaths();
        // JTree returns null rather than an empty array when nothing is selected.
        if (treePaths == null)
            return selectedNodes;

        for (TreePath treePath : treePaths)
            selectedNodes.add(((ConfigTreeNode) treePath.getLastPathComponent()).getCoreNode());

        return selectedNodes;
    }

    /**
     * Get the first selected tree node for this view
     * @return the first selected tree node in the Configview (may be <code>null</code>)
     */
    @Override
    public TreeViewNode getFirstSelectedTreeNode()
    {
        if ( getTree() == null )
            return null;

        TreePath path = getTree().getSelectionPath();
        if (path!=null)
            return (ConfigTreeNode) path.getLastPathComponent();

        return null;
    }

    /**
     * Gets all the selected tree nodes
     * @return the <code>TreeViewNode</code>s in this view that are selected
     */
    @Override
    public List<TreeViewNode> getSelectedTreeNodes()
    {
        List<TreeViewNode> selectedNodes = new ArrayList<>();
        // Unlike getSelectedCoreNodes, this checks only isTreeEmpty; it relies on getTree being
        // non-null whenever a root exists.
        if (isTreeEmpty())
            return selectedNodes;

        TreePath []treePaths = getTree().getSelectionPaths();
        if (treePaths == null)
            return selectedNodes;

        for (TreePath treePath : treePaths)
            selectedNodes.add((TreeViewNode)treePath.getLastPathComponent());

        return selectedNodes;
    }

    /**
     * Sets the current <code>CoreNode</code> that is selected to this tree.  It does <b>not</b> have to be contiguous from the root.
     * This wil select the <code>CoreNode</code> - not the type of tree node of <code>ConfigTreeNode
     * @param nodeToSelect the CoreNode to select
     */
    @Override
    public void setSelectedCoreNode(CoreNode nodeToSelect)
    {
            // A node that cannot be located in this tree maps to null, and setSelectedTreeNode
            // then ignores it.
            ConfigTreeNode treeNode = (ConfigTreeNode) getTreeViewNode(nodeToSelect);
            setSelectedTreeNode(treeNode);
    }

    private void setSelectedTreeNode(ConfigTreeNode treeNode)
    {
        if (treeNode == null)
            return;

        final TreePath path = treeNode.getTreePath();

        if (path == null)
            return;

        getTree().setSelectionPath(path);

        // work-around for wide columns. This makes sure that the selected row is scrolled to the left side.

        final int row = getTree().getRowForPath(path);
        Rectangle bounds = getTree().getRowBounds(row);
        // Measured before bounds.x is set to 0, because the width is widened by this amount.
        final int offsetFromZero = 0 - bounds.x;

        bounds.x = 0;
        bounds.width += offsetFromZero;

        getTree().scrollRectToVisible(bounds);
    }


    /**
     * Sets the current <code>CoreNode</code>s that are selected to this tree.  They do <b>NOT</b> have to be contiguous from the root
     * nor from one another. This wil select the <code>CoreNode</code> - not the type of tree node of
     * <code>ConfigTreeNode</code>
     * @param nodesToSelect the <code>CoreNode</code>s to select
     */
    @Override
    public void setSelectedCoreNodes(List<CoreNode> nodesToSelect)
    {
        List<TreeViewNode> treeNodes = getTreeViewNodes(nodesToSelect);
        // Core nodes not found in this tree have already been dropped; if none remain, the current
        // selection is left unchanged.
        if (treeNodes.size()==0)
            return;

        // unroll the first component in order to cheat - this forces the path set
        ConfigTreeNode treeNode = (ConfigTreeNode) treeNodes.get(0);
        // setSelectionPath replaces whatever was selected before, and addSelectionPath then
        // extends that selection with the rest, so the old selection never mixes in.
        getTree().setSelectionPath(treeNode.getTreePath());
        // now we can add all the paths for the remaining ones
        for (int index = 1; index < treeNodes.size(); index++)
        {
            treeNode = (ConfigTreeNode) treeNodes.get(index);
            getTree().addSelectionPath(treeNode.getTreePath());
        }
    }

    /**
     * Allow the view to visually update itself (typically if settings have changed)
     */
    @Override
    public void visuallyUpdate()
    {
        refreshTree();
    }

    /**
     * Refresh all the nodes in this tree.  This will <b>only</b> refresh the tree nodes who have actual <code>TreeNode</code>s
     * in model - nodes who are "virtual" will not be refreshed.  This will
     * not reload the nodes, but use what it already has.
     */
    private void refreshTree()
    {
        if (getTree() == null || getModel() == null) return;

        if (trace.general)
            trace.info("refreshTree called for view: " + toString());

        // Only sends nodeChanged for nodes already loaded; nothing is reloaded from the data
        // session.
        Enumeration enumeration = ((ConfigTreeNode) getRootNode()).breadthFirstVirtualAwareEnumeration();
        while (enumeration.hasMoreElements())
        {
            ConfigTreeNode configTreeNode = (ConfigTreeNode) enumeration.nextElement();
            getModel().nodeChanged(configTreeNode);
        }
    }

    /**
     * Update the nodes (the structure) defined by the <code>CoreNode</code>s passed to us.  This updates only the nodes passed to us.
     * If the nodes have changed structure (such as added or deleted nodes) this will inspect the nodes to verify that there
     * were actual "display-able" changes.  If so, it will update the nodes.
     * We can update any node - regardless of tree depth level or how many node levels exist below this <code>CoreNode</code>.
     * It is to be expected that this is a small number of nodes and/or CoreNodes.
     *
     * @param nodes the <code>CoreNode</code>s to update
     */
    @Override
    public void updateNodes(List<CoreNode> nodes)
    {
        updateNodes(nodes, false);
    }

    /**
     * Update the nodes (the structure) defined by the <code>CoreNode</code>s passed to us.
     * If <code>forceRevalidation</code> is true then the passed nodes are revalidated - regardless of there being any changes
     * to them (such as changing of state, name, etc.).  Otherwise, if <code>forceRevalidation</code> is false, then this will
     * only update the nodes if they have (potentially) changed.  The factors that are considered include changes to:
     * <ul>
     *     <li>the node name</li>
     *     <li>the number of children (>0, or =>1)</li>
     *     <li>the node state</li>
     *     <li>the node type<li>
     * </ul>
     *
     * @param nodes            the CoreNodes to update
     * @param forceRevalidation true if to always reload the nodes
     */
    @Override
    public void updateNodes(List<CoreNode> nodes, boolean forceRevalidation)
    {
        try
        {
            List<TreeNode> alreadyUpdatedTreeNodes = new ArrayList<>();

            // Nodes that do not belong to this view's tree type are skipped.
            for (CoreNode coreNode : nodes)
                if (coreNode.isInTree(getTreeType()))
                    updateNodeInternal(coreNode, alreadyUpdatedTreeNodes, forceRevalidation || coreNode.getNodeType() == 233);
        }
        catch (Exception e)
        {
            e.printStackTrace();  // if we can't update a node, likely the whole database needs to be reloaded
            if (getRootNode() != null)
                populateTree(getRootNode().getCoreNode().getSession());
        }
    }

    /**
     * Update a single <code>CoreNode</code> passed to us.  This updates only the node passed to us.
     * If the node has changed structure (such as added or deleted nodes) this will inspect the nodes to verify that there
     * were actual "display-able" changes.  If so, it will update the node structure.
     */
    @Override
    public void updateNode(CoreNode coreNode)
    {
        try
        {
            List<TreeNode> alreadyUpdatedTreeNodes = new ArrayList<>();
            updateNodeInternal(coreNode, alreadyUpdatedTreeNodes, false);
        }
        catch (Exception e)
        {
            e.printStackTrace();  // if we can't update a node, likely the whole database needs to be reloaded
            if (getRootNode() != null)
                populateTree(getRootNode().getCoreNode().getSession());
        }
    }

    /**
     * Update the node (the structure) defined by the <code>coreNode</code> passed to us.
     * If forceRevalidation is true then this will revalidate the passed node - regardless of there being any changes
     * to them (such as changing of state, name, etc.).  Otherwise, if forceRevalidation is false, then this will
     * only update the nodes if they have (potentially) changed.  The factors that are considered include changes to:
     * <ul>
     *     <li>the node name</li>
     *     <li>the number of children (>0, or =>1)</li>
     *     <li>the node state</li>
     *     <li>the node type<li>
     * </ul>
     *
     * @param coreNode the CoreNode to update
     * @param alreadyUpdatedTreeNodes nodes that have already been updated
     * @param forceRevalidation true if to always reload the nodes
     */
    private void updateNodeInternal(CoreNode coreNode, List<TreeNode> alreadyUpdatedTreeNodes, boolean forceRevalidation)
    {
        if (trace.general)
            trace.info("updateNodeStructure called for view: " + toString());

        if (isTreeEmpty()) return;

        // get all the possible occurrences in the tree that this node might be
        List<ConfigTreeNode> treeNodes = findAllLoadedCoreTreeNodes(coreNode);
        // try again using the node's parent *if the node itself didn't take*
        if (treeNodes.isEmpty())
        {
            treeNodes = findAllLoadedCoreTreeNodes(coreNode.getParent());

            if (treeNodes.isEmpty())
                return;  // we have no tree nodes referencing this core node
        }

        if (trace.general)
            trace.info("number of nodes to update structure=" + treeNodes.size());

        // reload any matching treenodes
        for (ConfigTreeNode treeNode: treeNodes)
        {
            if (trace.detail)
                trace.info("reloading '" + treeNode.getCoreNode().getDisplayName() + "'");

            // The validity cache is cleared first so that the queued low-priority validation
            // recomputes instead of reusing a cached result.
            if(forceRevalidation)  {
                treeNode.clearValidityCache();
                validatorQueue.validateLowPriority(treeModel, treeNode);
            }

            // The shared list lets updateNodeStructure skip tree nodes that an earlier node in the
            // same batch has already updated.
            treeNode.updateNodeStructure(getModel(), alreadyUpdatedTreeNodes, this);
        }
    }

    /**
     * Removes the tree nodes for each of the deleted <code>CoreNode</code>s passed to us.
     *
     * @param deletedNodes the <code>CoreNode</code>s that were deleted
     */
    @Override
    public void nodesDeleted(List<CoreNode> deletedNodes)
    {
        for (CoreNode coreNode : deletedNodes)
            nodeDeleted(coreNode);
    }

    /**
     * Deletes the node defined by the <code>CoreNode</code> passed to us.
     * This will simply remove the TreeNode from its parent tree.
     */
    @Override
    public void nodeDeleted(CoreNode node)
    {
        if (trace.general)
            trace.info("deleteNode called for view: " + toString());

        // get all the possible occurrences in the tree that this node might be
        List<ConfigTreeNode> treeNodes = findAllLoadedCoreTreeNodes(node);

        if (trace.general)
             trace.info("number of nodes to delete=" + treeNodes.size());

        // Checked after the search, which already returns an empty list for an empty tree, so this
        // only cuts the loop short.
        if (isTreeEmpty()) return;

        for (int index = 0; index < treeNodes.size(); index++)
        {
            ConfigTreeNode configTreeNode = treeNodes.get(index);
            // again, nasty checking by data paths makes sure we get this right.
            // otherwise, animations are wrong.
            if (TreeUtility.equals(node, configTreeNode.getCoreNode()))
            {
                // A detached node has no parent to remove it from; it still ends the loop.
                if (Boolean.TRUE.equals(configTreeNode.hasParent()))
                {
                    getModel().removeNodeFromParent(configTreeNode);
                    // Revalidates the parent container after removal, not this view.
                    getParent().revalidate();
                }

                // Forces the loop to stop after the first match, so duplicate occurrences of the
                // node stay in the tree.
                index = treeNodes.size();  // deleteOcurred so let's exit out of loop - we already handled it
            }
        }
    }

    /**
     * Finds and retrieves all ConfigTreeNodes whole underlying CoreNode are the
     * same as <code>coreNode</code> that is passed to us.
     */
    private List<ConfigTreeNode> findAllLoadedCoreTreeNodes(CoreNode node)
    {
        List<ConfigTreeNode> resultNodes = new ArrayList<>();

        if (node==null || (isTreeEmpty())) return resultNodes;

        // Traverses from the model's root; any node equal to the core node is collected, so the
        // same core node saved in several places yields several tree nodes.
        Enumeration nodes = ((ConfigTreeNode) getModel().getRoot()).breadthFirstVirtualAwareEnumeration();
        while (nodes.hasMoreElements())
        {
            ConfigTreeNode testNode = (ConfigTreeNode)nodes.nextElement();
            if (testNode.equals(node))
                resultNodes.add(testNode);
        }

        return resultNodes;
    }

    /**
     * Returns the TreeNode, accorind to the tree model, who's underlying CoreNode is the CoreNode passed to us.
     * Note that this does not handle two different paths that exist to the same node.  In order to do that, you must
     * traverse using findAllLoadedCoreTreeNodes.  This would be due to SaveAs, where you can save to several different
     * places - thus a node actually might exist at two different places in the tree.
     * @param coreNode the CoreNode in question
     * @return the TreeNode that represents this CoreNode. An exact match is done (==) will be equal
     */
    @Override
    public TreeViewNode getTreeViewNode(CoreNode coreNode)
    {
        List<CoreNode> ancestors = getNodeAncestryForThisTree(coreNode);
        if (ancestors == null) return null;

        ConfigTreeNode currentAncestorTreeNode = null;  // out of scope here
        ConfigTreeNode lastAncestorTreeNode = (ConfigTreeNode) getRootNode();   // we start at the root

        // Ancestry starts at the tree root; if this view's root differs, the node belongs to
        // another view and null is returned.
        CoreNode currentAncestorCoreNode = ancestors.get(0); // first one is always the same TreeRootNode, why not use ourselves
        if (!TreeUtility.equals(lastAncestorTreeNode.getCoreNode(), currentAncestorCoreNode))
        {
            System.out.println("incorrect root: " + lastAncestorTreeNode.getCoreNode() + " vs " + currentAncestorCoreNode + "\n" + ancestors);

            return null;  // this is not the view (or at least subview) to handle this
        }

        if (ancestors.size() == 1)
            return lastAncestorTreeNode;  // we have the root

        // loop through the rest of the tree, mapping our files to trees
        for (int index = 1; index < ancestors.size(); index++)
        {
            currentAncestorCoreNode = ancestors.get(index);

            // the header, for example, has no nodes below it
            currentAncestorTreeNode = getChildTreeNode(lastAncestorTreeNode, currentAncestorCoreNode);

            lastAncestorTreeNode = currentAncestorTreeNode;  // up the ladder we go
        }
        return currentAncestorTreeNode;
    }

    /**
     * Given a CoreNode, finds where this is in the node hierarchy for this tree type.
     * For example, if we have a monitoring ConfigView and are given an action reference
     * CoreNode the returned <code>List</code> will be
     * <ul>
     *     <li>Monitoring Subnet</li>
     *     <li>(possibly a folder thingy here)</li>
     *     <li>Equipment</li>
     *     <li>Points</li>
     *     <li>Action References</li>
     * </ul>
     *
     * @param coreNode The CoreNode whose hiearchy to find
     * @return the ancestory of this CoreNode <b>for the tree type in question (not the whole type)</b> null if not in this tree
     */
    protected List<CoreNode> getNodeAncestryForThisTree(CoreNode coreNode)
    {
        return SiteBuilderUtility.getAncestryInTree(coreNode, getTreeType());
    }

    /**
     * Get the TreeViewNodes that represents these CoreNodes that are passed to us.
     * This will find the corresponding tree nodes that represent all of these CoreNodes.
     * @param coreNodes the CoreNodes that we want to find in this tree.
     * @return ConfigTreeNodes that represents the found CoreNodes.
     */
    private List<TreeViewNode> getTreeViewNodes(List<CoreNode> coreNodes)
    {
        List<TreeViewNode> treeNodes = new ArrayList<>();
        for(CoreNode coreNode : coreNodes)
        {
            TreeViewNode singleTreeNode = getTreeViewNode(coreNode);
            if(singleTreeNode != null)
                treeNodes.add(singleTreeNode);
        }
        return treeNodes;
    }

    /**
     * Find the child tree node that has this core node in the tree node store.
     * @param parent the parent to start from
     * @param soughtChild what we're looking for - there should be a equal core node under parent and it should be direct descendant
     * @return the ConfigTreeNode under parent that matches core node
     */
    protected ConfigTreeNode getChildTreeNode(ConfigTreeNode parent, CoreNode soughtChild)
    {
        if (parent == null)
            return null;

        Enumeration childrenEnumerator = parent.children();
        boolean foundSoughtChild = false;
        // The loop ends only when a match is returned or the children run out, because the flag is
        // never set.
        while (!foundSoughtChild && childrenEnumerator.hasMoreElements())
        {
            ConfigTreeNode currentChild = (ConfigTreeNode) childrenEnumerator.nextElement();
            if (currentChild.equals(soughtChild))
                return currentChild;
        }

        return null;  // we couldn't find it
    }

    /**
     * Get the <code>CoreNode</code> that is selected in this tree.
     *
     * @return the selected CoreNode - null if there is nothing selected.
     */
    @Override
    public CoreNode getSelectedCoreNode()
    {
        if ( isTreeEmpty() )
            return null;

       TreeViewNode treeNode = getFirstSelectedTreeNode();
       return (treeNode!=null)?treeNode.getCoreNode():null;
       
    }

    //=================================================================================================================
    //=================================================================================================================
    // Below here are public methods that are particular to this class (not defined by the interface)
    // and generic (not for any particular nodes) that are used specific node types.

	/**
	 * Invoked after a new CoreNode is added to the tree model underlying this tree.  This may be a new node that has been added to tree, or
	 * it might be a copy/move of a node that exists elsewhere in the tree.
	 * This will update the tree's display structure as needed.
	 * 
	 * @param newNode the node to add within the tree
	 * @param selectNode passed on to <code>addedCoreNode</code>
	 * @see CoreNode
	 */
	@Override
	public void nodeAdded(CoreNode newNode, boolean selectNode)
    {
        TreeViewNode root = getRootNode();
        if (root == null)
            return;

        // is it in the currently being viewed tree?
        final int newNodeTreeType = newNode.getTreeType();
        // Nodes of another tree type are ignored before any session lookup happens.
        if (getTreeType() != newNodeTreeType) return;
        try
        {
            // The added node may come from another session; it is mapped into the session that
            // owns this view's root.
            CoreNode coreNodeInOurSession = (root.getCoreNode()).getSession().getCorrespondingCoreNode(newNode);

            // okay, this is a node that is in this view - act accordingly
            addedCoreNode(coreNodeInOurSession, selectNode);
        }
        catch (CoreNotFoundException e)
        {
            e.printStackTrace();
        }        
    }

    /**
     * Updates the structure below the parent of this <code>coreNode</code> so the node is shown
     * in the tree, expanding the parent first.  The node is then selected.
     *
     * @param coreNode the <code>Corenode</code> to add. This node should be in our data session.
     * @param selectAfterAdd not used; the node is always selected once it is added
     */
     private void addedCoreNode(CoreNode coreNode, boolean selectAfterAdd)
    {
        ConfigTreeNode parentNode = (ConfigTreeNode)getTreeViewNode(coreNode.getParent());
        if (parentNode == null) return;

        TreePath path = parentNode.getTreePath();
        // Expanding loads the parent's level, so updateNodeStructure has children to update.
        getTree().expandPath(path);  // by expanding, we will create that level in the tree

        List<TreeNode> alreadyUpdatedTreeNodes = new ArrayList<>();
        parentNode.updateNodeStructure(treeModel, alreadyUpdatedTreeNodes, this);

        // Selection is deferred to a later event-queue turn so the structure update has settled;
        // it happens whatever selectAfterAdd says.
        SwingUtilities.invokeLater(() -> setSelectedCoreNode(coreNode));
    }

    /**
     * Get the (virtual) root of the tree
     * @return the <code>ConfigTreeNode</code> to the (virtual) root of the tree.  Returns <code>null</code> if the tree is empty.
     */
    @Override
    public TreeViewNode getRootNode()
    {
        return rootTreeNode;
    }

    /**
     * Silently expand the <code>ConfigTreeNode</code> passed to as.  This will expand all ancestors that are not yet expanded
     * and notifies any tree listeners that this node has been expanded.
     * @param treeViewNode the item to expand
     */
    @Override
    public void expand(TreeViewNode treeViewNode)
    {
        if ( treeViewNode == null)
            return;
        
        ConfigTreeNode configTreeNode = (ConfigTreeNode)treeViewNode;
        getTree().expandPathSilent(configTreeNode.getTreePath());
    }

    /**
     * Check if this TreeViewNode is expanded (which means you can see it when we're in tree view as opposed to a
     * side-by-side view, say).
     * @param treeViewNode that one to check
     * @return true if it is expanded
     */
    @Override
    public boolean isExpanded(TreeViewNode treeViewNode)
    {
        ConfigTreeNode node = (ConfigTreeNode)treeViewNode;
        // Builds the path from getPath, not getTreePath as expand and collapse do.
        TreePath path = new TreePath(node.getPath());
        return getTree().isExpanded(path);
    }

    /**
     * Collapse the <code>TreeViewNode</code> passed to us.
     * @param treeViewNode the <code>TreeViewNode</code> to collapse
     */
    @Override
    public void collapse(TreeViewNode treeViewNode)
    {
        if (treeViewNode == null)
            return;

        ConfigTreeNode configTreeNode = (ConfigTreeNode)treeViewNode;
        getTree().collapsePath(configTreeNode.getTreePath());
    }

    /**
    * Check if this TreeViewNode is collapsed
    * @param treeViewNode that one to check
    * @return true if it is collapsed
    */
    @Override
    public boolean isCollapsed(TreeViewNode treeViewNode)
    {
        if(treeViewNode == null) return false;

        ConfigTreeNode node = (ConfigTreeNode)treeViewNode;
        TreePath path = new TreePath(node.getPath());
        return getTree().isCollapsed(path);
    }

    /**
     * Get the number of selected <code>TreeViewNode</code>s in this tree.
     *
     * @return the number of selected <code>TreeViewNode</code>s in this tree.  May return 0 but never negative.
     */
    @Override
    public int getSelectionCount()
    {
        if ( getTree() == null)
            return 0;
        return getTree().getSelectionCount();
    }

    @Override
    public void requestFocus()
    {
        if(configTree != null)
            configTree.requestFocus();
    }

    @Override
    public Component getComponent()
    {
        return this;
    }

    /**
     * Return the <code>TreeViewNode</code> that is located at a particular location, specifically x,y
     * within this view.
     * @param x the x coordinate within this <code>TreeViewNode</code>
     * @param y the y coordinate within this <code>TreeViewNode</code>
     * @return the corresponding <code>TreeViewNode</code> else null if none found.
     */
    @Override
    public TreeViewNode getNodeAt(int x, int y)
    {
        TreePath path = getTree().getPathForLocation(x, y);

        if (path==null)
             return null;

        return (ConfigTreeNode) path.getLastPathComponent();
    }

    //=================================================================================================================
    //=================================================================================================================
    // The following methods allow the display of additional information

    /**
     * Re-reads the Tree Properties from the root node and removes this view from its parent
     */
    public void updateTreeProperties() {
        // Requires a populated tree, because it dereferences rootTreeNode without a null check.
        treeProperties = TreeProperties.readCustomSourceTreeProperties(rootTreeNode.getCoreNode());
        // The view removes itself from the split pane once the properties have been reread.
        splitPaneParent.removeView(this);
    }

    private class MyViewport extends JViewport {

        @Override
        protected void paintComponent(Graphics graphics) {
            super.paintComponent(graphics);
            Graphics2D g2d = (Graphics2D)graphics;
            for(Decorator decorator : decorators) {
                decorator.paintDecorator(g2d, ConfigView.this);
            }
        }
    }

    public void addDecorator(Decorator decorator) {
        // Front insertion: the most recently added decorator paints first, and earlier ones paint
        // over it.
        decorators.add(0, decorator);
        repaint();
    }

    public void removeDecorator(Decorator decorator) {
        decorators.remove(decorator);
        repaint();
    }

    public interface Decorator {
        void paintDecorator(Graphics2D g2d, ConfigView view);
    }

    //=================================================================================================================
    //=================================================================================================================
    // Below here are the private classes used by this class

    private static class DummyTreeCellRenderer extends JLabel implements TreeCellRenderer
    {
        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus)
        {
            // Always returns the same empty label, whatever value it is given.
            return this;
        }
    }
}
