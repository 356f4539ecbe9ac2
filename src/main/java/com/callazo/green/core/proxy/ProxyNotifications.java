package com.callazo.green.core.proxy;


/**
 * Proxy of the notifications (alarm actions) of a location (node type 56).
 */
public class ProxyNotifications extends ProxyNodeTree
{
    static final String[] xmlElementNames = { "NOTIFICATIONS" };



    /**
     * This proxy pastes under the parent it is given; the location is not fixed.
     */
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
