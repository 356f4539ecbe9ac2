package com.callazo.green.core.proxy;

import com.callazo.green.core.data.CoreNode;

/**
 * Proxy of designer notes (node types 54 and 55) kept with the node they belong to.
 */
public class ProxyDesignerNotes extends ProxyNodeTree
{
    static final String[] xmlElementNames = { "DESIGNER-NOTES" };

    public ProxyDesignerNotes()
    {
    }

    /**
     * @param node the notes node to copy; its tree is known before the copy runs
     */
    public ProxyDesignerNotes(CoreNode node)
    {
        // The tree type is fixed here from the node, so getTreeType is right before copy runs. The
        // no-arg constructor leaves it 0 until copy or an XML read sets it.
        copiedTreeType = node.getTreeType();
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
