/*
 * Reports the CCN connection state to a read-only association, as localized text or the
 * "connected" key. The constructor resolves the network from the tree node's site and keeps the
 * connection, plus the gateway device when the gateway is a device manager. getValue checks the
 * states in priority order: downloading, connecting, disconnected, then connected.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.ccn.CcnConnection;
import com.callazo.green.ccn.CcnDeviceManager;
import com.callazo.green.ccn.CcnFactory;
import com.callazo.green.ccn.CcnGateway;
import com.callazo.green.ccn.CcnNetwork;
import com.callazo.green.comm.ccn.CcnClientRequestProcessor;
import com.callazo.green.common.CJException;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.comm.connection.ConnectionException;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;

public class CcnConnectionStatusValueBinder extends ValueBinder implements NoCoreNodeValueBinder
{
    private CcnConnection ccnConnection;
    /**
     * Null when the gateway is not a device manager; isDownloading then reports false.
     */
    private CcnDeviceManager gatewayDevice;

    PropertyResource propertyResource = null;

    public static final String KEY_CONNECTED = "connected"; //$NON-NLS-1$


    public CcnConnectionStatusValueBinder(CoreNode treeLocation) throws CoreNotFoundException
    {
        CcnNetwork ccnNetwork = CcnFactory.instance().createCcnNetwork(((CoreSiteNode) treeLocation.findMySite()));
        ccnConnection = ccnNetwork.getCcnConnection();

        CoreDataSession session = treeLocation.getSession();
        CcnGateway gateway = ccnNetwork.getGateway();
        if (gateway.isCcnDeviceManager()) {
            gatewayDevice = gateway.toCcnDeviceManager();
        }

        propertyResource = new PropertyResource(session.getOperator().getUserLocale(), "StaticText");     //$NON-NLS-1$
    }

    /**
     * Does nothing, because the status is display-only.
     */
    public void setValue(Association assoc, String value) throws CJException
    {
    }

    /**
     * The order matters: a gateway affected by a download reports downloading even while the
     * connection is connecting or down, and the connected key is returned only when no other state
     * applies.
     */
    public String getValue(Association assoc)
    {
        if (isDownloading())
            return propertyResource.lookup("Ccn_gateway_downloading");      //$NON-NLS-1$
        if (isConnecting())
            return propertyResource.lookup("Ccn_Connection_connecting");    //$NON-NLS-1$
        if (isDisconnected())
            return propertyResource.lookup("Ccn_Connection_disconnected");  //$NON-NLS-1$
        return KEY_CONNECTED;
    }

    @Override
    public void setupAssociation(Association assoc)
    {
        ((SingleValuedAssociation)assoc).setValueType((short) 8);
    }

    /**
     * Compares the current status with the last value sent on every call; pollForUpdates is
     * ignored.
     */
    @Override
    public boolean hasChanged(Association assoc, boolean pollForUpdates)
    {
        String value = getValue(assoc);
        String lastValue = ( (SingleValuedAssociation)assoc ).getLastValue();
        return value == null && lastValue != null || !value.equals(lastValue);
    }

    /**
     * Stricter than getValue's fallback: besides not downloading and a live connection, the client
     * service's request processor must be a CcnClientRequestProcessor.
     */
    public boolean isConnected()
    {
        if (isDownloading())
            return false;
        if(ccnConnection.isConnected())
            return isCcnRequestSupported();
        return false;
    }

    private boolean isCcnRequestSupported()
    {
        try
        {
            // A ConnectionException while reaching the request processor counts as unsupported.
            return ccnConnection.getCcnIpConnection().getClientService().getRequestProcessor() instanceof CcnClientRequestProcessor;
        }
        catch (ConnectionException e)
        {
            return false;
        }
    }

    /**
     * A connection that is still connecting is not counted as disconnected.
     */
    public boolean isDisconnected()
    {
        return !ccnConnection.isConnected() && !isConnecting();
    }

    public boolean isConnecting()
    {
        return ccnConnection.isConnecting();
    }

    public boolean isDownloading()
    {
        return gatewayDevice != null && gatewayDevice.isAffectedByDownload();
    }
}
