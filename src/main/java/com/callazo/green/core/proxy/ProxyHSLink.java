package com.callazo.green.core.proxy;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.hierserv.HSUtil;

/**
 * Proxy of a hierarchical server link (node types 67 and 68): a link from this server's tree to a
 * site or node of another server. It is pasted only when the target system has hierarchical
 * servers enabled; otherwise the paste reports HS_DISABLED and leaves it out.
 */
public class ProxyHSLink extends ProxyNodeTree
{
    static final String[] xmlElementNames = { "HS-LINK" };

    public ProxyHSLink()
    {
    }

    /**
     * @param node the link node to copy; its tree is known before the copy runs
     */
    public ProxyHSLink(CoreNode node)
    {
        // The tree type is taken from the node at construction. The no-arg constructor leaves it 0
        // until copy or an XML read sets it.
        copiedTreeType = node.getTreeType();
    }

    @Override
    protected void paste(PasteContextImpl context, CoreNode parent) throws PasteException
    {
        // The check runs before anything is created. With hierarchical servers disabled, neither
        // the link nor its subtree is made, and the paste continues with the other proxies.
        if (!HSUtil.isEnabled(parent.getSession()))
        {
            context.problemFound(ProxyConflictConstant.HS_DISABLED, parent,
                                 "Hierarchical server link " + getRefName() + " not pasted: hierarchical servers are not enabled");
            return;
        }
        super.paste(context, parent);
    }

    @Override
    public int getTreeType()
    {
        return copiedTreeType;
    }

    @Override
    protected String getXmlElementName()
    {
        return xmlElementNames[0];
    }
}
