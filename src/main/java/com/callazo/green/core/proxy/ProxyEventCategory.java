/*
 * Copies an event category node with its subtree and pastes it back under the parent path it was
 * copied from, whatever parent the paste gives.
 */
package com.callazo.green.core.proxy;


/**
 * Proxy of an alarm (event) category of #eventcategories.
 */
public class ProxyEventCategory extends ProxyNodeTree
{
    static final String[] xmlElementNames = { "EVENT-CATEGORY" };


    @Override
    protected boolean isFixedLocation()
    {
        return true;
    }

    @Override
    public int getTreeType()
    {
        return 8;
    }

    @Override
    protected String getXmlElementName()
    {
        return xmlElementNames[0];
    }
}
