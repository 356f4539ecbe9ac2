package com.callazo.green.core.proxy;


/**
 * Proxy of a source tree (a tree of source equipment under /trees).
 */
public class ProxySourceTree extends ProxyNodeTree
{
    static final String[] xmlElementNames = { "SOURCE-TREE" };


    @Override
    protected boolean isFixedLocation()
    {
        // A source tree is always pasted at its fixed location under /trees.
        return true;
    }

    @Override
    public int getTreeType()
    {
        // Reports the tree type that was recorded when copying.
        return copiedTreeType;
    }

    @Override
    protected String getXmlElementName()
    {
        return xmlElementNames[0];
    }
}
