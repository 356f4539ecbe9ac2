/*
 * Adapts a SiteBuilderNode for the network trees, taking its label and icon from the wrapped node
 * and its node type from that node's core node. isNew always returns false, so under the
 * destination renderer these nodes are never highlighted and selecting one never enables Remove.
 */
package com.callazo.green.config.ui.addressing.common.added;

import com.callazo.green.config.foundation.nodes.SiteBuilderNode;
import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
import com.callazo.green.core.data.CoreNode;

import javax.swing.Icon;

public class SiteBuilderTreeNode extends BaseTreeNode
{
    private final SiteBuilderNode siteBuilderNode;

    public SiteBuilderTreeNode(SiteBuilderNode siteBuilderNode)
    {
        this.siteBuilderNode = siteBuilderNode;
    }

    @Override
    public boolean isNew()
    {
        return false;
    }

    @Override
    public String getText()
    {
        return siteBuilderNode.getDisplayName();
    }

    @Override
    public Icon getIcon()
    {
        return siteBuilderNode.getTreeNodeImage();
    }

    @Override
    public short getNodeType()
    {
        return getNode().getCoreNode().getNodeType();
    }

    /**
     * The type parameters are taken from the caller's context and are not checked against the
     * stored raw node.
     */
    public <C extends CoreNode, E extends PropertiesCoreNodeEditor> SiteBuilderNode<C, E> getNode()
    {
        return siteBuilderNode;
    }

    @Override
    public String toString()
    {
        return siteBuilderNode.getDisplayName();
    }
}
