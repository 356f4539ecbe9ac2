/*
 * Adapts a core BACnet connection to the add-on connection API. The wrapper takes the connection's
 * BACnet protocol once, at construction, and passes server, device, data link and network number
 * queries to it. It reports the connection's state in the API's terms. Identity comes from the
 * connection path, so separately built wrappers for one connection compare equal.
 */
package com.callazo.green.core.main;

import com.callazo.green.addonsupport.bacnet.api.connection.Connection;
import com.callazo.green.addonsupport.bacnet.api.statistics.IStatisticsFactory;
import com.callazo.green.addonsupport.bacnet.impl.connection.ConnectionInternal;
import com.callazo.green.comm.bacnet.BACnetDataLink;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.protocol.BACnetDevice;
import com.callazo.green.comm.bacnet.protocol.BACnetServer;
import com.callazo.green.comm.connection.ConnectionBase;
import com.callazo.green.comm.connection.ConnectionException;
import com.callazo.green.core.comm.connection.BACnetIPConnection;
import com.callazo.green.core.comm.connection.BACnetIPv6Connection;
import com.callazo.green.core.comm.connection.BACnetRnetConnection;
import com.callazo.green.core.comm.connection.BACnetSCConnection;
import com.callazo.green.core.comm.connection.BACnetSerialConnection;
import com.callazo.green.serviceframework.Service;

import java.util.Optional;

public class WebCTRLAddOnConnection implements Connection, ConnectionInternal
{

    private final BACnetProtocol protocol;
    private final Service clientService;
    private final com.callazo.green.core.comm.connection.Connection connection;
    /**
     * Cleared only for the Rnet case. The host server provider uses this flag to pick a default
     * connection.
     */
    private boolean defaultType = true;

    public WebCTRLAddOnConnection(com.callazo.green.core.comm.connection.Connection connection)
    {
        this.connection = connection;
        this.clientService = connection.getClientService();
        // The IP, IPv6, SC and serial connection types all count as default types.
        if (connection instanceof BACnetIPConnection)
            protocol = ((BACnetIPConnection)connection).getProtocol();
        else if (connection instanceof BACnetIPv6Connection)
            protocol = ((BACnetIPv6Connection)connection).getProtocol();
        else if (connection instanceof BACnetSCConnection)
            protocol = ((BACnetSCConnection)connection).getProtocol();
        else if (connection instanceof BACnetSerialConnection)
            protocol = ((BACnetSerialConnection)connection).getProtocol();
        else
        {
            // Any other connection is cast to BACnetRnetConnection, so a connection of some other
            // type would throw ClassCastException here.
            defaultType = false;
            protocol = ((BACnetRnetConnection)connection).getProtocol();
        }
    }

    /*package*/ boolean isDefaultType()
    {
        return defaultType;
    }

    @Override
    public Service getClient()
    {
        return clientService;
    }

    @Override
    public BACnetServer getBACnetServer()
    {
        // Only this getter guards against a null protocol; the device, data link and network
        // number getters call the protocol directly.
        if (protocol == null)
        {
            return null;
        }
        return protocol.getServer();
    }

    @Override
    public BACnetDevice getBACnetDevice()
    {
        return protocol.getDevice();
    }

    @Override
    public BACnetDataLink getDataLink()
    {
        return protocol.getDataLink();
    }

    @Override
    public int getNetworkNumber()
    {
        return protocol.getNetworkNumber();
    }

    /**
     * The wrapper never connects or disconnects the core connection, so these lifecycle calls do
     * nothing.
     */
    @Override
    public void connect(Optional<BACnetDevice> bacnetDevice, IStatisticsFactory statisticsFactory) throws ConnectionException
    {
        // Not needed
    }

    @Override
    public void connect(Optional<BACnetDevice> bacnetDevice)
    {
        // Not needed
    }

    @Override
    public void disconnect()
    {
        // Not needed
    }

    @Override
    public ConnectionBase.State getState()
    {
        // Only CONNECTED, STOPPED and CONNECTING map across directly; any other core state is
        // reported as NOT_CONNECTED.
        com.callazo.green.core.comm.connection.Connection.State myState = connection.getStateObservable().getValue();
        if (myState == com.callazo.green.core.comm.connection.Connection.CONNECTED)
            return ConnectionBase.State.CONNECTED;
        if (myState == com.callazo.green.core.comm.connection.Connection.STOPPED)
            return ConnectionBase.State.STOPPED;
        if (myState == com.callazo.green.core.comm.connection.Connection.CONNECTING)
            return ConnectionBase.State.CONNECTING;
        return ConnectionBase.State.NOT_CONNECTED;
    }

    public String getName()
    {
        return connection.getName();
    }

    @Override
    public int hashCode()
    {
        // This hashes the same path that equals compares, which keeps hashCode consistent with
        // equals when wrappers are put in hash sets or maps.
        return connection.getConnectionPath().hashCode();
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        WebCTRLAddOnConnection that = (WebCTRLAddOnConnection) o;

        return connection.getConnectionPath().equals(that.connection.getConnectionPath());
    }
}
