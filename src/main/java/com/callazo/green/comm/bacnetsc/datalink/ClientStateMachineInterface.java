/*
 * Contract for a Runnable hub connection state machine that the client starts, stops, reconfigures
 * and asks which hub it is on.
 */
package com.callazo.green.comm.bacnetsc.datalink;

import com.callazo.green.comm.bacnetsc.api.SCTimeoutOptions;

interface ClientStateMachineInterface extends Runnable {

    void setTimeoutOptions(SCTimeoutOptions timeouts);

    // called by client
    void start();
    void stop();

    boolean isPrimaryState();
    boolean isConnectedToPrimary();
    boolean isConnectedToFailover();

    boolean isAlive();
}
