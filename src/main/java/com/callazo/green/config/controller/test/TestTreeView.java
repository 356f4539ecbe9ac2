/*
 * Keeps an in-memory tree of TestTreeViewNode objects for one tree type, with no on-screen
 * component, so tree behaviour can be driven and inspected without a window. populateTree builds
 * the root from a data session and must run before lookups, selection or layout queries, since
 * they all walk down from rootTreeNode. Add, update and delete events go to NotificationObservers
 * first, then refresh the affected parent nodes of this view. Selection changes and population are
 * reported to the lord's shared TreeViewObserver list. Layout is simulated with fixed-height rows
 * counted in pre-order over expanded nodes, shared by getNodeAt and dumpCurrentState.
 */
package com.callazo.green.config.controller.test;

import com.callazo.green.common.foundation.ObserverLord;
import com.callazo.green.commontree.TreeProperties;
import com.callazo.green.config.controller.TreeView;
import com.callazo.green.config.controller.TreeViewNode;
import com.callazo.green.config.controller.TreeViewObserver;
import com.callazo.green.config.foundation.SiteBuilderUtility;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreIntegrityException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeDeletedException;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeType;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class TestTreeView implements TreeView
{
    /**
     * Height of each simulated row; getNodeAt and dumpCurrentState both advance the running y by
     * this amount for every visible node.
     */
    private static final int ROW_HEIGHT = 20;

    /**
     * Holds the session's own CoreNode instances, not the caller's, because setSelectedCoreNodes
     * maps each one through getCorrespondingCoreNode; index 0 is the primary selection.
     */
    private List<CoreNode> selectedCoreNodes = new ArrayList<CoreNode>();
    private TestTreeViewLord treeViewLord;
    private TreeProperties treeProperties;
    private CoreDataSession dataSession;
    private TestTreeViewNode rootTreeNode;
    /**
     * Listeners told about node events before this view applies them to its own nodes.
     */
    private ObserverLord<NotificationObserver> notificationObserver = new ObserverLord<NotificationObserver>();

    /**
     * Package-private: views are built by TestTreeViewLord.createView, which also registers them
     * in its lists.
     */
    TestTreeView(TestTreeViewLord treeViewLord, TreeProperties treeProperties)
    {
        this.treeViewLord = treeViewLord;
        this.treeProperties = treeProperties;
    }

    public void addNotificationObserver(NotificationObserver observer)
    {
        notificationObserver.addObserver(observer,false);
    }

    public void removeNotificationObserver(NotificationObserver observer)
    {
        notificationObserver.removeObserver(observer);
    }

    public void shutdown()
    {
    }

    public String toString()
    {
        // Gives for example '<name> nothing selected 1b6d3586' or '<name> 2 nodes selected
        // 1b6d3586'; the hex hash code tells apart views with the same display name.
        if(selectedCoreNodes.isEmpty())
        {
            return treeProperties.getDisplayName() + " nothing selected " +  Integer.toHexString(hashCode());
        }
        else
        {
            return treeProperties.getDisplayName() + " " + selectedCoreNodes.size() + " nodes selected "  +  Integer.toHexString(hashCode());
        }
    }

    public String getDisplayName()
    {
        return treeProperties.getDisplayName();
    }

    public void setSelectedCoreNode(CoreNode selectedCoreNode)
    {
        // A node with no TestTreeViewNode in this view is ignored; otherwise every ancestor is
        // expanded so the node is reachable, and the whole selection is replaced by this one node.
        TestTreeViewNode treeViewNode = getTreeViewNode(selectedCoreNode);
        if(treeViewNode == null)
        {
            return;
        }
        expandToTreeViewNode(treeViewNode);

        List<CoreNode> nodesToSelect = new ArrayList<CoreNode>();
        nodesToSelect.add(selectedCoreNode);
        setSelectedCoreNodes(nodesToSelect);
    }

    public void setSelectedCoreNodes(List<CoreNode> nodesToSelect)
    {
        // The old selection is dropped before the session check, so with no data session the view
        // ends up with nothing selected and no notification is sent.
        selectedCoreNodes.clear();
        if(dataSession == null)
        {
            return;
        }
        for (CoreNode selectedCoreNode : nodesToSelect)
        {
            try
            {
                // A node the session cannot match aborts the call with a RuntimeException, leaving
                // the nodes mapped so far selected and the observers not notified.
                CoreNode otherNode = dataSession.getCorrespondingCoreNode(selectedCoreNode);
                selectedCoreNodes.add(otherNode);
            }
            catch (CoreNotFoundException e)
            {
                e.printStackTrace();
                throw new RuntimeException("Failed to set selected core node!");
            }
        }
        // Fires once per call, after the whole list has been mapped.
        treeViewLord.getTreeViewObserverObserverLord().notifyObservers(observer -> observer.treeSelectionChanged(this));
    }

    public CoreNode getSelectedCoreNode()
    {
        if(selectedCoreNodes.isEmpty())
        {
            return null;
        }
        return selectedCoreNodes.get(0);
    }

    public List<CoreNode> getSelectedCoreNodes()
    {
        // Returns the live list, so callers see later selection changes and any change they make
        // alters this view's selection.
        return selectedCoreNodes;
    }

    public TreeViewNode getFirstSelectedTreeNode()
    {
        if(selectedCoreNodes.isEmpty())
        {
            return null;
        }
        CoreNode firstSelectedNode = selectedCoreNodes.get(0);
        // May be null when the selected node is not currently represented under the root.
        return getTreeViewNode(firstSelectedNode);
    }

    public List<TreeViewNode> getSelectedTreeNodes()
    {
        // Returns null rather than an empty list when nothing is selected; an entry is null for a
        // selected node not found in the tree.
        if(selectedCoreNodes.isEmpty())
        {
            return null;
        }
        List<TreeViewNode> treeViewNodes = new ArrayList<TreeViewNode>();
        for (CoreNode coreNode : selectedCoreNodes)
        {
            TestTreeViewNode treeViewNode = getTreeViewNode(coreNode);
            treeViewNodes.add(treeViewNode);
        }
        return treeViewNodes;
    }

    public void nodeAdded(CoreNode newNode, boolean select)
    {
        // Observers hear of the node before the view refreshes its parent and possibly selects it.
        notificationObserver.notifyObservers(observer -> observer.nodeAdded(newNode, select));
        nodeAddedInternal(newNode);
    }

    void nodesAdded(List<CoreNode> addedNodes)
    {
        // All nodes reach each observer in a single notification with select false, then each node
        // is handled in list order, so when several match this tree type the last one ends up
        // selected.
        notificationObserver.notifyObservers(observer -> {
            for (CoreNode coreNode : addedNodes) {
                observer.nodeAdded(coreNode, false);
            }
        });
        for (CoreNode coreNode : addedNodes) {
            nodeAddedInternal(coreNode);
        }
    }

    private void nodeAddedInternal(CoreNode newNode)
    {
        CoreNode parentNode = newNode.getParent();
        TestTreeViewNode parentTreeViewNode = getTreeViewNode(parentNode);
        // A parent outside this view means nothing to refresh and no change of selection.
        if (parentTreeViewNode == null)
        {
            return;
        }
        parentTreeViewNode.refreshChildren();
        // refreshChildren must run first so the new child exists when setSelectedCoreNode searches
        // for it; only nodes of this view's own tree type become selected.
        if(newNode.getTreeType() == treeProperties.getTreeType())
        {
            setSelectedCoreNode(newNode);
        }
    }

    public int getTreeType()
    {
        return treeProperties.getTreeType();
    }

    public int getViewType()
    {
        return treeProperties.getViewType();
    }

    public void updateNodes(List<CoreNode> nodes)
    {
        updateNodes(nodes, false);
    }

    public void updateNodes(List<CoreNode> nodes, boolean forceRevalidation)
    {
        // Observers get the whole list at once; each node is then refreshed on its own.
        notificationObserver.notifyObservers(observer -> observer.updateNodes(nodes));
        for (CoreNode coreNode : nodes)
        {
            updateNodeInternal(coreNode);
        }
    }

    public void updateNode(CoreNode node)
    {
        notificationObserver.notifyObservers(observer -> observer.updateNode(node));
        updateNodeInternal(node);
    }

    private void updateNodeInternal(CoreNode node)
    {
        // Nodes outside this view's tree type are ignored entirely.
        if (!node.isInTree(getTreeType()))
        {
            return;
        }

        TestTreeViewNode treeNode = getTreeViewNode(node);
        if (treeNode != null)
        {
            // A node already shown refreshes just its own children.
            treeNode.refreshChildren();
        }
        else
        {
            // the node itself is not in the view, so refresh every ancestor that is
            List<CoreNode> ancestry = node.getAncestryToNode(rootTreeNode.getCoreNode());
            for (CoreNode coreNode : ancestry)
            {
                TestTreeViewNode viewNode = getTreeViewNode(coreNode);
                if (viewNode != null)
                {
                    viewNode.refreshChildren();
                }
            }
        }
    }

    public TreeViewNode getRootNode()
    {
        return rootTreeNode;
    }

    /**
     * Nodes handed out by this view are TestTreeViewNode, so the cast holds for them; a node from
     * another TreeView implementation throws ClassCastException.
     */
    public void expand(TreeViewNode treeViewNode)
    {
        ((TestTreeViewNode)treeViewNode).expand();
    }

    public boolean isExpanded(TreeViewNode treeViewNode)
    {
        return ((TestTreeViewNode)treeViewNode).isExpanded();
    }

    private void expandToTreeViewNode(TestTreeViewNode treeViewNode)
    {
        // expand all ancestors of this node so that it will be visible
        List<CoreNode> ancestry = treeViewNode.getCoreNode().getAncestryToNode(rootTreeNode.getCoreNode());
        // Reversed so the walk runs from the root downward; for example a list [B, A, root]
        // becomes [root, A, B], and each entry is looked up among the children of the one before
        // it.
        Collections.reverse(ancestry);
        Iterator<CoreNode> iterator = ancestry.iterator();
        TestTreeViewNode lastAncestorTreeNode = rootTreeNode;
        lastAncestorTreeNode.expand();
        iterator.next(); // skip the root of the tree, which was just expanded
        // expand all the ancestors
        while(iterator.hasNext() && (lastAncestorTreeNode != null))
        {
            CoreNode ancestorNode = iterator.next();
            TestTreeViewNode ancestorTreeNode = getChildNode(lastAncestorTreeNode, ancestorNode);
            if (ancestorTreeNode != null)
            {
                ancestorTreeNode.expand();
            }
            // A child not found sets this to null, which ends the loop, so nothing below that gap
            // is expanded.
            lastAncestorTreeNode = ancestorTreeNode;
        }
    }

    private TestTreeViewNode getChildNode(TestTreeViewNode parentTreeNode, CoreNode coreNode)
    {
        for (TreeViewNode viewNode : parentTreeNode.getChildren())
        {
            TestTreeViewNode treeViewNode = (TestTreeViewNode) viewNode;
            // Compares database ids, so a different CoreNode instance with the same dbid still
            // matches.
            if (treeViewNode.getCoreNode().getDbid() == coreNode.getDbid())
            {
                return treeViewNode;
            }
        }
        return null;
    }

    public void collapse(TreeViewNode treeViewNode)
    {
        ((TestTreeViewNode)treeViewNode).collapse();
    }

    public boolean isCollapsed(TreeViewNode treeViewNode)
    {
        return !((TestTreeViewNode)treeViewNode).isExpanded();
    }

    /**
     * Public entry for a depth-first search from the root; a null node returns null without
     * searching.
     */
    public TestTreeViewNode getTreeViewNode(CoreNode soughtCoreNode)
    {
        if(soughtCoreNode == null)
        {
            return null;
        }
        return getTreeViewNode(soughtCoreNode, rootTreeNode);
    }

    private TestTreeViewNode getTreeViewNode(CoreNode soughtCoreNode, TestTreeViewNode parentNode)
    {
        // The match is decided by the view node's equals given the CoreNode; children are then
        // searched in order, stopping at the first subtree that returns a hit.
        if(parentNode.equals(soughtCoreNode))
        {
            return parentNode;
        }
        else
        {
            TestTreeViewNode matchingNode = null;
            for (Iterator<TreeViewNode> iterator = parentNode.getChildren().iterator(); iterator.hasNext() && matchingNode == null;)
            {
                TestTreeViewNode childTreeViewNode = (TestTreeViewNode) iterator.next();
                matchingNode = getTreeViewNode(soughtCoreNode, childTreeViewNode);
            }
            return matchingNode;
        }
    }

    public int getSelectionCount()
    {
        return selectedCoreNodes.size();
    }

    public void requestFocus()
    {
        // Focus only marks this view active in the lord, which also makes it the current view of
        // its side.
        treeViewLord.setActiveView(this);
    }

    public Component getComponent()
    {
        return null;
    }

    /**
     * Replaces the session and drops the old node tree; with a null session the root stays null
     * and the selection is left as it was.
     */
    public void populateTree(CoreDataSession session)
    {
        this.dataSession = session;
        rootTreeNode = null;
        if (session == null)
        {
            return;
        }
        CoreNode treeRootCoreNode;
        try
        {
            // A lookup failure and a missing root both become a RuntimeException, so a session
            // must hold a root for this tree type.
            treeRootCoreNode = SiteBuilderUtility.getTreeRootNode(session, getTreeType());
        }
        catch (CoreIntegrityException e)
        {
            e.printStackTrace();
            throw new RuntimeException("Failed to find root of tree for type " + getTreeType());
        }
        if(treeRootCoreNode == null)
        {
            throw new RuntimeException("Failed to find root of tree for type " + getTreeType());
        }
        rootTreeNode= new TestTreeViewNode(null, treeRootCoreNode);
        // A fresh tree starts with its root selected and expanded; observers are told only after
        // both are set.
        selectedCoreNodes.clear();
        selectedCoreNodes.add(treeRootCoreNode);
        rootTreeNode.expand();
        treeViewLord.getTreeViewObserverObserverLord().notifyObservers(observer -> observer.viewPopulated(this));
    }

    public void nodesDeleted(List<CoreNode> deletedNodes)
    {
        notificationObserver.notifyObservers(observer -> observer.nodesDeleted(deletedNodes));
        for (CoreNode coreNode : deletedNodes)
        {
            nodeDeletedInternal(coreNode);
        }
    }

    public void nodeDeleted(CoreNode deletedNode)
    {
        notificationObserver.notifyObservers(observer -> observer.nodeDeleted(deletedNode));
        nodeDeletedInternal(deletedNode);
    }

    private void nodeDeletedInternal(CoreNode deletedNode)
    {
        CoreNode parentNode;
        try
        {
            // getParent throws for a node already deleted, which is taken to mean there is nothing
            // left to remove.
            parentNode = deletedNode.getParent();
        }
        catch (CoreNodeDeletedException e)
        {
            return;  // nothing to do if the node is already deleted
        }
        TestTreeViewNode parentTreeNode = getTreeViewNode(parentNode);
        if(parentTreeNode != null)
        {
            // Only the parent's child list changes; the selection is left as it was.
            parentTreeNode.removeChildNode(deletedNode);
        }
    }

    public void visuallyUpdate()
    {
    }

    public TreeViewNode getNodeAt(int x, int y)
    {
        // A fresh holder starts the running y at 0 for the root row.
        return getNodeAt(rootTreeNode, x, y, new CoordinateHolder());
    }

    private TreeViewNode getNodeAt(TestTreeViewNode currentNode, int x, int y, CoordinateHolder coordinateHolder)
    {
        // Rows run top to bottom in pre-order: with the root expanded, the root covers y 0 to 19
        // and its first child 20 to 39, so y 25 misses the root, then falls in the first child's
        // range [20, 40) and that child is returned.
        int topOfNode = coordinateHolder.y;
        coordinateHolder.y += ROW_HEIGHT;
        if(y >= topOfNode && y < coordinateHolder.y)
        {
            return currentNode;
        }
        // Children of a collapsed node take no rows and are not visited.
        if(!currentNode.isExpanded())
        {
            return null;
        }
        TreeViewNode matchingNode = null;
        // The shared holder keeps advancing across siblings and their subtrees; the loop stops at
        // the first hit, and null comes back when y is negative or below the last visible row.
        for (Iterator<TreeViewNode> iterator = currentNode.getChildren().iterator(); iterator.hasNext() && matchingNode == null;)
        {
            TreeViewNode treeViewNode = iterator.next();
            matchingNode = getNodeAt((TestTreeViewNode) treeViewNode, x, y, coordinateHolder);
        }
        return matchingNode;
    }

    public String dumpCurrentState()
    {
        StringBuilder builder = new StringBuilder();
        // Each line is three spaces per depth, '-' for expanded or '+' for collapsed, then type,
        // display name, reference name and the row's y, for example "   - [type] 'name' (ref)
        // y:20" for the first child of an expanded root.
        appendCurrentState(builder, rootTreeNode, 0, new CoordinateHolder());
        return builder.toString();
    }

    private void appendCurrentState(StringBuilder builder, TestTreeViewNode parentNode, int indentionLevel, CoordinateHolder coordinateHolder)
    {
        for(int indexionIndex = indentionLevel; indexionIndex > 0; indexionIndex--)
        {
            builder.append("   ");
        }
        if(parentNode.isExpanded())
        {
            builder.append('-');
        }
        else
        {
            builder.append('+');
        }
        builder.append(" [").append(NodeType.toString(parentNode.getCoreNode().getNodeType()));
        builder.append("] '").append(parentNode.getCoreNode().getDisplayName()).append("' (");
        builder.append(parentNode.getCoreNode().getReferenceName());
        builder.append(") y:").append(coordinateHolder.y).append("\n");
        // Advances y exactly as getNodeAt does, so the printed values are the row tops getNodeAt
        // uses for hit testing.
        coordinateHolder.y += ROW_HEIGHT;
        if(parentNode.isExpanded())
        {
            for (TreeViewNode treeViewNode : parentNode.getChildren())
            {
                TestTreeViewNode childNode = (TestTreeViewNode) treeViewNode;
                appendCurrentState(builder, childNode, indentionLevel + 1, coordinateHolder);
            }
        }
    }

    public TestTreeViewNode getTreeViewNode(String gqlPath)
    {
        try
        {
            // The path is evaluated from the root core node; a path to a node not shown in this
            // view returns null, while a failed expression throws.
            CoreNode node = rootTreeNode.getCoreNode().evalToNode(gqlPath);
            return getTreeViewNode(node);
        }
        catch (CoreExpressionException e)
        {
            e.printStackTrace();
            throw new RuntimeException("failed to find '" + gqlPath + "'");
        }
    }

    public void updateTreeProperties()
    {
        // Reloads the properties from the root core node, so populateTree must have set a root
        // first; tree type and view type can change with them.
        treeProperties = TreeProperties.readCustomSourceTreeProperties(rootTreeNode.getCoreNode());
    }

    /**
     * Mutable y carried through the recursion so every visited row advances one shared offset.
     */
    private class CoordinateHolder
    {
        int y;
    }

    /**
     * Callbacks mirroring this view's node events, each called before the view updates its own
     * nodes.
     */
    public interface NotificationObserver
    {
        void nodeAdded(CoreNode newNode, boolean select);

        void updateNodes(List<CoreNode> nodes);

        void updateNode(CoreNode node);

        void nodesDeleted(List<CoreNode> deletedNodes);

        void nodeDeleted(CoreNode deletedNode);
    }
}
