package com.callazo.green.comm.connection;

import com.callazo.green.comm.bacnet.BACnetDataLink;
import com.callazo.green.common.CJObservableValue;

/**
 * A connection of a BACnet stack to one medium (IP, IPv6, MS/TP dongle, Rnet, service port...):
 * it is connected and disconnected, and reports its state through an observable.
 */
public interface IConnection
{
    /** Returns the name of the connection; its client service is named "&lt;name&gt; Client". */
    String getName();

    /** Starts the stack on the medium and checks that it works. */
    void connect() throws ConnectionException;

    /** Stops the stack and releases the medium. */
    void disconnect();

    /** Returns the data link of the running stack, or null when not connected. */
    BACnetDataLink getDatalink();

    /** Returns the observable connection state. */
    CJObservableValue<ConnectionBase.State> getStateObservable();
}
