/*
 * Binds the inherited settings proxy to one connection type through its clone source and XML
 * element name.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.core.comm.connection.ConnectionType;

/**
 * Copy/Paste proxy for CMnet internal dial-in (modem) connections.
 */
public class ProxyConnectionCMnetIntDialIn extends ProxyConnectionSettings
{
    static final String[] xmlElementNames = { "CONNECTION-CMNET-INT-DIALIN" };

    @Override
    protected String getCloneSource()
    {
        return ConnectionType.CMNET_INTERNAL_DIALIN.getCloneSource();
    }

    @Override
    public String getXmlElementName()
    {
        // The element written is the one ProxyFactory maps back to this class.
        return xmlElementNames[0];
    }
}
