/*
 * Bridges network-port notifications to a BACnet server: each added port is registered with the
 * server and each removed port is taken off it, with detail-level trace lines naming the
 * connection. The port passed to the constructor is only held for getMyNetworkPort. added and
 * removed act on whatever port the notifier passes, so one listener mirrors every port it is told
 * about.
 */
package com.callazo.green.core.comm.connection.netport;

import com.callazo.green.addonsupport.bacnet.api.BACnetServer;
import com.callazo.green.addonsupport.bacnet.api.object.DuplicateObjectException;
import com.callazo.green.common.CJTrace;

@SuppressWarnings("unused")
public class MyNetworkPortListener implements NetworkPortListener {

    private static final CJTrace trace = new CJTrace(MyNetworkPortListener.class);
    private final String connectionName;
    private final BACnetServer server;
    private final BACnetNetworkPortObject port;

    public MyNetworkPortListener(String connectionName, BACnetNetworkPortObject port, BACnetServer server) {
        this.connectionName = connectionName;
        this.port = port;
        this.server = server;
    }

    @Override
    public void added(BACnetNetworkPortObject networkPortObject) {
        try {
            if (trace.detail) trace.info("Added port " + connectionName + " 56:" + networkPortObject.getInstance());
            server.addObject(networkPortObject);
        }
        catch (DuplicateObjectException e) { /* This network port object duplicated an existing one */
            if (trace.detail) trace.info("Network Port was not setup, duplicate id exception for 56:" + networkPortObject.getInstance());
        }
    }

    @Override
    public void removed(BACnetNetworkPortObject networkPortObject) {
        if (trace.detail) trace.info("Removed port for " + connectionName + " 56:" + networkPortObject.getInstance());
        server.removeObject(networkPortObject);
    }

    public BACnetNetworkPortObject getMyNetworkPort() {
        return port;
    }
}
