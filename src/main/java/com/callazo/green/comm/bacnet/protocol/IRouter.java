/*
 * Contract for a router: its network number, its address and whether it acts as a router, plus
 * handlers for routing network messages such as Who-Is-Router and Initialize-Routing-Table.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.commbase.api.CommException;

/**
 * Router Interface
 */
public interface IRouter {
    int getNetwork();
    BACnetAddress getAddress();
    boolean isRouter();

    //Routing handlers
    void processWhoIsRouter(BACnetPacket packet);
    void processRequestRouterPortInfo(BACnetPacket packet);
    void processRequestServicePortRouting(BACnetPacket packet) throws CommException;
    void processInitializeRoutingTable(BACnetPacket packet);
}
