/*
 * Binds the inherited settings proxy to one connection type through its clone source and XML
 * element name.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.core.comm.connection.ConnectionType;

/**
 * Copy/Paste proxy for BACnet external dial-out (modem) connections.
 */
public class ProxyConnectionBACnetExtDialOut extends ProxyConnectionSettings
{
    static final String[] xmlElementNames = { "CONNECTION-BACNET-EXT-DIALOUT" };

    @Override
    protected String getCloneSource()
    {
        return ConnectionType.BACNET_EXTERNAL_DIALOUT.getCloneSource();
    }

    @Override
    public String getXmlElementName()
    {
        // The element written is the one ProxyFactory maps back to this class.
        return xmlElementNames[0];
    }
}
