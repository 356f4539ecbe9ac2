/*
 * Adapts a core Connection to the BACnet connection interface, passing name, state and connection
 * path straight through. Each getAccess call wraps the same connection in a new environment, so
 * the client service is checked against the live connection state at call time, while asking for a
 * server always fails.
 */
package com.callazo.green.addonsupport.bacnet.impl;

import com.callazo.green.addonsupport.bacnet.BACnetAccess;
import com.callazo.green.addonsupport.bacnet.BACnetConnection;
import com.callazo.green.addonsupport.bacnet.api.BACnetEnvironment;
import com.callazo.green.addonsupport.bacnet.api.BACnetServer;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.serviceframework.Service;

import org.jetbrains.annotations.NotNull;

public class BACnetConnectionImpl implements BACnetConnection {
    private final Connection conn;

    public BACnetConnectionImpl(Connection conn) {
        this.conn = conn;
    }

    @NotNull
    public String getName() {
        return conn.getName();
    }

    public boolean isConnected() {
        // Only the exact CONNECTED state counts; every other state reports false.
        return conn.getState() == Connection.CONNECTED;
    }

    @NotNull
    public String getLookupString() {
        return conn.getConnectionPath();
    }

    @Override
    @NotNull
    public BACnetAccess getAccess() {
        // Nothing is cached; each call builds a new access chain over the shared connection.
        return new BACnetAccessImpl(new Context(new BACnetEnvironmentImpl(conn)));
    }

    private static final class BACnetEnvironmentImpl implements BACnetEnvironment {
        private final Connection conn;

        public BACnetEnvironmentImpl(@NotNull Connection conn) {
            this.conn = conn;
        }

        @NotNull
        public Service getClientService() {
            // Checked on every call, so an access obtained while connected throws here once the
            // connection drops.
            if (conn.getState() != Connection.CONNECTED) {
                throw new IllegalStateException("Connection is not active");
            }

            return conn.getClientService();
        }

        public int getLocalNetworkNumber() {
            return conn.getBACnetSystemNetworkNumber();
        }

        @NotNull
        public BACnetServer getServer() {
            // This environment has no server, so every caller gets this exception.
            throw new IllegalStateException("BACnetServer not available");
        }
    }
}
