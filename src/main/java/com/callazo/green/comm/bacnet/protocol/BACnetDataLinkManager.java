/*
 * Keeps a registry of BACnet data links keyed by network number, remembers one routable link as
 * the home link handed to the network layer, and answers lookups for where a network can be
 * reached. registerDataLink wraps each link in a DataLinkInfo. start then initialises and starts
 * every registered link and wires the home link into the protocol's network layer. Route lookups
 * check directly attached links first and then each routable link's routing table.
 * addRouteForDatalink keeps a remote network in one link's table only and records a conflict when
 * a route is replaced. Compound reads and writes lock on the shared map itself, and most lookups
 * hide links that are not routable unless asked to include them.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.bacnet.BACnetDataLink;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.utility.UniversalTimer;
import com.callazo.green.commbase.api.CommEnvironment;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJTrace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class BACnetDataLinkManager
{
    private static final CJTrace trace = new CJTrace(BACnetDataLinkManager.class);

    /**
     * Set true by setHomeDataLink and cleared when the home link is removed through stop(int) or
     * unregisterDataLink.
     */
    private boolean homedatalinkConfigured = false;
    private BACnetStackType stackType = BACnetStackType.DEVICE_BACNETSTACK;
    private BACnetDataLink homeDataLink = null; // the routable datalink use by nw layer
    /**
     * Updated only by setHomeDataLink; unregisterDataLink compares against it to decide whether
     * the removed link was home.
     */
    private int homeNetworkNumber = 0;
    /**
     * Keyed by network number. The public constructor uses a ConcurrentHashMap, the package
     * constructor uses the caller's map as given, and multi-step operations synchronize on this
     * object.
     */
    private final Map<Integer,DataLinkInfo> myDataLinkInfoList;
    private BACnetProtocol myProtocol;

    /**
     * Only stored and reported here: true after the public constructor, false after the package
     * constructor or clearPreregisterDatalink.
     */
    private boolean preRegisterDatalink = true;

    /**
     * Built from getDataLinkInfoList(), so it lists routable links only, in the map's iteration
     * order.
     */
    public List<Integer> getNetworkNumbers()
    {
        List<Integer> networkNumbers = new ArrayList<>();

        for(DataLinkInfo dataLinkInfo: getDataLinkInfoList())
        {
            networkNumbers.add(dataLinkInfo.getNetworkNumber());
        }

        return networkNumbers;
    }

    public BACnetDataLinkManager()
    {
        myDataLinkInfoList = new ConcurrentHashMap<>();

        if (trace.verbose)
            trace.info("BACnetDataLinkManager created");
    }

    /**
     * Uses the passed map reference directly, so entries the caller adds or removes are seen by
     * this manager and the reverse.
     */
    BACnetDataLinkManager(Map<Integer,DataLinkInfo> dataLinkInfoMap)
    {
        myDataLinkInfoList = dataLinkInfoMap;
        preRegisterDatalink = false;
    }

    public void clearPreregisterDatalink(){preRegisterDatalink = false;}
    public boolean shouldPreregisterDatalink() { return preRegisterDatalink;}

    public int getNumberOfDatalinks()
    {
        return myDataLinkInfoList.size();
    }

    public int getHomeNetworkNumber()
    {
        return homeNetworkNumber;
    }

    /**
     * With includeUnroutable the live values view of the map is returned, so it reflects later
     * registrations, and the lock covers only creating it. Without the flag, a new list of the
     * routable entries taken at call time is returned.
     */
    public Collection<DataLinkInfo> getDataLinkInfoList(boolean includeUnroutable) {
        synchronized(myDataLinkInfoList) {
            if (includeUnroutable)
                return myDataLinkInfoList.values();
            else
                return myDataLinkInfoList.values().stream().filter(dli -> dli.getDataLink().isRoutable()).collect(Collectors.toList());
        }
    }

    public Collection<DataLinkInfo> getDataLinkInfoList() {return getDataLinkInfoList(false);}

    public BACnetStackType getStackType()
    {
        return stackType;
    }

    public void setStackType(BACnetStackType stackType)
    {
        this.stackType = stackType;
    }

    /**
     * Drops the protocol after closing, so setHomeDataLink no longer notifies a network layer
     * until start is called again.
     */
    public void stop()
    {
        closeAllDataLinks();
        myProtocol = null;
    }
    /**
     * Looks up routable links only, so an unroutable link is not found here; the entry is removed
     * and the home fields cleared before the link is closed.
     */
    public void stop(int networkNumber)
    {
        DataLinkInfo dlinfo = getDataLinkInfo(networkNumber);
        if (dlinfo != null)
        {
            synchronized(myDataLinkInfoList)
            {
                myDataLinkInfoList.remove(dlinfo.networkNumber);
                if (dlinfo.myBACnetDataLink == homeDataLink)
                {
                    homedatalinkConfigured = false;
                    homeDataLink = null;
                }
                dlinfo.myBACnetDataLink.close();
            }
        }
    }

    /**
     * Looks up the entry including unroutable links. Routes learned under the old number are
     * deleted, the old key is removed, and the link is given the new number. The link is then
     * registered again under the new key, which makes it home again if it is routable.
     */
    public void changeBACnetDataLinkNetworkNumber(int oldNetworkNumber, int newNetworkNumber)
    {
        if (oldNetworkNumber != newNetworkNumber)
        {
            DataLinkInfo dlinfo = getDataLinkInfo(oldNetworkNumber, true);
            if (dlinfo != null)
            {
                synchronized(myDataLinkInfoList)
                {
                    dlinfo.myBACnetDataLink.getRoutingTable().deleteAllRoutes();
                    unregisterDataLink(oldNetworkNumber);
                    dlinfo.networkNumber = newNetworkNumber;
                    dlinfo.myBACnetDataLink.setNetwork(newNetworkNumber);
                    registerDataLink(newNetworkNumber, dlinfo.myBACnetDataLink);
                }
            }
        }
    }

    /**
     * Returns false and keeps the existing entry when the number is already taken, and also
     * returns false, with an error trace, for a null link. Each successful routable registration
     * calls setHomeDataLink, so the last routable link registered becomes home: registering
     * routable links for 1 and then 2 leaves 2 as home.
     */
    public boolean registerDataLink(int networknumber, BACnetDataLink datalink)
    {
        if (trace.verbose)
            trace.info("BACnetDataLinkManager registerDatalink: " + networknumber);

        if (datalink != null)
        {
            synchronized (myDataLinkInfoList)
            {
                // The info's own network number comes from the link's address while the map key is
                // the argument, so the two agree only when the caller passes that address's
                // network.
                DataLinkInfo datalinkinfo = new DataLinkInfo((BACnetAddress) datalink.getAddress(), datalink);

                if (myDataLinkInfoList.containsKey(networknumber))
                {
                    if (trace.detail)
                        trace.info("Datalink already registered at network: " + networknumber + " not replacing.");
                    return false;
                }
                else
                {
                    myDataLinkInfoList.put(networknumber, datalinkinfo);
                    if(datalinkinfo.getDataLink().isRoutable())
                        setHomeDataLink(networknumber);
                    if (trace.verbose)
                        trace.info("Registered data link with network number " + networknumber);
                    return true;
                }
            }
        }

        String errMessage = "registerDataLink: the data link is null.";
        if (trace.general)
            trace.error(errMessage);
        return false;
    }

    /**
     * Removes the entry but does not close the link, unlike stop(int); the home fields are cleared
     * when the number matches the stored home number.
     */
    public boolean unregisterDataLink(int networknumber)
    {
        if (trace.verbose)
            trace.info("BACnetDataLinkManager unregisterDatalink: " + networknumber);

        synchronized (myDataLinkInfoList)
        {
            if (myDataLinkInfoList.containsKey(networknumber))
            {
                DataLinkInfo datalinkinfo = getDataLinkInfo(networknumber,true);
                // The two-argument remove deletes the key only while it still maps to that same
                // info, which, under the lock, is the entry just read.
                myDataLinkInfoList.remove(networknumber, datalinkinfo);

                if (networknumber == getHomeNetworkNumber())
                {
                    homedatalinkConfigured = false;
                    homeDataLink = null;
                }

                if (trace.verbose)
                    trace.info("Unregistered data link with network number " + networknumber);

                return true;
            }
            else
                return false;
        }
    }

    public BACnetDataLink getHomeDataLink()
    {
        return homeDataLink;
    }
    public boolean getHomeDataLinkConfigured() {
        return homedatalinkConfigured;
    }

    /**
     * The number must belong to a registered routable link; otherwise info is null and the next
     * line throws NullPointerException. After start, the protocol is told to rewire its network
     * layer to the new home link.
     */
    public void setHomeDataLink(int networkNumber)
    {
        DataLinkInfo info = getDataLinkInfo(networkNumber);
        BACnetDataLink dl = info.myBACnetDataLink;
        homeDataLink = dl;
        homeNetworkNumber = networkNumber;
        homedatalinkConfigured = true;

        if (trace.on)
            trace.info("Home network set to: " + homeNetworkNumber);
        if (myProtocol != null)
            myProtocol.reConfigDataLinkToNetLayer(networkNumber, dl);
    }

    /**
     * Covers routable links only; socket details are added for DataLinkIP2 links, along with each
     * link's receive-thread state.
     */
    public String getDiagInformation()
    {
        StringBuilder info = new StringBuilder();

        for (DataLinkInfo x : getDataLinkInfoList())
        {
            info.append("Data Link Info: \n");
            info.append(" NetworkNumber: ");
            info.append(x.getNetworkNumber());
            info.append("\n");

            if (x.myBACnetDataLink instanceof DataLinkIP2) {
                info.append(((DataLinkIP2)x.myBACnetDataLink).detailsAboutSocket());
                info.append("\n");
            }
            info.append(" Receive thread is ");
            info.append(x.myBACnetDataLink.isAlive() ? "alive" : "dead");
            info.append("\n");
        }
        return info.toString();
    }

    /**
     * Removes entries while iterating over the values view, which ConcurrentHashMap permits
     * because its iterators are weakly consistent.
     */
    public void closeAllDataLinks()
    {
        synchronized (myDataLinkInfoList)
        {
            myDataLinkInfoList.values().forEach(dl-> {
                    dl.myBACnetDataLink.close();
                    myDataLinkInfoList.remove(dl.networkNumber);
                }
            );
        }
    }

    /**
     * The protocol is stored first so that home changes made while links start can reach it.
     * Unroutable links are started too, and initAndStart catches CommException, so one failing
     * link does not stop the others. The whole pass holds the map lock.
     */
    public void start(String name, BACnetProtocol protocol)
    {
        synchronized(myDataLinkInfoList)
        {
            myProtocol = protocol;
            for (DataLinkInfo dlinfo : getDataLinkInfoList(true))
            {
                // The home link is rewired to the network layer only after it has been initialised
                // and started.
                dlinfo.initAndStart(name, protocol);
                if (dlinfo.myBACnetDataLink == homeDataLink)
                    protocol.reConfigDataLinkToNetLayer(dlinfo.networkNumber, dlinfo.myBACnetDataLink);
            }
        }
    }

    /**
     * Returns true only for a registered link that is routable; an unknown number gives false.
     */
    public boolean isRouterNetwork(int networknumber)
    {
        synchronized (myDataLinkInfoList)
        {
            DataLinkInfo dataLinkInfo = myDataLinkInfoList.get(networknumber);
            if(dataLinkInfo != null)
                return dataLinkInfo.getDataLink().isRoutable();
            else
                return false;
        }
    }

    // Search for path to network: a directly attached datalink first, then the routing tables.
    public BACnetDataLink findDataLinkForNetwork(int networknumber, boolean includeUnroutable)
    {
        BACnetDataLink dataLink;

        // Network 0 yields the home link. includeUnroutable affects only this direct lookup; the
        // routing-table search below always skips unroutable links.
        dataLink = getDataLinkByNetworkNumber(networknumber, includeUnroutable);
        if (dataLink != null)
            return dataLink;

        // The first routable link, in map iteration order, whose table holds a route to the
        // network is returned.
        for(DataLinkInfo bdl : getDataLinkInfoList())
        {
            if (bdl.myBACnetDataLink.getRoutingTable().getRoute(networknumber) != null)
                return bdl.myBACnetDataLink;
        }
        return null;
    }

    public BACnetDataLink findDataLinkForNetwork(int networknumber) {return findDataLinkForNetwork(networknumber, false);}

    /**
     * Performs the same search as findRouterAddressForNetwork but returns the router address
     * instead of the link that reaches it.
     */
    public BACnetRouterAddress findRouteForNetwork(int networknumber)
    {
        BACnetRouterAddress routerAddress;

        for(DataLinkInfo bdl : getDataLinkInfoList())
        {
            if ((routerAddress = bdl.myBACnetDataLink.getRoutingTable().getRoute(networknumber)) != null)
            {
                return routerAddress;
            }
        }
        return null;
    }

    /**
     * Compares the address with the own address of each routable link; entries with no address are
     * skipped.
     */
    public boolean isRouterAddress(BACnetAddress address)
    {
        for(DataLinkInfo bdl : getDataLinkInfoList())
        {
            if (bdl.myAddress == null)
                continue;
            else
            {
                if (bdl.myAddress.equals(address))
                    return true;
            }
        }
        return false;
    }

    /**
     * A null link gives an empty immutable list instead of a table lookup.
     */
    public List<BACnetRouterAddress> findMatchingRoutesForAddress(BACnetDataLink dataLink, BACnetAddress sourceAddress)
    {
        if (dataLink != null)
            return dataLink.getRoutingTable().getRoutesByBACnetAddress(sourceAddress);

        return Collections.emptyList();
    }

    /**
     * Deletes the route from every routable link that holds one. The return value reflects only
     * the last link that had a route: if deleting on one link returns true and on a later link
     * false, the result is false.
     */
    public boolean removeRoutesForNetworkNumber(int networkNumber)
    {
        boolean routeDeleted = false;

        for(DataLinkInfo dataLinkInfo : getDataLinkInfoList())
        {
            BACnetRoutingTable routingTable = dataLinkInfo.myBACnetDataLink.getRoutingTable();
            if (routingTable != null)
            {
                BACnetRouterAddress route = routingTable.getRoute(networkNumber);
                if (route != null)
                {
                    routeDeleted = routingTable.deleteRouteByNetworkNumber(networkNumber);
                    if (routeDeleted)
                    {
                        // A conflict recorded for this network refers to a route that no longer
                        // exists, so the record and its timestamp are reset.
                        if (dataLinkInfo.conflictAddress != null &&
                            dataLinkInfo.conflictAddress.getNetwork() == networkNumber)
                        {
                            dataLinkInfo.conflictAddress = null;
                            dataLinkInfo.conflictTimeInSecond = 0;
                        }
                    }
                }
            }
        }
        return routeDeleted;
    }

    public BACnetRouterAddress findRouterAddressForNetwork(int networknumber)
    {
        for(DataLinkInfo bdl : getDataLinkInfoList())
        {
            BACnetRouterAddress rAddress;
            if ((rAddress = bdl.myBACnetDataLink.getRoutingTable().getRoute(networknumber)) != null)
            {
                return rAddress;
            }
        }
        return null;
    }

    /**
     * The result is AVAILABLE for a directly attached link, including network 0 whenever a home
     * link is set. Otherwise it is the stored status of a learned route, and UNDEFINED when
     * neither exists.
     */
    public NetworkReachability getReachabilityForNetwork(int networknumber, boolean includeUnroutable)
    {
        NetworkReachability reachability = NetworkReachability.UNDEFINED;
        BACnetDataLink      dataLink = getDataLinkByNetworkNumber(networknumber, includeUnroutable);

        if (dataLink != null)
            reachability = NetworkReachability.AVAILABLE;
        else
        {
            BACnetRouterAddress routerAddress = findRouterAddressForNetwork(networknumber);
            if (routerAddress != null)
                reachability = routerAddress.getStatus();
        }

        return reachability;
    }

    public NetworkReachability getReachabilityForNetwork(int networknumber) {return getReachabilityForNetwork(networknumber, false);}

    public BACnetDataLink getDataLinkByNetworkNumber(int networknumber, boolean includeUnroutable)
    {
        DataLinkInfo dlinfo;

        // Network 0 stands for the local network and returns the home link, which may be null,
        // without applying the routable filter.
        if (networknumber == 0)
            return homeDataLink;

        dlinfo = getDataLinkInfo(networknumber, includeUnroutable);

        if (dlinfo != null)
            return dlinfo.myBACnetDataLink;
        else
            return null;
    }
    public BACnetDataLink getDataLinkByNetworkNumber(int networknumber) {return getDataLinkByNetworkNumber(networknumber, false);}

    /**
     * Only routable links count, because the one-argument getDataLinkInfo is used.
     */
    public boolean isNetworkInDatalinkList(int networknumber)
    {
        DataLinkInfo dlinfo = getDataLinkInfo(networknumber);
        return (dlinfo != null);
    }

    /**
     * Entries whose link is not routable are hidden unless includeUnroutable is true; both cases
     * return null for an unknown number.
     */
    public DataLinkInfo getDataLinkInfo(int networknumber, boolean includeUnroutable)
    {
        synchronized (myDataLinkInfoList)
        {
            DataLinkInfo dataLinkInfo = myDataLinkInfoList.get(networknumber);
            if(dataLinkInfo != null)
            {
                if(includeUnroutable)
                    return dataLinkInfo;
                else
                {
                    if(dataLinkInfo.getDataLink().isRoutable())
                        return dataLinkInfo;
                }
            }

            return null;
        }
    }
    public DataLinkInfo getDataLinkInfo(int networknumber) { return getDataLinkInfo(networknumber,false);}

    /**
     * Returns null both for an unknown or unroutable network and for an entry whose address is
     * unset.
     */
    public BACnetAddress getMyAddressByNetworkNumber(int networknumber)
    {
        DataLinkInfo dlinfo = getDataLinkInfo(networknumber);
        if (dlinfo == null)
            return null;

        return dlinfo.myAddress;
    }

    /**
     * Returns a new list of the routable links, taken at call time.
     */
    public List<BACnetDataLink> getDataLinks()
    {
        return getDataLinkInfoList().stream().map(item -> item.myBACnetDataLink).collect(Collectors.toList());
    }

    /**
     * Returns the first routable link whose datalink type equals the one mapped from BACNET_IPV6,
     * or null when there is none.
     */
    public BACnetDataLink getIpv6DataLink()
    {
        for (BACnetDataLink dl : getDataLinks())
        {
            if(dl.getDatalinkType() == ALCRouterInfo.getDatalinkTypeFromMediaType(MediaType.BACNET_IPV6))
                return dl;
        }
        return null;
    }

    /**
     * Acts only when the network layer is a BACnetRouterNetLayer and an initiator is registered
     * for the message type. The routable info for the network, possibly null, is passed on. Any
     * exception, including the one raised when no protocol is set before start or after stop, is
     * logged and swallowed.
     */
    public void sendNetworkMessageForNetworkChange(int networkNumber, int initiateMessageType)
    {
        try
        {
            BACnetNetLayer netLayer = myProtocol.getNetLayer();
            if (netLayer instanceof BACnetRouterNetLayer)
            {
                INetworkServiceInitiator networkServiceInitiator =
                        ((BACnetRouterNetLayer)netLayer).getNetworkMessageServer().findRegisteredMessageServiceInitiator(initiateMessageType);
                if (networkServiceInitiator != null)
                    networkServiceInitiator.sendForNetworkChange(this.getDataLinkInfo(networkNumber));
            }
        }
        catch (Exception e)
        {
            if (trace.general)
                trace.error("Unable to send network message for network change: " + e);
        }
    }

    /**
     * Returns 0 both when the network has no routable link and when no conflict number was stored.
     */
    public int getLastNNIConflictNetworkNumber(int networknumber)
    {
        DataLinkInfo dlinfo = getDataLinkInfo(networknumber);
        if (dlinfo == null)
            return 0;
        return dlinfo.getLastNNIConflictNetworkNumber();
    }

    public void setLastNNIConflictNetworkNumber(int networknumber, int conflictNetworkNumber)
    {
        DataLinkInfo dlinfo = getDataLinkInfo(networknumber);
        if (dlinfo != null)
            dlinfo.setLastNNIConflictNetworkNumber(conflictNetworkNumber);
    }

    /**
     * A route to a remote network is kept in one link's table only. It is first deleted from every
     * other routable link, then added to the given link. Example: network 7 learned on link 1 and
     * then added for link 2 is removed from link 1, clearing link 1's conflict record for 7, and
     * stored on link 2.
     */
    public void addRouteForDatalink(BACnetDataLink dataLink, BACnetRouterAddress routeAddress)
    {
        int      theRouteNetwork = routeAddress.getNetwork();
        int      dataLinkNetwork = ((BACnetAddress) dataLink.getAddress()).getNetwork();

        if (dataLinkNetwork == 0) // should not happen
            return;

        // DataLinkInfo does not override equals, so the check below skips the entry that is this
        // same object.
        DataLinkInfo theDataLinkInfo = getDataLinkInfo(dataLinkNetwork);

        for (DataLinkInfo dataLinkInfo : getDataLinkInfoList())
        {
            if (dataLinkInfo.equals(theDataLinkInfo))
                continue;

            BACnetRoutingTable routingTable = dataLinkInfo.myBACnetDataLink.getRoutingTable();
            if (routingTable != null)
            {
                boolean routeDeleted = routingTable.deleteRouteByNetworkNumber(theRouteNetwork);
                if (routeDeleted)
                {
                    if (dataLinkInfo.conflictAddress != null &&
                            dataLinkInfo.conflictAddress.getNetwork() == theRouteNetwork)
                    {
                        dataLinkInfo.conflictAddress = null;
                        dataLinkInfo.conflictTimeInSecond = 0;
                    }
                }
            }
        }


        BACnetRoutingTable routingTable = dataLink.getRoutingTable();
        if (routingTable != null)
        {
            // A non-null return is the route that was already stored for that network on this
            // link; it is recorded as the link's conflict.
            BACnetRouterAddress oldRouteAddress = routingTable.addRoute(routeAddress);
            if (oldRouteAddress != null) // route conflict. datalink moved
                setConflictRouteInfo(dataLinkNetwork, oldRouteAddress);
        }
    }

    /**
     * Stores the old route's network and MAC as the conflict address with the current system
     * seconds, replacing any earlier record. Nothing is stored when the network has no routable
     * link.
     */
    private void setConflictRouteInfo(int networkNubmer, BACnetRouterAddress routeAddress)
    {
        DataLinkInfo dlinfo = getDataLinkInfo(networkNubmer);
        if (dlinfo != null)
        {
            dlinfo.conflictAddress = new BACnetAddress(routeAddress.getNetworkNumber(), routeAddress.getMacAddress());
            dlinfo.conflictTimeInSecond = UniversalTimer.getSystemSeconds();
        }
    }

    /**
     * Returns 0 for an unknown or unroutable network, otherwise the size of that link's routing
     * table.
     */
    public int getNumberOfRoutesOnNetwork(int theNetwork)
    {
        DataLinkInfo dlinfo = getDataLinkInfo(theNetwork);
        int count = 0;
        if (dlinfo != null)
            count = dlinfo.myBACnetDataLink.getRoutingTable().getSizeOfRoutingTable();
        return count;
    }

    public BACnetAddress getConflictRouteAddress(int theNetwork)
    {
        DataLinkInfo dlinfo = getDataLinkInfo(theNetwork);
        if (dlinfo != null)
            return dlinfo.conflictAddress;
        else
            return null;
    }

    /**
     * Returns 0 when there is no conflict record. Math.toIntExact throws ArithmeticException if
     * the difference does not fit in an int, for example after UniversalTimer seconds run
     * backwards far enough.
     */
    public int getSecondsSinceConflict(int theNetwork)
    {
        DataLinkInfo dlinfo = getDataLinkInfo(theNetwork);
        if (dlinfo != null && dlinfo.conflictAddress != null)
        {
            long diff = UniversalTimer.getSystemSeconds() - dlinfo.conflictTimeInSecond;
            return Math.toIntExact(diff);
        }
        return 0;
    }

    /**
     * On an empty list anyMatch is false, so no links at all means no links in error.
     */
    public boolean areAnyDataLinksInError()
    {
        return getDataLinkInfoList().stream().anyMatch(DataLinkInfo::isInError);
    }

    /**
     * On an empty list allMatch is true, so with no routable links this reports that all of them
     * are in error.
     */
    public boolean areAllDataLinksInError()
    {
        return getDataLinkInfoList().stream().allMatch(DataLinkInfo::isInError);
    }

    /**
     * Maps each routable link's own network number to its last start error, with an empty Optional
     * when the last start succeeded or none was attempted.
     */
    public Map<Integer,Optional<Exception>> reportDataLinkStatus()
    {
        Map<Integer,Optional<Exception>> datalinkStatuses = new HashMap<>();

        getDataLinkInfoList().stream().forEach(b->collectMessages(datalinkStatuses,b));

        return datalinkStatuses;
    }

    private void collectMessages(Map<Integer, Optional<Exception>> datalinkStatuses, DataLinkInfo dataLinkInfo)
    {
        datalinkStatuses.put(dataLinkInfo.networkNumber, Optional.ofNullable(dataLinkInfo.getLastError()));
    }

    /**
     * Holds the state for one registered link: its network number, its own address, the last
     * route-conflict record, the last NNI conflict number and the last start error. The manager
     * reads and writes these package-private fields directly.
     */
    public static class DataLinkInfo
    {
        int networkNumber;
        /**
         * Zero means none has been stored; it is only set through setLastNNIConflictNetworkNumber.
         */
        int lastNNIConflictNetworkNumber;
        /**
         * Measured in UniversalTimer system seconds; 0 whenever conflictAddress is null.
         */
        long conflictTimeInSecond;
        BACnetAddress myAddress;
        /**
         * The network and MAC of the route that was replaced; null means no conflict is recorded.
         */
        BACnetAddress conflictAddress;

        BACnetDataLink myBACnetDataLink;
        /**
         * Set when initAndStart catches a CommException and cleared by a successful start;
         * isInError and reportDataLinkStatus read it.
         */
        Exception lastError = null;

        DataLinkInfo(int networknumber, BACnetDataLink dataLink)
        {
            networkNumber = networknumber;
            myBACnetDataLink = dataLink;
            lastNNIConflictNetworkNumber = 0;
        }
        /**
         * Takes the network number from the address, so a null address throws before any field is
         * set.
         */
        public DataLinkInfo(BACnetAddress address, BACnetDataLink dataLink)
        {
            this(address.getNetwork(), dataLink);
            myAddress = address;
            conflictAddress = null;
            conflictTimeInSecond = 0;
        }

        public void setAddress(BACnetAddress address){myAddress = address;}
        public BACnetAddress getAddress() {return myAddress;}

        public BACnetDataLink getDataLink() {return myBACnetDataLink;}
        public int getNetworkNumber() {return networkNumber;}
        public int getLastNNIConflictNetworkNumber() {return lastNNIConflictNetworkNumber;}
        public void setLastNNIConflictNetworkNumber(int conflictNetworkNumber) {lastNNIConflictNetworkNumber = conflictNetworkNumber;}

        /**
         * Sets the router flag from the network layer type before init and start. The start name
         * is the prefix joined with the network number, so "BACnet" on network 5 gives "BACnet5".
         * On success the error and conflict state are reset. A CommException is logged and kept,
         * leaving the old conflict state in place, while other exceptions propagate to start.
         */
        public void initAndStart(String name, BACnetProtocol protocol)
        {
            try
            {
                myBACnetDataLink.setIsRouter(protocol.getNetLayer() instanceof BACnetRouterNetLayer);
                myBACnetDataLink.init();
                myBACnetDataLink.start(name + networkNumber, protocol);
                lastError = null;
                conflictAddress = null;
                conflictTimeInSecond = 0;
            }
            catch (CommException e)
            {
                CommEnvironment.logError(4016, "Datalink: " + name + " could not be started. " + e.getMessage());
                lastError = e;
            }
        }

        public boolean isInError()
        {
            return lastError != null;
        }
        public Exception getLastError()
        {
            return lastError;
        }
        /**
         * Reads the link's own status, which is independent of lastError; a link can be in error
         * here and okay there, or the reverse.
         */
        public boolean isOkayState() {return myBACnetDataLink.getDataLinkStatus() == BACnetDataLink.BACnetDataLinkStatus.DATA_LINK_OKAY;}
    }
}
