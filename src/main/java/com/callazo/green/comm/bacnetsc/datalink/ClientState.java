/*
 * States of the primary/failover hub connection cycle, including the backoff pause.
 */
package com.callazo.green.comm.bacnetsc.datalink;

public enum ClientState {
    TRY_PRIMARY,
    WAITING_PRIMARY_CONNECT,
    CONNECTED_PRIMARY,
    TRY_FAILOVER,
    WAITING_FAILOVER_CONNECT,
    CONNECTED_FAILOVER,
    RETRY_DELAY,
}
