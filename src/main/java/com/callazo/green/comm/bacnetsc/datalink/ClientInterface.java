/*
 * Operations the client state machine needs from the hub-facing client: primary and optional
 * failover hub URLs, connection status queries, opening a connection to one hub, connect and
 * heartbeat sends, and logging.
 */
package com.callazo.green.comm.bacnetsc.datalink;

import java.util.Optional;

interface ClientInterface {
    String getPrimaryUrl();

    Optional<String> getFailoverUrl();

    boolean isClientConnected();

    boolean isConnectRejected();

    boolean isClientSocketOpen();

    void setConnection(SCConnection scConnection);

    SCConnection connectToHub(String hubURL, long timeoutInMillis, boolean isPrimary);

    void disconnectAndClose();

    void sendConnect();

    void sendHeartbeat();

    long getLastUsedTime();

    void logInfo(String message);

    void logError(String message);

    void logError(int wait, String message);

    boolean isAlive();
}
