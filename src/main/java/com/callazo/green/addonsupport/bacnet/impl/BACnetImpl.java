/*
 * Exposes the server's BACnet connections to add-on code as BACnetConnection descriptors. Both
 * getConnections and getDefaultConnection build fresh wrapper objects around the connections
 * returned by BACnetServerFactory, casting each one to ConnectionInternal. lookup scans a newly
 * built getConnections list and matches on the lookup string, which is the connection name. Access
 * objects are created on demand, so each getAccess call starts a new environment and Context over
 * the same connection.
 */
package com.callazo.green.addonsupport.bacnet.impl;

import com.callazo.green.addonsupport.bacnet.BACnet;
import com.callazo.green.addonsupport.bacnet.BACnetAccess;
import com.callazo.green.addonsupport.bacnet.BACnetConnection;
import com.callazo.green.addonsupport.bacnet.ConnectionLookupException;
import com.callazo.green.addonsupport.bacnet.api.BACnetServerFactory;
import com.callazo.green.addonsupport.bacnet.api.connection.Connection;
import com.callazo.green.addonsupport.bacnet.impl.connection.ConnectionInternal;
import com.callazo.green.comm.connection.ConnectionBase;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class BACnetImpl extends BACnet
{
    /**
     * Wraps one internal connection; both the name and the lookup string come from the connection
     * name, so lookup effectively matches by name.
     */
    private static class BACnetConnectionInternalImpl implements BACnetConnection
    {
        ConnectionInternal connection;

        public BACnetConnectionInternalImpl(ConnectionInternal connection)
        {
            this.connection = connection;
        }

        @Override
        @NotNull
        public String getName()
        {
            return connection.getName();
        }

        @Override
        public boolean isConnected()
        {
            // Only the exact CONNECTED state counts; every other state reports false.
            return connection.getState() == ConnectionBase.State.CONNECTED;
        }

        @Override
        @NotNull
        public String getLookupString()
        {
            return connection.getName();
        }

        @Override
        @NotNull
        public BACnetAccess getAccess()
        {
            // Each call builds a new environment, Context and access object, so settings made on
            // one Context, such as encoding or auto-fail timeout, do not carry over to access
            // objects from other calls.
            return new BACnetAccessImpl(new Context(new BACnetEnvironmentImpl(connection)));
        }
    }

    @Override
    @NotNull
    public List<BACnetConnection> getConnections()
    {
        List<BACnetConnection> descriptors = new ArrayList<BACnetConnection>();
        List<Connection> serverConnections = BACnetServerFactory.getConnections();
        for (Connection connection: serverConnections)
        {
            // The cast requires every connection from the factory to be a ConnectionInternal; any
            // other type throws ClassCastException here.
            descriptors.add(new BACnetConnectionInternalImpl((ConnectionInternal)connection));
        }
        return descriptors;
    }

    @Override
    @NotNull
    public BACnetConnection getDefaultConnection() throws ConnectionLookupException
    {
        Connection connection = BACnetServerFactory.getDefaultConnection();
        if (connection != null)
        {
            return new BACnetConnectionInternalImpl((ConnectionInternal)connection);
        }
        // A null default connection is reported as a lookup failure instead of being returned as
        // null.
        throw new ConnectionLookupException("Cannot find a BACnet/IP connection");
    }

    @Override
    @NotNull
    public BACnetConnection lookup(@NotNull String lookupString) throws ConnectionLookupException
    {
        // Linear scan over a freshly built list using a case-sensitive equals; if two connections
        // share a name, the first one in factory order wins.
        for(BACnetConnection descriptor : getConnections())
        {
            if (descriptor.getLookupString().equals(lookupString))
            {
                return descriptor;
            }
        }
        throw new ConnectionLookupException("Cannot find any connection with lookup string '" + lookupString + "'");
    }
}
