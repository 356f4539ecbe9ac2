/*
 * Adapts one CCN group node to the CcnConnection interface. Every setting is read or written
 * through a CcnFinder lookup rooted at that group. Failed lookups become ConnectionException, or
 * null, an empty string or false in the status queries. Setting the IP first updates each CCN
 * router's gateway address and gateway flag through CcnCoreNodeAdapter. Only when the stored
 * connection IP then differs does it rewrite the group's connection through CcnGroupUpdater and
 * restart both the CCN and BACnet/IP connections.
 */
package com.callazo.green.ccn.domain;

import com.callazo.green.ccn.CcnConnection;
import com.callazo.green.ccn.util.CcnCoreNodeAdapter;
import com.callazo.green.ccn.util.CcnFinder;
import com.callazo.green.ccn.util.CcnGroupUpdater;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.core.comm.connection.BACnetIPConnection;
import com.callazo.green.core.comm.connection.CcnIPConnection;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionException;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreCcnGroup;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StandardCcnConnection implements CcnConnection {

    /**
     * The group every lookup in this class is rooted at; it is fixed for the object's life.
     */
    private final CoreCcnGroup groupNode;
    private final CcnFinder ccnFinder;
    private final CcnGroupUpdater ccnGroupUpdater;
    private final CcnCoreNodeAdapter ccnCoreNodeAdapter;

    public StandardCcnConnection(CoreCcnGroup groupNode, CcnFinder ccnFinder,
                                 CcnGroupUpdater ccnGroupUpdater, CcnCoreNodeAdapter ccnCoreNodeAdapter) {
        this.groupNode = groupNode;
        this.ccnFinder = ccnFinder;
        this.ccnGroupUpdater = ccnGroupUpdater;
        this.ccnCoreNodeAdapter = ccnCoreNodeAdapter;
    }

    @Override
    @Nullable
    public String getReference() {
        try {
            // A missing connection node yields null instead of an exception, as the @Nullable
            // contract allows.
            return groupNode.getCcnConnectionNode().getReferenceName();
        } catch (CoreNotFoundException e) {
            return null;
        }
    }

    @Override
    @NotNull
    public String getIpAddress() {
            try {
                // Falls back to an empty string when the IP is not found, so the @NotNull contract
                // holds.
                return ccnFinder.getConnectionIp(groupNode);
            } catch (CoreNotFoundException e) {
                return "";
            }
    }

    @Override
    public void setIpAddress(@NotNull String ipAddress) throws CJDataValueException {
        // Router updates run before the comparison below, so they happen even when the address is
        // unchanged.
        List<CoreBACnetHWDevice> ccnRouters = ccnFinder.findCcnRouters(groupNode);
        for(CoreBACnetHWDevice router : ccnRouters) {
            try {
                ccnCoreNodeAdapter.setGatewayIpAddress(router, ipAddress);
                ccnCoreNodeAdapter.setAsGateway(router, ipAddress.equals(router.getMacAddress()));
            } catch (CJException e) {
                // The first failing router ends the loop, so later routers are not visited and the
                // connection is not updated.
                throw new CJDataValueException("Failed to set gateway ip address", e);
            }
        }
        // Read after the router updates. Setting the same IP twice therefore skips the group
        // update and triggers no restart.
        String currentIpAddress = getIpAddress();
        if(!ipAddress.equals(currentIpAddress)) {
            ccnGroupUpdater.updateCcnConnection(groupNode, ipAddress);
            restartAllConnections();
        }
    }

    public void restartAllConnections() {
        // CCN first, then BACnet/IP. Each helper swallows its own ConnectionException, so a
        // failure in one does not stop the other.
        restartCcnConnection();
        restartBACnetConnection();
    }

    @Override
    public CcnIPConnection getCcnIpConnection() throws ConnectionException {
        // The finder reports absence with null; here that becomes a checked ConnectionException.
        CcnIPConnection connection = ccnFinder.findCcnConnection(groupNode);
        if (connection == null) {
            throw new ConnectionException("CCN connection does not exist");
        }
        return connection;
    }

    @Override
    @NotNull
    public BACnetIPConnection getBACnetIpConnection() throws ConnectionException {
        BACnetIPConnection connection = ccnFinder.findBACnetConnection(groupNode);
        if (connection == null) {
            throw new ConnectionException("BACnet/IP connection does not exist");
        }
        return connection;
    }

    public boolean isConnecting() {
        try {
            CcnIPConnection connection = getCcnIpConnection();
            // Any failure, including a missing connection, reads as not connecting; isConnected
            // and isStopped follow the same rule.
            return (connection.getState() == Connection.CONNECTING);
        } catch (Throwable e) {
            return false;
        }
    }

    public String getServerIpAddress() throws CJException {
        CoreNode ipNode = ccnFinder.findServerIpNode(groupNode);
        // Prefers the node's stored string and falls back to findServerIp on the same node only
        // when it is null.
        String address = ipNode.getValueString();
        if (address == null) {
            address = ccnFinder.findServerIp(ipNode);
        }
        return address;
    }

    @Override
    public void setServerIpAddress(String ipAddress) throws CJException {
        try {
            CoreNode ipNode = ccnFinder.findServerIpNode(groupNode);
            ipNode.setValueString(ipAddress);
        } catch (CoreNotFoundException e) {
            throw new ConnectionException("Connection point (" + groupNode + ") invalid.  Reason: " + e.getMessage());
        }
    }

    /**
     * The numeric getters share one pattern: find the group's node, read its value, and turn
     * lookup or value errors into a ConnectionException naming the group.
     */
    public int getConnectionRetries() throws CJException {
        try {
            return ccnFinder.findConnectionRetries(groupNode).getValue();
        } catch (CoreNotFoundException | CJDataValueException e) {
            throw new ConnectionException("Connection point ("+ groupNode + ") invalid.  Reason: "+ e.getMessage());
        }
    }

    public int getPort() throws CJException {
        try {
            return ccnFinder.findCcnPort(groupNode).getValue();
        } catch (CoreNotFoundException | CJDataValueException e) {
            throw new ConnectionException("Connection point (" + groupNode + ") invalid.  Reason: " + e.getMessage());
        }
    }

    public int getCommTimeout() throws CJException {
        try {
            return ccnFinder.findConnectionCommTimeout(groupNode).getValue();
        } catch (CoreNotFoundException | CJDataValueException e) {
            throw new ConnectionException("Connection point (" + groupNode + ") invalid.  Reason: " + e.getMessage());
        }
    }

    public int getDoSync() throws CJException {
        try {
            return ccnFinder.findDoSync(groupNode).getValue();
        } catch (CoreNotFoundException | CJDataValueException e) {
            throw new ConnectionException("Connection point (" + groupNode + ") invalid.  Reason: " + e.getMessage());
        }
    }

    /**
     * The numeric setters rewrap only CoreNotFoundException; anything else setValue throws passes
     * through unchanged.
     */
    public void setConnectionRetries(int ccnRetries) throws CJException {
        try {
            ccnFinder.findConnectionRetries(groupNode).setValue(ccnRetries);
        } catch (CoreNotFoundException e) {
            throw new ConnectionException("Connection point (" + groupNode + ") invalid.  Reason: " + e.getMessage());
        }
    }

    public void setPort(int ccnPort) throws CJException {
        try {
            ccnFinder.findCcnPort(groupNode).setValue(ccnPort);
        } catch (CoreNotFoundException e) {
            throw new ConnectionException("Connection point (" + groupNode + ") invalid.  Reason: " + e.getMessage());
        }
    }

    public void setCommTimeout(int timeout) throws CJException {
        try {
            ccnFinder.findConnectionCommTimeout(groupNode).setValue(timeout);
        } catch (CoreNotFoundException e) {
            throw new ConnectionException("Connection point (" + groupNode + ") invalid.  Reason: " + e.getMessage());
        }
    }

    public void setDoSync(int dosync) throws CJException {
        try {
            ccnFinder.findDoSync(groupNode).setValue(dosync);
        } catch (CoreNotFoundException e) {
            throw new ConnectionException("Connection point (" + groupNode + ") invalid.  Reason: " + e.getMessage());
        }
    }

    @Override
    public boolean isConnected() {
        try {
            CcnIPConnection connection = getCcnIpConnection();
            return (connection.getState() == Connection.CONNECTED);
        } catch (Throwable e) {
            return false;
        }
    }

    public boolean isStopped() {
        try {
            CcnIPConnection connection = getCcnIpConnection();
            return (connection.getState() == Connection.STOPPED);
        } catch (Throwable e) {
            return false;
        }
    }

    public boolean isDownloading() {
        try {
            // With no gateway device in the group, the connection reports that it is not
            // downloading.
            CoreBACnetHWDevice gatewayDevice = ccnFinder.findGateway(groupNode);
            return ccnCoreNodeAdapter.isDeviceAffectedByDownload(gatewayDevice);
        } catch (CoreNotFoundException ignore) {
            // No gateway device found
            return false;
        }
    }

    /**
     * A null connection is skipped, and a ConnectionException is ignored, so restarting never
     * fails the caller.
     */
    private void restartBACnetConnection() {
        try {
            BACnetIPConnection connection = ccnFinder.findBACnetConnection(groupNode);
            if (connection != null) {
                ccnGroupUpdater.restartBACnetIPConnection(connection);
            }
        } catch (ConnectionException ignore) {
            //Ignore any connection exceptions
        }
    }

    /**
     * The CCN side is reset through the updater, whereas the BACnet/IP side is restarted.
     */
    private void restartCcnConnection() {
        try {
            CcnIPConnection connection = ccnFinder.findCcnConnection(groupNode);
            if (connection != null) {
                ccnGroupUpdater.resetCcnConnection(connection);
            }
        } catch (ConnectionException ignore) {
            //Ignore any connection exceptions
        }
    }
}
