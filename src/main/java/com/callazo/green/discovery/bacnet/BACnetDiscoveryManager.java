/*
 * Keeps one shared registry of DeviceFinder objects, held in a concurrent map keyed by
 * DiscoveryKey and created on first request for a key. CMNET keys get a DeviceFinderCmnet, and
 * every other key gets a DeviceFinderImpl bound to a connection opened for that network's database
 * node. Global listeners are pushed to finders that already exist and, for non-CMNET keys, to
 * finders created later. A separate path builds a database device record for a device reached
 * through an Rnet host or an IP service port and returns its dbid. After shutdown() sets a
 * volatile flag, no new finders are handed out; the existing ones are asked to stop, waited on for
 * at most one minute in total, and then dropped from the map.
 */
package com.callazo.green.discovery.bacnet;

import com.callazo.green.comm.bacnet.protocol.ALCServicePortRoutingInfo;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.RnetHost;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTimer;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ListenerList;
import com.callazo.green.core.bacnet.discovery.CoreDiscoveryKey;
import com.callazo.green.core.bacnet.discovery.DiscoveryUtility;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionException;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.ConnectionType;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNetworkUtility;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.utility.DeviceDefinition;
import com.callazo.green.core.utility.PrefixedTraceFacade;
import com.callazo.green.discovery.bacnet.progress.DiscoveryObserver;
import com.callazo.green.discovery.bacnet.progress.Phase;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class BACnetDiscoveryManager implements DiscoveryManager {

    private final static CJTrace trace = new CJTrace(BACnetDiscoveryManager.class);

    /**
     * Fixed key passed to NetworkBuilder when building a device found through an Rnet host.
     */
    public final static DiscoveryKey RNET = new CoreDiscoveryKey(0, MediaType.UNKNOWN, -1000000099, false);

    /**
     * Fixed key passed to NetworkBuilder when building a device found through the IP service port.
     */
    public final static DiscoveryKey SERVICE_PORT = new CoreDiscoveryKey(0, MediaType.UNKNOWN, -1000000099, false);

    /**
     * Eagerly created singleton, returned by instance().
     */
    private final static BACnetDiscoveryManager manager = new BACnetDiscoveryManager();

    /**
     * Concurrent so that loops over values() can run while other threads add or remove finders,
     * without ConcurrentModificationException. Lookups depend on DiscoveryKey equality.
     */
    private final ConcurrentHashMap<DiscoveryKey, DeviceFinder> activeFinders = new ConcurrentHashMap<>();

    /**
     * Observer that ignores all events. It is registered only on the global finder.
     */
    private final DiscoveryObserver mainObserver = new SingularityObserver();

    /**
     * Volatile so that a shutdown started on one thread is seen by threads calling
     * getDeviceFinder.
     */
    private volatile boolean isShutdownStarted = false;

    /**
     * Key for the global finder, with network number -1. It is never looked up by network number.
     */
    private final DiscoveryKey globalNetKey = new CoreDiscoveryKey(-1, MediaType.UNKNOWN, -1000000000, true);

    /**
     * Observers added to each new non-CMNET finder at creation and to each finder that exists when
     * the observer is registered.
     */
    private ListenerList<DiscoveryObserver> globalListeners = new ListenerList<>();

    public final static BACnetDiscoveryManager instance() {
        return manager;
    }

    /**
     * Compares by identity to leave out the caller's own finder. Returns a new list, which is
     * empty when no other finder matches.
     */
    public List<DeviceFinder> getAllOnSameNetwork(DeviceFinder myFinder) {
        List<DeviceFinder> finders = new ArrayList<>();
        for (DeviceFinder discovery : activeFinders.values()) {
            if (discovery.isOnSameNetwork(myFinder) && (discovery != myFinder))
                finders.add(discovery);
        }
        return finders;
    }

    /**
     * A null observer is ignored. addIfNew stops duplicates in the list, but the observer is still
     * offered to every current finder. Finders created later pick it up in getDeviceFinder.
     */
    public void registerGlobalListener(DiscoveryObserver observer) {
        if (observer == null) return;

        globalListeners.addIfNew(observer);
        for (DeviceFinder finder : activeFinders.values()) {
            finder.registerObserver(observer);
        }
    }

    /**
     * Detaches the observer from the live finders first and then drops it from the list. This
     * order keeps it out of both places once the call ends.
     */
    public void unregisterGlobalListener(DiscoveryObserver observer) {
        if (observer == null) return;

        for (DeviceFinder finder : activeFinders.values()) {
            finder.unregisterObserver(observer);
        }

        globalListeners.remove(observer);
    }

    /**
     * Returns the <code>DeviceFinder</code> for the BACnet network with the given number, creating it if needed.
     *
     * @return an instance of <code>DeviceFinder</code>
     * @throws DiscoveryException if shutdown is in progress, the database can't be opened or the network is not found
     */
    @Deprecated
    public DeviceFinder getDeviceFinder(int net) throws DiscoveryException {
        if (isShutdownStarted) {
            throw new DiscoveryException("Can't create DeviceFinder for network " + net + ". Reason: The system shutdown is in progress.");
        }
        CoreDataSession session = null;
        try {
            session = CoreDataSession.open();
            // If the number matches a network node, the work is handed to the key-based overload.
            // The session is closed in finally after that call returns.
            CoreNetwork netNode = CoreNetworkUtility.getNetworkNodeFromNumber(session, (short) 202, net);
            if (netNode != null)
                return getDeviceFinder(new CoreDiscoveryKey(netNode));
        } catch (CoreDatabaseException e) {
            throw new DiscoveryException("Failed to open database");
        } finally {
            if (session != null) {
                session.close();
            }
        }

        // Reached only when no network node matches the number.
        throw new DiscoveryException("Network is null. No Connection when there is no network");
    }

    /**
     * Returns the <code>DeviceFinder</code> for the given key if that has been created. If not, it is created and returned.
     *
     * @return an instance of <code>DeviceFinder</code>
     * @throws DiscoveryException if the key is null, shutdown is in progress or no connection can be found
     */

    @Override
    public DeviceFinder getDeviceFinder(DiscoveryKey myNetKey) throws DiscoveryException {
        if (myNetKey == null)
            throw new DiscoveryException("Network is null. No Connection when there is no network");

        boolean isCMnet = false;
        // CMNET keys take a separate finder type that is built without looking up a connection.
        if (myNetKey.getMediaType() == MediaType.CMNET) isCMnet = true;

        int net = myNetKey.getNetworkNumber();

        if (isShutdownStarted) {
            throw new DiscoveryException("Can't create DeviceFinder for network " + net + ". Reason: The system shutdown is in progress.");
        }

        // A finder is created only when none is mapped for this key. Otherwise the mapped one is
        // returned unchanged.
        DeviceFinder finder = activeFinders.get(myNetKey);
        if (finder == null) {
            if(isCMnet){
                finder = new DeviceFinderCmnet(myNetKey);
            }
            else{
                // Can throw DiscoveryException if the database or connection lookup fails, in
                // which case nothing is added to the map.
                Connection connection = findConnection(myNetKey);
                finder = new DeviceFinderImpl(myNetKey, connection);
                // Global listeners are attached only in this non-CMNET branch.
                for (DiscoveryObserver gListener : globalListeners) {
                    if (gListener != null) {
                        finder.registerObserver(gListener);
                    }
                }
            }
            // putIfAbsent keeps any mapping that already exists. The method still returns the
            // finder created locally here.
            activeFinders.putIfAbsent(myNetKey, finder);
        }

        return finder;
    }

    /**
     * Loads the node for the key's network dbid in a session that try-with-resources closes, then
     * asks ConnectionManager to connect to it. Any CJException is rethrown as DiscoveryException.
     */
    private Connection findConnection(DiscoveryKey key) throws DiscoveryException {
        try (CoreDataSession cds = CoreDataSession.open()) {
            CoreNode network = cds.getNode(key.getNetworkDbid());
            return ConnectionManager.connectTo(network).getConnection();
        }
        catch(CJException ex){
            throw new DiscoveryException("Find connection");
        }
    }

    /**
     * Returns the global <code>DeviceFinder</code> if that has been created. If not, it is created and returned.
     *
     * @return an instance of <code>DeviceFinder</code>
     * @throws ConnectionException if can't find a connection to a BACnet network
     */
    @Deprecated
    public DeviceFinder getGlobalDeviceFinder() throws ConnectionException {
        // Created lazily with whatever connected connection DiscoveryUtility finds, and given only
        // the no-op main observer.
        DeviceFinder globalFinder = activeFinders.get(globalNetKey);
        if (globalFinder == null) {
            Connection connection = DiscoveryUtility.findConnectedConnection();
            globalFinder = new DeviceFinderImpl(globalNetKey, connection);
            globalFinder.registerObserver(mainObserver);
            activeFinders.putIfAbsent(globalNetKey, globalFinder);
        }
        return globalFinder;
    }

    /**
     * Shutdown the global <code>DeviceFinder</code> if it exists
     */
    @Deprecated
    public void removeGlobalDeviceFinder() {
        // Removed from the map before shutdown, so the next getGlobalDeviceFinder call builds a
        // fresh finder.
        DeviceFinder globalFinder = activeFinders.remove(globalNetKey);
        if (globalFinder != null) {
            globalFinder.shutdown();
        }
    }

    /**
     * Stops at the first busy finder. Returns false when the map is empty.
     */
    public boolean isAnyDeviceFinderBusy() {
        for (DeviceFinder finder : activeFinders.values()) {
            if (finder.isBusy())
                return true;
        }

        return false;
    }

    /**
     * Returns the dbid of the device built for this host, or null when NetworkBuilder builds
     * nothing. Unconfigured hosts are rejected before any session is opened.
     */
    public Long findDeviceOnRnetHost(RnetHost host,String connectionPath) throws CJException {
        if (host.isUnconfigured()) {
            throw new CJException("The module you are connected to is unconfigured");
        }
        CoreDataSession coreSession = null;
        try {
            coreSession = CoreDataSession.open(5);
            // Auditing is switched off for this session only, and the session is closed in
            // finally.
            coreSession.setAuditEnabled(false);
            PrefixedTraceFacade tracer = new PrefixedTraceFacade("RnetHost Id Check", trace);

            NetworkBuilder builder = new NetworkBuilder(coreSession, connectionPath, false, RNET, tracer, null);
            ALCDevice dev = new ALCDevice(host.getAddress(), host.getDeviceId(), ConnectionType.BACNET_RNET);
            // A MAC of 4 or more bytes is treated as a router. A shorter one, for example 1 byte,
            // is used as the device's rotary address.
            if (host.getMac().length >= 4) {
                dev.isRouter = true;
            } else
                dev.rotaryAddress = dev.getMacAddressToString();

            CoreHWDevice device = builder.buildDevice(dev);
            if(device==null)
            {
                return null;
            }
            return  device.getDbidObject();
        } finally
        {
            if (coreSession != null)
                coreSession.close();
        }
    }

    /**
     * Same result as the Rnet lookup. Router status is taken from the device definition when a
     * live service-port connection can be read, and from MAC length otherwise.
     */
    public Long findDeviceOnServicePort(ALCServicePortRoutingInfo routingInfo,String connectionPath) throws CJException {

        CoreDataSession coreSession = null;
        try {
            coreSession = CoreDataSession.open(5);
            coreSession.setAuditEnabled(false);
            PrefixedTraceFacade tracer = new PrefixedTraceFacade("ServicePort Id Check", trace);

            BACnetAddress homeAddress = routingInfo.getHomeAddress();
            // A device instance of -1 marks an unconfigured device, and this is reported as a
            // ConnectionException.
            if (routingInfo.getDeviceInstance() == -1) {
                throw new ConnectionException("The device you are connected to via the service port is unconfigured.");
            }
            ALCDevice dev = new ALCDevice(homeAddress, routingInfo.getDeviceInstance(), ConnectionType.BACNET_IP_SERVICE_PORT);

            DiscoveryKey servicePortDiscoveryKey;
            servicePortDiscoveryKey = SERVICE_PORT;
            NetworkBuilder builder = new NetworkBuilder(coreSession, connectionPath, false, servicePortDiscoveryKey, tracer, null);


            // Uses any service-port connection that is currently connected. If there is none, the
            // reads are skipped and the device is built with ALCDevice's own defaults.
            java.util.Optional<Connection> connectionOptional = ConnectionManager.getConnections().stream().filter(connection -> connection.getType() == ConnectionType.BACNET_IP_SERVICE_PORT && connection.getState() == Connection.CONNECTED).findAny();
            if (connectionOptional.isPresent()) {
                Connection connection = connectionOptional.get();
                try {

                    // read the model name (70) and vendor identifier (120) properties of the device
                    String modelName = com.callazo.green.core.comm.RPUtility.readPropertyAsString(connection, "8:" + dev.getDeviceInstance(), "8:" + -1, BACnet.PROPID_MODEL_NAME, -1);
                    String vendorID = com.callazo.green.core.comm.RPUtility.readPropertyAsString(connection, "8:" + dev.getDeviceInstance(), "8:" + -1, BACnet.PROPID_VENDOR_IDENTIFIER, -1);

                    // The vendor identifier comes back as a string and is parsed as an int. A
                    // failed parse or lookup falls through to the catch block.
                    DeviceDefinition deviceDefinition = DeviceDefinition.getDefinitionForModelName(modelName, DeviceDefinition.getVendorFromId(Integer.parseInt(vendorID)));
                    if (!deviceDefinition.isBacnetRouter()) {
                        dev.isRouter = false;
                    } else {
                        dev.isRouter = true;
                    }
                    // A short MAC still sets the rotary address, even when the definition marks
                    // the device as a router.
                    if (homeAddress.getMacAddress().length < 4) {
                        dev.rotaryAddress = dev.getMacAddressToString();
                    }
                } catch (Exception e) {
                    if(trace.on)
                        trace.error("failed to read device",e);
                    // On any failure, including a failed read, a failed parse or a failed
                    // definition lookup, the same MAC-length rule as the Rnet path applies.
                    if (homeAddress.getMacAddress().length >= 4) {
                        dev.isRouter = true;
                    } else
                        dev.rotaryAddress = dev.getMacAddressToString();
                }

            }
            CoreHWDevice device = builder.buildDevice(dev);
            if(device==null)
            {
                return null;
            }
            return  device.getDbidObject();
        } finally {
            if (coreSession != null) {
                coreSession.close();
            }
        }
    }

    public List<Discovery> getAllDeviceFinders() {
        // Snapshot copy, so later changes to the map are not reflected in the returned list.
        return new ArrayList<>(activeFinders.values());
    }

    @Override
    public void cleanUpActiveFindersMap() {
        // Removing entries while iterating is permitted on ConcurrentHashMap. Each idle finder is
        // removed under its own netKey.
        for (DeviceFinder finder : activeFinders.values()) {
            DiscoveryKey net = finder.netKey;
            if (finder.isIdle()) {
                activeFinders.remove(net);
            }
        }
    }

    public void removeDeviceFinder(DiscoveryKey network) {
        try {
            // getDeviceFinder creates a finder when none exists, so an unknown key yields a new
            // finder that is then shut down. It throws once shutdown has started, and that
            // exception is ignored.
            DeviceFinder finder = getDeviceFinder(network);
            if (finder != null) {
                finder.shutdown();
                // After the stop request, the sweep drops this finder only if it already reports
                // idle.
                this.cleanUpActiveFindersMap();
            }
        } catch (DiscoveryException e) {
            /*nothing to do */
        }
    }

    /**
     * For testing ONLY
     */
    boolean zTestIsDeviceFinderInTheMap(int net) {
        // Matches on network number alone, whatever the media type.
        for (DiscoveryKey networkKey : activeFinders.keySet()) {
            if (networkKey.getNetworkNumber() == net) {
                return true;
            }
        }
        return false;
    }

    public void start() {
        CleanupDeviceFindersMap.start();
    }

    public void shutdown() {
        // A repeated call returns at once, so the finders are stopped only by the first call.
        if (isShutdownStarted) {
            return;
        }
        isShutdownStarted = true;
        shutdownDeviceFinders();
    }

    private void shutdownDeviceFinders() {
        // All finders are told to stop first so they wind down together, and the second loop only
        // waits.
        for (DeviceFinder finder : activeFinders.values()) {
            finder.shutdown();
        }
        // One timer is shared by all finders, so the whole wait is capped at 60 seconds rather
        // than 60 seconds per finder. Once it expires, later finders are not waited on.
        CJTimer timer = new CJTimer(60, TimeUnit.SECONDS);
        for (DeviceFinder finder : activeFinders.values()) {
            if (! finder.isShutdownComplete()) {
                // Polls isShutdownComplete repeatedly with no pause until the finder finishes or
                // the timer expires.
                while (!timer.expired()) {
                    if (finder.isShutdownComplete()) {
                        finder = null;
                        break;
                    }
                }
            }
            finder = null;
        }
        // Cleared whether or not every finder reported completion.
        activeFinders.clear();
    }

    boolean isShutdownInProgress() {
        return isShutdownStarted;
    }

    /**
     * Observer that accepts phase and data events and does nothing with them.
     */
    private static class SingularityObserver implements DiscoveryObserver {

        @Override
        public void phased(Phase from, Phase to, Discovery finder) {
            //NOP
        }

        @Override
        public void changed(DeviceData bean) {
            //NOP
        }
    }
}
