/*
 * Mirrors a site-builder node hierarchy as SiteBuilderTreeNode objects, walking depth-first from
 * the given root, which is always included, and copying only children that pass isKeptChild. A
 * rejected child is skipped together with its whole subtree, since recursion only descends into
 * kept nodes.
 */
package com.callazo.green.config.ui.addressing.common.added;

import com.callazo.green.config.foundation.nodes.SiteBuilderNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeType;

import java.util.List;

public class NetworkTreeBuilder
{
    private final SiteBuilderNode networkRootNode;
    private final List<CoreNode> deletedDevices;

    public NetworkTreeBuilder(SiteBuilderNode networkRootNode, List<CoreNode> deletedDevices)
    {
        this.networkRootNode = networkRootNode;
        this.deletedDevices = deletedDevices;
    }

    public SiteBuilderTreeNode build()
    {
        SiteBuilderTreeNode root = new SiteBuilderTreeNode(networkRootNode);
        addChildren(root, networkRootNode);
        return root;
    }

    private void addChildren(SiteBuilderTreeNode parentTreeNode, SiteBuilderNode<?,?> parentNode)
    {
        for(SiteBuilderNode childNode : parentNode.getChildren())
        {
            if(isKeptChild(childNode))
            {
                SiteBuilderTreeNode childTreeNode = new SiteBuilderTreeNode(childNode);
                parentTreeNode.add(childTreeNode);

                addChildren(childTreeNode, childNode);
            }
        }
    }

    /**
     * The checks run in order, so a node of type 105 or 5, or in category 32768, is kept even when
     * its core node is in deletedDevices; the deleted list only removes nodes that would otherwise
     * pass for having children in that category.
     */
    private boolean isKeptChild(SiteBuilderNode node)
    {
        if(isTreeOrSite(node))
            return true;

        if(isNetwork(node))
            return true;

        if(deletedDevices.contains(node.getCoreNode()))
            return false;

        // Show any other node only if it has child networks
        return node.getCoreNode().hasChildrenOfCategory(32768);
    }

    private boolean isTreeOrSite(SiteBuilderNode node)
    {
        short type = node.getCoreNode().getNodeType();
        return type == 105 || type == 5;
    }

    private boolean isNetwork(SiteBuilderNode node)
    {
        short type = node.getCoreNode().getNodeType();
        return NodeType.isInCategory(type, 32768);
    }
}
