/*
 * Maps remote BACnet network numbers to the router records through which they are reached. Every
 * read and write of the map runs under the table's own monitor, except getSizeOfRoutingTable.
 * addRoute calls notify on that monitor, which wakes a thread blocked in findRoute so it can see a
 * newly learned route before its wait ends. getAllRoutes hands out snapshot lists, so callers can
 * iterate without holding the lock.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.commbase.Address;
import com.callazo.green.commbase.api.CommEnvironment;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJTrace;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/*
 * This class implements a Network Layer routing table. It maps a remote network number to the
 * router address through which that network is reached.
 */
public class BACnetRoutingTableImpl
implements BACnetRoutingTable
{
    /** A logging "trace" object for this class. **/
	private static final CJTrace trace = new CJTrace(BACnetRoutingTableImpl.class);
	
    /**
     * max number of entries to keep in the routing table.
     */
    public static final int MAX_ROUTE_ENTRIES = 500;

    /**
     * list of entries in this routing table
     */
    private final Map <Integer, BACnetRouterAddress> routeEntries;

    /**
     * network number that this routing table is on
     */
    private int localNetwork;
    
    /**
     * flag used to control the logging of conflicts -- off by default.
     */
    private boolean logBindingConflicts = false;

    /**
     * constructor
     * 
     * @param localNetwork the local network number
     */
    public BACnetRoutingTableImpl(int localNetwork)
    {
        // A TreeMap keeps entries in ascending network-number order, so getAllRoutes and
        // printRoutes list routes sorted by network.
        routeEntries = new TreeMap <Integer, BACnetRouterAddress>();
        this.localNetwork = localNetwork;
    }

    /**
     * In this class, localNetwork only appears in trace text written by addRoute.
     */
    public void setLocalNetwork(int localNetwork)
    {
        this.localNetwork = localNetwork;
    }

    public BACnetRouterAddress addRoute(BACnetRouterAddress newRoute)
    {
        int networkNumber = newRoute.getNetworkNumber();

        BACnetRouterAddress oldRoute = null;
        // Network 0 is never stored. Once 500 entries exist, the call returns null and stores
        // nothing, even for a network already in the table.
        if ((networkNumber == 0) || (routeEntries.size() >= MAX_ROUTE_ENTRIES))
        {
            return oldRoute;
        }

        synchronized (this)
        {
            oldRoute = routeEntries.put(newRoute.getNetwork(), newRoute);

            // There are three outcomes. A new network returns null. A different binding logs a
            // conflict under 4002 and returns the old route. An equal binding also returns null,
            // because oldRoute is cleared.
            if (oldRoute == null)
            {
                if (trace.detail)
                    trace.info("Added a route for " + newRoute.getNetwork() + ", network = " + localNetwork
                            + ", total size=" + routeEntries.size());
            }
            else if(!oldRoute.equals(newRoute))
            {
                // old route has been replaced
                String tmpStr = "Binding for network " + oldRoute.getNetwork() + " has changed from "
                        + oldRoute.toString(MediaType.UNKNOWN) + " to " + newRoute.toString(MediaType.UNKNOWN);
                logConflict(tmpStr, 4002);

                if (trace.detail)
                    trace.info("Replaced a route for " + newRoute.getNetwork() + ", network = " + localNetwork
                            + ", total size=" + routeEntries.size());
            }
            else
                oldRoute = null;
            // Wakes one thread waiting in findRoute. This runs even when the route was already
            // present.
            this.notify();
        }
        return oldRoute;
    }

    public BACnetRouterAddress getRoute(int networkNumber)
    {
        BACnetRouterAddress address = null;
        synchronized (this)
        {
            address = routeEntries.get(networkNumber);
        }
        return address;
    }

    public List <BACnetRouterAddress> getRoutesByBACnetAddress(BACnetAddress theAddress)
    {
        List <BACnetRouterAddress> theRoutes = new ArrayList <BACnetRouterAddress>();
        // Only the MAC part of the given address is matched, so a router serving several networks
        // yields one entry per network.
        Address address = new Address(theAddress.getMacAddress(), null);

        synchronized (this)
        {
            List <BACnetRouterAddress> list = getAllRoutes();

            list.iterator();
            {
                for (BACnetRouterAddress route : routeEntries.values())
                {
                    if (route.isMacComponentEqual(address))
                    {
                        theRoutes.add(route);
                    }
                }
            }
        }
        return theRoutes;
    }

    /**
     * Polls about once a second, up to timeout times, and returns null if the route never appears.
     * For example, with timeout 3 and no route, it makes four lookups over about three seconds. A
     * timeout of 0 or less does one lookup and never waits.
     */
    public BACnetRouterAddress findRoute(int networkNumber, int timeout)
    {
        BACnetRouterAddress address = null;
        int count = 0;
        synchronized (this)
        {
            address = routeEntries.get(networkNumber);
            while ((address == null) && (count < timeout))
            {
                try
                {
                    // wait releases the monitor so addRoute can insert and notify. An interrupt is
                    // swallowed but still uses up one of the iterations.
                    wait(1000);
                }
                catch (InterruptedException e)
                {
                }
                address = routeEntries.get(networkNumber);
                count++;
            }
        }
        return address;
    }

    // function to get all routes
    public List <BACnetRouterAddress> getAllRoutes()
    {
        List <BACnetRouterAddress> list = null;

        synchronized (this)
        {
            // The list is new, but it holds the same route objects as the map, so changing a
            // route's status or performance affects the table.
            list = new ArrayList <BACnetRouterAddress>(routeEntries.size());
            list.addAll(routeEntries.values());
        }
        return (list);
    }

    public boolean deleteRoute(BACnetRouterAddress aRoute)
    {
        synchronized (this)
        {
            // Removes by network number alone, so whatever route is stored for that network goes,
            // even if its MAC differs from aRoute.
            int networkNumber = aRoute.getNetworkNumber();
            BACnetRouterAddress removedRoute = routeEntries.remove(Integer.valueOf(networkNumber));
            if (removedRoute != null)
            {
                if (trace.detail)
                    trace.info("Delete a route for " + networkNumber);
                return true;
            }
            else
            {
                return false;
            }
        }
    }
    
    public void deleteAllRoutes()
    {
        synchronized (this)
        {        
            routeEntries.clear();
        }

        if (trace.detail)
            trace.info("Clear all routes: " + routeEntries.size());
    }

    /**
     * log conflict
     * 
     * @param msg the conflict message
     * @param errorNumber the error number to log with
     */
    private void logConflict(String msg, int errorNumber) {
    	
        // Every conflict is traced when general tracing is on. It reaches the environment log only
        // if logBindingConflicts is set.
        if (trace.general) {
        	trace.info(errorNumber + ": " + msg);
        }
        if (logBindingConflicts ) {
        	CommEnvironment.logInfo(errorNumber, msg);
        }
    }

    public boolean deleteRouteByNetworkNumber(int networkNumber)
    {
        BACnetRouterAddress removedRoute;
        synchronized (this)
        {
            // Only the map removal is locked. The result is then turned into a boolean outside the
            // lock.
            removedRoute = routeEntries.remove(Integer.valueOf(networkNumber));
        }
        if (removedRoute != null)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    public int getSizeOfRoutingTable()
    {
        return routeEntries.size();
    }

    private void printRoutes()
    {
        List <BACnetRouterAddress> list = getAllRoutes();
        Iterator <BACnetRouterAddress> iterator = list.iterator();
        while (iterator.hasNext())
        {
            BACnetRouterAddress route = iterator.next();
            // MAC bytes are decoded as text with the platform default charset. A route without a
            // MAC prints only its network number.
            if (route.getMacAddress() != null)

                System.out.printf("Network Number = %d, Address = %s;%n", route.getNetworkNumber(), new String(route
                        .getMacAddress()));
            else
                System.out.printf("Network Number = %d.%n", route.getNetworkNumber());

        }
    }
}
