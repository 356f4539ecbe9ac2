/*
 * Tracks server-side connections in three groups: newConnections awaiting a VMAC, connectionMap
 * keyed by VMAC, and deadConnections kept for reporting after close. add files a connection by
 * whether its VMAC is known, and recordConnectionMac moves it from new to mapped.
 * findAndCloseConnection and closeDeadConnections close sockets and record mapped ones as dead.
 * Each socket carries its SCConnection as attachment, which is how findConnection(socket) finds
 * it. Access to the collections goes through methods synchronized on the list.
 */
package com.callazo.green.comm.bacnetsc.datalink;

import com.callazo.green.addonsupport.bacnet.MACAddress;
import com.callazo.green.comm.bacnetsc.api.SCConnectionInfo;
import com.callazo.green.comm.bacnetsc.common.SCUtil;
import com.callazo.green.comm.bacnetsc.websocket.BSWebSocket;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

class SCConnectionList {
    /**
     * Defaults of 20 s to supply a VMAC and 500 s without traffic, both passed to
     * SCConnection.isDead.
     */
    private long firstConnectTimeoutInMillis = 20_000;
    private long heartbeatTimeout = 500_000;
    private List<SCConnection> newConnections;  // Connections without assigned MAC address
    private Map<MACAddress,SCConnection> connectionMap;
    /**
     * One closed connection per VMAC, replaced by a later close and removed when that VMAC
     * connects again.
     */
    private Map<MACAddress,SCConnection> deadConnections;

    SCConnectionList() {
        newConnections = new ArrayList<>();
        connectionMap = new HashMap<>();
        deadConnections = new HashMap<>();
    }

    void setFirstConnectTimeoutInMillis(long newValue)
    {
        firstConnectTimeoutInMillis = newValue;
    }

    void setHeartbeatTimeout(long newValue)
    {
        heartbeatTimeout = newValue;
    }

    /**
     * Dead connections are only forgotten, since their sockets were closed when they were
     * recorded.
     */
    synchronized void closeAll() {
        newConnections.forEach(this::closeSocket);
        connectionMap.forEach((macAddress, scConnection) -> closeSocket(scConnection));
        newConnections.clear();
        connectionMap.clear();
        deadConnections.clear();
    }


    private void closeSocket(SCConnection connection)
    {
        SCUtil.logItem("Close   addr=" + connection.socket.getRemoteAddress() + "  vmac=" + SCUtil.macToString(connection.vmac) + " uuid=" + connection.connectInfo.uuid + " " + SCUtil.getCertInfo(connection.socket) );
        connection.socket.close();
        // Clearing the attachment makes findConnection on this socket return empty afterwards.
        connection.socket.setAttachment(null);
    }

    synchronized List<SCConnectionInfo> getInfoList()
    {
        // The report includes dead connections, which size leaves out.
        List<SCConnectionInfo> rval = newConnections.stream().map(SCConnection::getInfo).collect(Collectors.toList());
        connectionMap.forEach((key, value) -> rval.add(value.getInfo()));
        deadConnections.forEach((key, value) -> rval.add(value.getInfo()));
        return rval;
    }

    synchronized int size() {
        // Counts live connections only, both with and without a VMAC.
        return newConnections.size() + connectionMap.size();
    }

    synchronized void forEachConnected(Consumer<SCConnection> action)
    {
        Objects.requireNonNull(action);
        connectionMap.forEach((macAddress, scConnection) -> action.accept(scConnection));
    }

    synchronized Optional<SCConnection> findConnection(BSWebSocket socket) {
        Object test = socket.getAttachment();
        if (test == null) {
            return Optional.empty();
        }

        if ((test instanceof SCConnection)) {
            SCConnection attachment = (SCConnection) socket.getAttachment();
            // A connection attached by another list yields empty here.
            if (attachment != null && this == attachment.ownerList)
                return Optional.of( attachment );
            else
                return Optional.empty();
        }
        SCUtil.error("Socket attachment is not SCConnection as expected.  Returning empty connection for this socket. " + socket.name);
        return Optional.empty();
    }

    synchronized void findAndCloseConnection(BSWebSocket socket) {
        Optional<SCConnection> info = findConnection(socket);
        if ( info.isPresent()) {
            SCConnection scConnection = info.get();
            // A connection missing from newConnections is removed from connectionMap only while
            // its VMAC still maps to it.
            if ( !newConnections.remove(scConnection) ) {
                // If a newer connection now holds this VMAC, it keeps its entry, and this one is
                // not recorded as dead; its socket is still closed below.
                if (connectionMap.remove(scConnection.vmac, scConnection))
                    addDeadconnection(scConnection);
            }
            SCUtil.logItem("Close   from " + socket.getRemoteAddress() + "  vmac=" + SCUtil.macToString(scConnection.vmac) + " uuid=" + scConnection.connectInfo.uuid + " " + SCUtil.getCertInfo(socket));
            closeSocket(scConnection);
        }
    }

    private void addDeadconnection(SCConnection connection) {
        connection.inactiveTime = LocalDateTime.now();
        deadConnections.put(connection.vmac, connection);
    }

    synchronized Optional<SCConnection> findConnection(MACAddress vmac) {
       return Optional.ofNullable(connectionMap.get(vmac));
    }

    synchronized Optional<SCConnection> findConnection(UUID uuid)
    {
        // Linear scan of mapped connections; the first with an equal uuid wins.
        return connectionMap.values().stream().filter(conn -> conn.connectInfo.uuid.equals(uuid)).findFirst();
    }

    synchronized void closeDeadConnections() {
        // The predicate closes each dead connection as it decides to remove it.
        newConnections.removeIf(this::testAndCloseIfDead);
        connectionMap.entrySet().removeIf(entry -> testAndCloseIfDead(entry.getValue()));
    }

    private boolean testAndCloseIfDead(SCConnection conn) {
        boolean result = conn.isDead(firstConnectTimeoutInMillis, heartbeatTimeout);
        if (result) {
            SCUtil.info("Closing dead connection to " + conn.vmac + "/" + conn.socket.getRemoteAddress());
            closeSocket(conn);
            // A dead connection without a VMAC is dropped with no dead record.
            if ( conn.vmac != null )
                addDeadconnection(conn);
        }
        return result;
    }

    /**
     * Static and unlocked; empty for a null socket, a foreign attachment or a connection whose
     * VMAC is not yet known.
     */
    static Optional<MACAddress> getVmacForSocket(BSWebSocket socket) {
        if ( socket == null )
            return Optional.empty();

        SCConnection attachment = null;
        Object test = socket.getAttachment();
        if (test instanceof SCConnection) {
            attachment =  (SCConnection) test;
        }
        return Optional.ofNullable( attachment == null ? null : attachment.vmac);
    }
    /**
     * A known VMAC replaces any mapped connection with that VMAC and clears its dead record; the
     * attachment lets findConnection(socket) locate it.
     */
    synchronized void add(SCConnection conn) {
        if (conn.vmac == null) {
            newConnections.add(conn);
        } else {
            connectionMap.put(conn.vmac, conn);
            deadConnections.remove(conn.vmac);
        }
        conn.socket.setAttachment(conn);
    }

    synchronized void recordConnectionMac(SCConnection connection, MACAddress vmac) {
        // A new connection gets its VMAC and moves into the map, replacing any entry already under
        // that VMAC.
        if ( newConnections.contains(connection)) {
            connection.vmac = vmac;
            newConnections.remove(connection);
            connectionMap.put(vmac, connection);
            deadConnections.remove(vmac);

        } else if ( vmac.equals(connection.vmac)) {
            // must already be in connectionMap map, this checks just to be safe
            connectionMap.put(vmac, connection);
            deadConnections.remove(vmac);
        } else {
            // Any other case leaves the maps unchanged and only logs.
            SCUtil.error("record connection mac failed - not a new connection - vmac: " + SCUtil.macToString(vmac));
        }
    }
}
