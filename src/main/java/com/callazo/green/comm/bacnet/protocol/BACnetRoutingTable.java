package com.callazo.green.comm.bacnet.protocol;

import java.util.List;

/**
 * Routing table for the BACnetCommPort routines.
 * The BACnetRoutingTable is used to keep a dynamic list of destinations for messages being
 * sent from the local BACnet network to other remote BACnet networks via routers.
 */
public interface BACnetRoutingTable {
    /**
     * Adds a BACnet Routing record to the Routing Table.
     * The mapping is NEVER final, if a duplicate entry is written to the
     * table, with different addressing parameters, the conflict is reported.
     * @param newRoute the BACnet routing record being added
     * @return previous version of the record being replaced if any
     */
    public BACnetRouterAddress addRoute(BACnetRouterAddress newRoute);

    /**
     * get the entry for the network number
     * @param network the network number
     * @return the route, or null if none
     */
    public BACnetRouterAddress getRoute(int network);

    /**
     * get all the routes matching the bacnet address
     * @param theAddress the address whose MAC component is matched
     * @return the matching routes
     */
    public List<BACnetRouterAddress> getRoutesByBACnetAddress(BACnetAddress theAddress);

    /**
     * get the route for a network, maybe waiting for it to become available
     * @param networkNumber the network number
     * @param seconds how long to wait
     * @return null if no route found
     */
    public BACnetRouterAddress findRoute(int networkNumber, int seconds);

    /**
     * get all the routes in the table
     * @return a copy of all routes
     */
    public List<BACnetRouterAddress> getAllRoutes();

    /**
     * delete the entry for the network number of the given route
     * @param route the route to delete
     * @return true if a route was removed
     */
    public boolean deleteRoute(BACnetRouterAddress route);

    /**
     * delete the entry for the network number
     * @param network the network number
     * @return true if a route was removed
     */
    public boolean deleteRouteByNetworkNumber(int network);

    /**
     * Clear all routes from the table.
     */
    public void deleteAllRoutes();

    /**
     * get the number of entries in the table
     * @return the number of routes
     */
    public int getSizeOfRoutingTable();
}
