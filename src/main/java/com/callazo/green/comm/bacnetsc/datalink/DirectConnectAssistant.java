/*
 * Manages outgoing direct connections to peers, keyed by VMAC. directConnectStart checks its
 * preconditions and then sends an address resolution request over the hub client, recording the
 * send time and message id. messageConsumer then reads replies arriving over the hub. A matching
 * address resolution ack with non-blank URIs starts a client through beginDirectConnection.
 * Advertisements update the set of peers that refuse direct connections, and a BVLC result for
 * address resolution stops the peer and marks it as refusing. Every map and set here is
 * synchronized and keyed by the peer VMAC.
 */
package com.callazo.green.comm.bacnetsc.datalink;

import com.callazo.green.addonsupport.bacnet.MACAddress;
import com.callazo.green.addonsupport.bacnet.MACAddressFactory;
import com.callazo.green.addonsupport.bacnet.api.connection.DataLinkInitException;
import com.callazo.green.comm.bacnetsc.api.SCConnectionInfo;
import com.callazo.green.comm.bacnetsc.api.SCStateNotification;
import com.callazo.green.comm.bacnetsc.api.SCTimeoutOptions;
import com.callazo.green.comm.bacnetsc.common.SCUtil;
import com.callazo.green.comm.bacnetsc.msg.SCMsgAddressResolutionAck;
import com.callazo.green.comm.bacnetsc.msg.SCMsgAdvertisement;
import com.callazo.green.comm.bacnetsc.msg.SCMsgBase;
import com.callazo.green.comm.bacnetsc.msg.SCMsgBvlcResult;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

/**
 * Assist the SCDatalink datalink in handling direct connections.  This class maintains a list of sockets
 * to client side direct connections (where the add-on is making the connection).
 */
public class DirectConnectAssistant {
    /**
     * Client-side direct connections by peer VMAC; an entry is added only after the client's init
     * and start both return without exception.
     */
    private final Map<MACAddress, SCClient> directConnections = Collections.synchronizedMap(new HashMap<>());
    /**
     * Millis when address resolution was last sent to a peer; while younger than
     * pendingStartTimeoutInMillis it blocks another start for that peer.
     */
    private final Map<MACAddress, Long> pendingStartTimes = Collections.synchronizedMap(new HashMap<>());
    /**
     * Message id of the outstanding address resolution per peer; an ack is acted on only if it
     * carries this id.
     */
    private final Map<MACAddress, Short> pendingSolicitations = Collections.synchronizedMap(new HashMap<>());

    /**
     * Peers known to refuse direct connections; an advertisement with acceptConnections removes
     * the peer again.
     */
    private final Set<MACAddress> directNotSupported = Collections.synchronizedSet(new HashSet<>());
    private final String logPrefix;

    private final SCDatalink scDataLink;
    private final SCServer scServer;
    private final SCClient scHubClient;

    /**
     * Default of 60 seconds before a pending start may be retried.
     */
    private long pendingStartTimeoutInMillis = 60_000;

    DirectConnectAssistant(SCServer scServer, SCClient scHubClient, SCDatalink scDataLink, String logPrefix)
    {
        this.scServer = scServer;
        this.scHubClient = scHubClient;
        this.scDataLink = scDataLink;
        this.logPrefix = logPrefix;
    }

    boolean hasActiveConnection()
    {
        // True if there is either a client connection held here or a server-side direct connection
        // held by scServer.
        return directConnections.size() > 0 || scServer.hasDirectConnections();
    }

    void setPendingStartTimeout(long pendingStartTimeoutInMillis)
    {
        this.pendingStartTimeoutInMillis = pendingStartTimeoutInMillis;
    }

    /**
     * Stops every client and clears all state, including the refusal set, so previously refused
     * peers can be tried again afterwards.
     */
    public void stop() {
        directConnections.values().forEach(SCClient::stop);
        directConnections.clear();
        pendingStartTimes.clear();
        pendingSolicitations.clear();
        directNotSupported.clear();
    }

    @Nullable SCClient getDirectClient(MACAddress vmacAddress)
    {
        SCClient directClient = directConnections.get(vmacAddress);
        // A client that is present but not connected yields null, and its entry stays in the map.
        if ( directClient != null && directClient.isConnected())
            return directClient;

        return null;
    }

    void setTimeoutOptions(SCTimeoutOptions timeouts) {
        directConnections.values().forEach(scClient -> scClient.setTimeoutOptions(timeouts));
    }

    void addConnectionInfo(List<SCConnectionInfo> results) {
        // Iterating the values of a Collections.synchronizedMap requires holding the map's own
        // lock, so concurrent puts and removes wait until the loop ends.
        synchronized (directConnections) {
            for (SCClient scClient : directConnections.values()) {
                addClientInfoToResults(results, scClient);
            }
        }
    }

    private void beginDirectConnection(final MACAddress macAddress, String spaceDelimUris) {
        // The consumer only logs each state change, tagged with the peer VMAC it captured.
        Consumer<SCStateNotification> stateNotificationConsumer = new Consumer<>() {
            @Override
            public void accept(SCStateNotification scStateNotification) {
                SCUtil.info(logPrefix + macAddress + " direct connect new state = " + scStateNotification.state);
            }
        };
        SCClient directClient = scDataLink.makeDirectConnectClient(spaceDelimUris, stateNotificationConsumer);
        try {
            directClient.init();
            directClient.start();
            // Clearing the pending entries here is safe because the map entry now makes
            // directConnectStart refuse duplicates.
            directConnections.put(macAddress, directClient);
            pendingStartTimes.remove(macAddress);
            pendingSolicitations.remove(macAddress);

        } catch (DataLinkInitException e) {
            // On init failure the pending entries are kept, so directConnectStart reports the peer
            // as pending until the timeout elapses.
            scHubClient.logException( " cannot init direct connection to " + spaceDelimUris, e);
        }
    }

    void directConnectStop(MACAddress vmacAddress)
    {
        // Drops any server-side connection with the peer too, so a stop covers both directions.
        scServer.disconnectDirectIfPresent(vmacAddress, true); // does nothing if no connection present
        pendingStartTimes.remove(vmacAddress);
        pendingSolicitations.remove(vmacAddress);
        SCClient scClient = directConnections.remove(vmacAddress);
        if ( scClient  != null)
            scClient.stop();
    }

    void directConnectStart(MACAddress vmacAddress)
    {
        // Checks run in order and the first match only logs; address resolution is sent only when
        // none apply.
        if ( !scHubClient.isConnected() )
            SCUtil.info(logPrefix + "Not connected to a hub");
        else if ( isPendingStart(vmacAddress) )
            SCUtil.info(logPrefix + vmacAddress + " is pending start");
        else if (directNotSupported.contains(vmacAddress) )
            SCUtil.info(logPrefix + vmacAddress + " does not support direct connections");
        else if (directConnections.containsKey( vmacAddress ))
            SCUtil.info(logPrefix + "Direct connect CLIENT connection already exists");
        else if (scServer.findDirectConnection(vmacAddress).isPresent() )
            SCUtil.info(logPrefix + "Direct connect SERVER connection already exists");
        else
            sendAddressResolution(vmacAddress);
    }

    private boolean isPendingStart(MACAddress vmacAddress) {
        Long pendingStartMillis = pendingStartTimes.get(vmacAddress );
        // Example with a 60000 ms timeout: sent at t=1000, a check at t=50000 gives 49000 < 60000,
        // so the peer is pending; at t=70000 it is not, and a new start proceeds. Stale entries
        // stay until overwritten or removed.
        return pendingStartMillis != null && System.currentTimeMillis() - pendingStartMillis < pendingStartTimeoutInMillis;
    }

    private void sendAddressResolution(MACAddress vmacAddress) {
        try {
            // The time is recorded before sending, so even if the send throws, the peer counts as
            // pending until the timeout passes.
            pendingStartTimes.put(vmacAddress, System.currentTimeMillis());
            SCPacket addrPacket = scHubClient.sendAddressResolution(vmacAddress.getBytes());
            pendingSolicitations.put(vmacAddress, addrPacket.getMessageId());

        } catch (SCException e) {
            scHubClient.logException("Cannot send address resolution message", e);
        }
    }

    // Passed BVLC message that came over the hub connection.  If related to direct connection, handle it.
    void messageConsumer(SCPacket bvlc, SCMsgBase msg)
    {
        byte[] vmacBytes = bvlc.getSourceMacAddress();
        // The peer is identified by the source VMAC carried in the hub message.
        final MACAddress macAddress = MACAddressFactory.createVMACAddress(vmacBytes);
        if (msg instanceof SCMsgAddressResolutionAck) {
            Short pendingForMac = pendingSolicitations.get(macAddress);
            // Ignores an ack unless a request is outstanding for this peer and its message id
            // matches; the Short is unboxed for the comparison.
            if ( pendingForMac != null && bvlc.getMessageId() == pendingForMac ) {
                SCMsgAddressResolutionAck addrMsg = (SCMsgAddressResolutionAck) msg;
                // Blank URIs offer no endpoint, and an existing client for the peer is never
                // replaced.
                if (!addrMsg.websocketUris.isBlank() && !directConnections.containsKey(macAddress))
                    beginDirectConnection(macAddress, addrMsg.websocketUris);
            }
        } else if (msg instanceof SCMsgAdvertisement) {
            SCMsgAdvertisement adMsg = (SCMsgAdvertisement) msg;
            SCUtil.info(logPrefix + " Received advertisement " + adMsg + " from " + macAddress);
            // The latest advertisement decides membership in the refusal set.
            if (adMsg.acceptConnections)
                directNotSupported.remove(macAddress);
            else
                directNotSupported.add(macAddress);
        } else if ( msg instanceof SCMsgBvlcResult) {
            SCMsgBvlcResult ackMsg = (SCMsgBvlcResult) msg;
            // Only a result answering an address resolution counts as a refusal; the stop clears
            // pending state and any connections, then the mark refuses later starts until an
            // accepting advertisement arrives.
            if (BVLCMessageType.ADDRESS_RESOLUTION.isValue(ackMsg.forFunction)) {
                SCUtil.info(logPrefix + macAddress + " does not accept direct connections: " + ackMsg);
                directConnectStop(macAddress);
                directNotSupported.add(macAddress);
            }
        }
    }

    private void addClientInfoToResults(List<SCConnectionInfo> results, SCClient client) {
        SCConnectionInfo connectionInfo = client.getConnectionInfo();
        // Clients without connection info are left out of the results.
        if ( connectionInfo != null )
            results.add(connectionInfo);
    }
}
