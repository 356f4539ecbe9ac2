/*
 * Copies a modem configuration node with its subtree; isFixedLocation makes a paste go back under
 * the parent path recorded at copy time.
 */
package com.callazo.green.core.proxy;


/**
 * Proxy of a modem configuration of /trees/config/modemconfiguration.
 */
public class ProxyModem extends ProxyNodeTree
{
    static final String[] xmlElementNames = { "MODEM" };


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
