/*
 * Gives add-on code the BACnet client service, local network number and local server for one
 * connection. The client and network number are read from the ConnectionInternal on each call,
 * while the server is fixed when the object is built.
 */
package com.callazo.green.addonsupport.bacnet.impl;

import com.callazo.green.addonsupport.bacnet.api.BACnetEnvironment;
import com.callazo.green.addonsupport.bacnet.api.BACnetServer;
import com.callazo.green.addonsupport.bacnet.impl.connection.ConnectionInternal;
import com.callazo.green.comm.connection.ConnectionBase;
import com.callazo.green.serviceframework.Service;

import org.jetbrains.annotations.NotNull;

/**
 * An internal implementation of the BACnetEnvironment interface.
 */
@SuppressWarnings("unused")
public class BACnetEnvironmentImpl implements BACnetEnvironment {
    private final ConnectionInternal conn;
    private final BACnetServer server;

    /**
     * @param conn ConnectionInternal object for this instance.
     */
    public BACnetEnvironmentImpl(@NotNull ConnectionInternal conn) {
        // With this constructor the server stays null, so every getServer call throws.
        this.conn = conn;
        this.server = null;
    }

    /**
     * @param conn   ConnectionInternal object for this instance.
     * @param server BACnetServer for this instance.
     */
    public BACnetEnvironmentImpl(@NotNull ConnectionInternal conn, BACnetServer server) {
        this.conn = conn;
        this.server = server;
    }

    @NotNull
    @Override
    public Service getClientService() {
        // The client is returned only in the CONNECTED state; any other state throws instead of
        // handing out the client.
        if (conn.getState() == ConnectionBase.State.CONNECTED)
            return conn.getClient();
        throw new IllegalStateException("Connection is not active");

    }

    @SuppressWarnings("WeakerAccess")
    @Override
    public int getLocalNetworkNumber() {
        // No state check here: the number is read straight from the connection.
        return conn.getNetworkNumber();
    }

    @NotNull
    @Override
    public BACnetServer getServer() {
        if (server == null) {
            throw new IllegalStateException("BACnetServer not available");
        }
        return server;
    }
}
