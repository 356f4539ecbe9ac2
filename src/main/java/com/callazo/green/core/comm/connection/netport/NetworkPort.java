/*
 * Contract for a connection that attaches its network-port object to a BACnet server and detaches
 * it again; activateChanges does nothing by default.
 */
package com.callazo.green.core.comm.connection.netport;

import com.callazo.green.addonsupport.bacnet.api.BACnetServer;
import com.callazo.green.core.comm.connection.ConnectionException;

@SuppressWarnings("unused")
public interface NetworkPort {
    void attachNetworkPortObject(BACnetServer server);
    void detachNetworkPortObject();

    default void activateChanges() throws ConnectionException {}
}
