/*
 * Binds the inherited settings proxy to one connection type through its clone source and XML
 * element name.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.core.comm.connection.ConnectionType;

/**
 * Copy/Paste proxy for BACnet over Rnet connections.
 */
public class ProxyConnectionBACnetRnet extends ProxyConnectionSettings
{
    static final String[] xmlElementNames = { "CONNECTION-BACNET-RNET" };

    @Override
    protected String getCloneSource()
    {
        // Taken from the connection type constant rather than a literal path.
        return ConnectionType.BACNET_RNET.getCloneSource();
    }

    @Override
    public String getXmlElementName()
    {
        return xmlElementNames[0];
    }
}
