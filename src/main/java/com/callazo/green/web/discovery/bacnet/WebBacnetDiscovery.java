/*
 * Gives a web session one handle over BACnet discovery at a tree location (root, site, IP network
 * or device). It keeps one Discovery process per network found under that location, sends
 * broadcasts, and runs deep scans, quick scans and uploads on background threads. It also queues
 * download and parameter tasks through Downloader and builds mismatch rows for the UI. The
 * networks list is rebuilt by validateDeviceFinder whenever the set of networks or their numbers
 * change, and several public calls run it first, so the finders, the registered listener and the
 * CombinedProgressManager stay in step. Entry state shown to the user is written through setState,
 * which also pushes an update to the discoveryListener. close must be the last call: it
 * unregisters the listener, closes the data access and progress objects and nulls the session,
 * which isClosed reports.
 */
package com.callazo.green.web.discovery.bacnet;

import com.callazo.green.ccn.util.CcnCoreNodeAdapter;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTimeStamp;
import com.callazo.green.common.CJTimer;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.Feature;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.common.service.NamedDefaultThreadFactory;
import com.callazo.green.core.bacnet.DeviceSettings;
import com.callazo.green.core.bacnet.ServerSettings;
import com.callazo.green.core.bacnet.discovery.CoreDiscoveryKey;
import com.callazo.green.core.data.Change;
import com.callazo.green.core.data.ChangeProperty;
import com.callazo.green.core.data.ChangeWatchContext;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeDeletedException;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.data.walker.NodeActionComplete;
import com.callazo.green.core.data.walker.NodeActionRule;
import com.callazo.green.core.data.walker.NodeWalkerRule;
import com.callazo.green.core.download.api.DownloadAction;
import com.callazo.green.core.download.api.IllegalNetworkTaskException;
import com.callazo.green.core.download.api.NetworkTask;
import com.callazo.green.core.download.api.NetworkTaskNotFoundException;
import com.callazo.green.core.download.api.TaskSet;
import com.callazo.green.core.download.impl.Downloader;
import com.callazo.green.core.download.impl.MarkParNeedsWritingExpandDeviceDownloadAction;
import com.callazo.green.core.download.impl.NetworkStatus;
import com.callazo.green.core.field.ParameterUpload;
import com.callazo.green.core.field.SourceFileUploader;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.core.utility.DeviceDefinition;
import com.callazo.green.core.utility.MediaTypeUtility;
import com.callazo.green.discovery.bacnet.DeviceAddress;
import com.callazo.green.discovery.bacnet.DeviceData;
import com.callazo.green.discovery.bacnet.Discovery;
import com.callazo.green.discovery.bacnet.DiscoveryException;
import com.callazo.green.discovery.bacnet.DiscoveryFactory;
import com.callazo.green.discovery.bacnet.DiscoveryKey;
import com.callazo.green.discovery.bacnet.DiscoveryState;
import com.callazo.green.discovery.bacnet.InvalidDeviceAddressException;
import com.callazo.green.discovery.bacnet.progress.DiscoveryObserver;
import com.callazo.green.discovery.bacnet.progress.MismatchDetails;
import com.callazo.green.discovery.bacnet.progress.MismatchPair;
import com.callazo.green.discovery.bacnet.progress.MismatchType;
import com.callazo.green.discovery.bacnet.progress.Phase;
import com.callazo.green.web.commonheader.Mismatch;
import com.callazo.green.web.commonheader.ParameterMismatchConsumer;
import com.callazo.green.web.commonheader.ThreadedFollowUpAction;
import com.callazo.green.web.data.DataAccessLayer;
import com.callazo.green.web.data.DataEntry;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;
import com.callazo.green.web.util.ProgressManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

/**
 * Encapsulates all of the functionality needed by the user to manipulate BACnet discovery processes and discovered
 * devices entries.
 */
@SuppressWarnings("UnusedDeclaration")
public class WebBacnetDiscovery {
    /**
     * Listener for callers with nothing to refresh; the single-node constructor uses it, so the
     * update calls made by setState and getProgress have no visible effect there.
     */
    public static class NoOpListener extends WebBacnetDiscoveryListener {
        @Override
        public void update(Long dbid) {}
        @Override
        public void updateAll() {}
    }

    private static final CJTrace trace = new CJTrace(WebBacnetDiscovery.class);

    /**
     * Pairs one network node with the Discovery process for it and the network number read when
     * the pair was made. deviceFinder is filled in by updateDeviceFinders and stays null when no
     * process could be obtained, which every loop over networks checks through isMissingFinder.
     */
    private static class DiscoveryNetwork {
        private Discovery deviceFinder;
        private CoreNetwork networkNode;
        private int networkNumber;

        public DiscoveryNetwork(CoreNetwork networkNode, int networkNumber) {
            this.networkNode = networkNode;
            this.networkNumber = networkNumber;
        }

        public boolean isMissingFinder() { return deviceFinder == null; }

        public Discovery getDeviceFinder() {
            return deviceFinder;
        }

        public int getNumber() {
            return networkNumber;
        }

        public CoreNetwork getNode() {
            return networkNode;
        }

        /**
         * A pair needs rebuilding when it has no finder or the node's network number has changed
         * since creation; for example a pair made at number 12 whose node now reports 14 makes
         * isDeviceFindersChanged return true. A missing finder therefore makes every validation
         * retry the lookup.
         */
        public boolean isRefreshNeeded() {
            return isMissingFinder() || getNumber() != networkNode.getNetworkNumber();
        }
    }

    public static boolean USE_MOCK_OBJECTS = false;

    /**
     * A special network number to search globally instead of for a particular network
     */
    private static final int GLOBAL_FINDER_NETWORK_NUMBER = -1;

    private WebBrowserSession wbs;
    /**
     * Package-visible listener registered on every finder in networks; updateDeviceFinders and
     * close unregister it before the finders are dropped.
     */
    WebBacnetDiscoveryListener discoveryListener;
    /**
     * Shared progress object returned by getProgress; its managers and timer are swapped on each
     * rebuild of the finders, while callers keep the same object.
     */
    CombinedProgressManager progress = new CombinedProgressManager();
    private DataAccessLayer dataAccess;
    /**
     * Parent network of the location, set only when the location is a hardware device and fixed at
     * construction; locateDevices and isNetworkMissing use it to leave that network out of
     * broadcasts and counts.
     */
    private CoreNetwork routerParentNetwork;
    /**
     * Current finder pairs, replaced as a whole by updateDeviceFinders; the methods that read it
     * iterate the list without taking the lock that validateDeviceFinder holds.
     */
    private List<DiscoveryNetwork> networks;
    /**
     * Entry whose mismatch details are being built; while set, isBusy(DataEntry) is true only for
     * it and getPhase reports DEEP_SCAN. getMismatchDetails clears it in its finally block.
     */
    DataEntry currentMismatchCheck;
    CoreNode location;

    public WebBacnetDiscovery(CoreNode location) {
        // Reads the browser session from the node's own data session, so the location must belong
        // to a session whose user session is a WebBrowserSession, or the cast fails.
        this((WebBrowserSession) location.getSession().getUserSession() , location, new NoOpListener());
    }

    /**
     * Building the WebBacnetDiscovery for an IP Network defaults to use the operator's locale
     * @param wbs The browser session of the operator.
     * @param location The location from which to search and maintain discovery processing.  This can be from root, site,
     *                 IP network, or device object.  All communication will be built off of this object.
     */
    public WebBacnetDiscovery(WebBrowserSession wbs, CoreNode location, WebBacnetDiscoveryListener listener) {
        // Uses a BacnetDiscoveryDataAccessLayer built on the same session and listener as the data
        // access layer.
        this(wbs, location, new BacnetDiscoveryDataAccessLayer(wbs, listener), listener);
    }
    
    /**
     * Building the WebBacnetDiscovery for an IP Network defaults to use the operator's locale
     * @param wbs The browser session of the operator.
     * @param location The location from which to search and maintain discovery processing.  This can be from root, site,
     *                 IP network, or device object.  All communication will be built off of this object.
     * @param dataAccess The implementation of DataAccessLayer to use for bean -> device node data access.
     */
    public WebBacnetDiscovery(WebBrowserSession wbs, CoreNode location, DataAccessLayer dataAccess, WebBacnetDiscoveryListener listener) {
        // Session, location and listener are stored before validateDeviceFinder runs at the end,
        // because the rebuild it may trigger reads all three.
        this.wbs = wbs;
        this.location = location;
        discoveryListener = listener;
        networks = new ArrayList<>();
        // Null unless the location is a hardware device; see getParentNetwork.
        routerParentNetwork = getParentNetwork(location);
        // The resource must be in place before any getPhaseText or setQuickStatusProgress call,
        // since both look keys up in it.
        progress.setResource(new PropertyResource(wbs.getOperator().getUserLocale(), "network-messages"));
        // Only a location that isAtRoot accepts switches the locating phase text to the routers
        // wording; every other location gets the controllers wording.
        progress.setRouterDiscovery(isAtRoot(location));
        this.dataAccess = dataAccess;
        // At root, site or IP-network level, a change on the open router node's USB communication
        // and USB router properties is published, the same notice checkUSBForEmbeddedRouter sends
        // after a broadcast. When no router settings exist, CoreNotFoundException skips it.
        if(isAtOrAboveIp()) {
            try {
                DeviceSettings settings = DeviceSettings.getSettings(location.getSession());
                Change change = new Change(settings.getOpenRouterNode().getDbid());
                change.add(ChangeProperty.USB_COMM_ENABLED);
                change.add(ChangeProperty.USB_ROUTER_ENABLED);
                ChangeWatchContext.propertyChanged(Arrays.asList(change));
            } catch (CoreNotFoundException e) {
                // no router settings; nothing to notify
            }
        }
        // builds the discovery processes for the networks at this location
        validateDeviceFinder();
    }

    /**
     * True at root or site, not at an IP network; locateDevices uses it to decide whether to
     * publish the USB router change after broadcasting.
     */
    public boolean isAboveIp() { return isAtRoot(location) || isAtSite(); }

    /**
     * Null gives false; the node type compared here is the same one getNetworks treats as the root
     * case.
     */
    private static boolean isAtRoot(CoreNode location) { return location != null && location.getNodeType() == 5; }

    /**
     * Answers false at once unless the CCN feature is supported and the server setting enables it.
     * Then the answer depends on the location: at root, any child site that is CCN; at a site, its
     * own flag; at a top-level network, the site must be CCN and at least one child in category
     * 4352 must be an IVU integrator; a node in that category answers for itself. Any other node,
     * or a CoreNotFoundException on the way, gives false.
     */
    public static boolean isCcnUsedHere(CoreNode location) {
        if(!Feature.CcnProtocol.isSupported() || !ServerSettings.isUseCcn(location.getSession())) {
            return false;
        }
        try {
            if (isAtRoot(location)) {
                List<CoreNode> siteNodes = location.getChildrenByType((short) 105);
                for (CoreNode siteNode : siteNodes) {
                    // findMySite is cast to CoreSiteNode, so each child of that type is expected
                    // to resolve to a site node.
                    CoreSiteNode site = (CoreSiteNode) siteNode.findMySite();
                    if (site.isCcn()) {
                        return true;
                    }
                }
                // No CCN sites were found
                return false;
            }
            if(isAtSite(location)) {
                CoreSiteNode site = (CoreSiteNode) location;
                return site.isCcn();
            }
            if(isAtIpNetwork(location)) {
                // CCN applies when any child device is an IVU integrator
                CoreSiteNode site = (CoreSiteNode) location.findMySite();
                if(!site.isCcn()) {
                    return false;
                }
                CcnCoreNodeAdapter ccnCoreNodeAdapter = new CcnCoreNodeAdapter();
                List<CoreNode> childDevices = location.getChildrenByCategory(4352);
                for( CoreNode childDevice : childDevices) {
                    // Each child of category 4352 is cast to CoreBACnetHWDevice before the adapter
                    // tests it, so that category is expected to hold only such devices.
                    if(ccnCoreNodeAdapter.isIvuIntegrator((CoreBACnetHWDevice) childDevice)) {
                        return true;
                    }
                }
                return false;
            }
            if(location.isInCategory(4352)) {
                CcnCoreNodeAdapter ccnCoreNodeAdapter = new CcnCoreNodeAdapter();
                return ccnCoreNodeAdapter.isIvuIntegrator( (CoreBACnetHWDevice) location );
            }
            return false;
        } catch (CoreNotFoundException e) {
            return false;
        }
    }

    public boolean isAtOrAboveIp() { return isAtOrAboveIp(location); }

    /**
     * Null is rejected here; each of the three helpers also copes with null on its own.
     */
    public static boolean isAtOrAboveIp(CoreNode node) { return node != null && ( isAtRoot(node) || isAtSite(node) || isAtIpNetwork(node)); }

    public boolean isAtIpNetwork() { return isAtIpNetwork(location); }

    /**
     * Only a CoreNetwork that reports itself as top-level counts; a null node fails the instanceof
     * test.
     */
    private static boolean isAtIpNetwork(CoreNode node) { return node instanceof CoreNetwork && ((CoreNetwork) node).isTopLevelNetwork(); }

    public boolean isAtSite() { return isAtSite(location); }

    /**
     * The node type tested here is also where getAncestorDownloadStatus stops its upward walk and
     * the site case in getNetworks.
     */
    private static boolean isAtSite(CoreNode node) { return node != null && node.getNodeType() == 105; }

    /**
     * Obtains the location data entry representing this object
     * @return The location data entry
     * @throws CJException When the location object is not found.
     */
    public DataEntry getLocation() throws CJException {
        // The lookup goes through dataAccess by the location's dbid, so a dbid the layer cannot
        // resolve surfaces as CJException.
        return dataAccess.queryById(location.getDbidObject());
    }

    public DataAccessLayer getDataAccess() { return dataAccess; }

    /**
     * Refreshes the device discovery processes when the networks at this location have changed.
     * @return always true
     */
    public boolean isValid() { return validateDeviceFinder(); }

    /**
     * Provides the process messages for the networks at this location.
     * @return The list of process messages for the networks at this location.
     */
    public List<ProcessMessageBean> getMessages() {
        // Uses only the networks at the location, without the router parent network, and the
        // location's dbid to scope the cached messages.
        return wbs.getDiscoveryCacheManager().getProcessMessages(getNetworkIds(location, false),
                location.getDbid());
    }

    public List<ProcessMessageBean> getAllMessagesBelow() {
        // At root every cached message is returned, not filtered by network.
        if(isAtRoot(location)) { // root
            // return all of the messages
            return wbs.getDiscoveryCacheManager().getProcessMessages();
        }
        return wbs.getDiscoveryCacheManager().getProcessMessages(getNetworksIdsBelow(), location.getDbid());
    }

    /**
     * Collects network numbers by walking the node tree from the location. The walker descends
     * through children in category 32 but stops below any node in category 8192, and acts only on
     * nodes in category 32768, each of which is cast to CoreNetwork. The LinkedHashSet keeps walk
     * order and drops repeated numbers, so two networks with the same number count once.
     */
    private Set<Integer> getNetworksIdsBelow() {
        final Set<Integer> networksBelow = new LinkedHashSet<>();
        NodeActionComplete action = new NodeActionComplete() {
            @Override
            public boolean performAction(CoreNode node) {
                networksBelow.add(((CoreNetwork)node).getNetworkNumber());
                return true;
            }

            @Override
            public void completedActions() { /* No cleanup needed */ }
        };
        NodeWalkerRule rule = new NodeWalkerRule() {
            @Override
            public List<CoreNode> getChildren(CoreNode node) {
                if (!node.isInCategory(8192)) {
                    return node.getChildrenByCategory(32);
                } else {
                    return Collections.emptyList();
                }
            }

            @Override
            public List<CoreNode> getActionable(CoreNode node) {
                if (node.isInCategory(32768)) {
                    return Arrays.asList(node);
                } else {
                    return Collections.emptyList();
                }
            }
        };
        try {
            // A CJException part-way through leaves the numbers already added; the set is returned
            // either way.
            action.performActionRecursively(location, rule);
        } catch (CJException e) {
            // if not all networks can be found, the ones found so far are still returned
        }
        return networksBelow;
    }

    /**
     * Clears out the established list of messages from the system.
     */
    public void clearMessages() {
        // Uses the same network numbers and location dbid as getMessages, so it clears exactly
        // what that method shows.
        wbs.getDiscoveryCacheManager().clearProcessMessages(getNetworkIds(location, false), location.getDbid());
    }

    public void clearAllMessagesBelow() {
        // At root this clears only the networks getNetworkIds finds at root, whereas
        // getAllMessagesBelow returns every cached message there.
        if(isAtRoot(location)) { // root
            wbs.getDiscoveryCacheManager().clearProcessMessages(getNetworkIds(location, false), location.getDbid());
        } else {
            wbs.getDiscoveryCacheManager().clearProcessMessages(getNetworksIdsBelow(), location.getDbid());
        }
    }

    /**
     * Provides a reference to the progress tracking classes for the tracked discovery process.
     * @return The registered progress manager this instance is aggregating, or a static progress manager for the
     * least complete discovery process while the Rnet connection is busy.
     */
    public ProgressManager getProgress() {
        // Runs first so the progress managers match the current networks before any of them is
        // read.
        validateDeviceFinder();
        // The snapshot path is taken while the Rnet connection is busy and either this instance
        // has no busy process or its location is at or above IP level; otherwise the live combined
        // progress is returned.
        if(new NetworkStatus().isRnetBusy() && (!isBusy() || isAtOrAboveIp())) {
            // While the Rnet connection is busy, report the least complete discovery process instead.
            BacnetDiscoveryProgress leastComplete = null;
            try {
                // Picks across every Discovery the factory holds, not only this location's
                // finders, so the snapshot can describe work started elsewhere. With no busy
                // finder it returns null and the method falls through to the live progress.
                Discovery leastCompleteFinder = getLeastCompleteFinder();
                if (leastCompleteFinder != null) {
                    // A temporary progress object reads phase, type and percentage from that
                    // finder; the finally block closes it even after the return, so it does not
                    // outlive this call.
                    leastComplete = new BacnetDiscoveryProgress(wbs);
                    leastComplete.setDeviceFinder( leastCompleteFinder);

                    PropertyResource networkMessagesText =
                            new PropertyResource(wbs.getOperator().getUserLocale(), "network-messages");

                    // Call the cache manager to return the phase message (to display) based on the cached phase.
                    String message = wbs.getDiscoveryCacheManager()
                            .buildPhaseMessage(Phase.NORMAL, leastComplete.getPhase(),
                            leastCompleteFinder, networkMessagesText );
                    // The snapshot carries the cached phase message, the busy-connection text as
                    // phase text, error false and busy true, and it does not change after it is
                    // returned.
                    return new StaticProgressManager(message,
                            networkMessagesText.lookup("Rnet_Connection_is_busy"),
                            leastComplete.getProgressType(),
                            leastComplete.getPercentage(),
                            false, true);
                }
            } finally {
                if (leastComplete != null) { leastComplete.close(); }
            }
        }
        // Pushes an update for each device a busy finder is currently handling, so that row
        // refreshes on every progress poll.
        for(DiscoveryNetwork network : networks) {
            if(network.isMissingFinder()) { continue; }
            Discovery finder = network.getDeviceFinder();
            if(finder.isBusy() && finder.getCurrentDeviceDbid() != null) {
                discoveryListener.update(finder.getCurrentDeviceDbid());
            }
        }
        return progress;
    }

    public void locateDevices() throws DiscoveryException {
        // Rebuilds the finders before broadcasting; the call returns true after any rebuild.
        if(!validateDeviceFinder()) { return; }
        List<Discovery> unique = new ArrayList<>();
        for(DiscoveryNetwork network : networks) {
            if(network.isMissingFinder()) { continue; }
            Discovery finder = network.getDeviceFinder();
            // The timer is started once per finder that exists; a repeat start only moves the
            // timer's start time, so the locating window is counted from the last call.
            progress.startTimer();
            // A broadcast goes out only for a finder that is not on the router parent network and
            // whose network matches none already broadcast; isAlreadyBroadcast returns true when
            // no earlier finder shares the network. Two finders on one network therefore send one
            // broadcast.
            if(!isParentNetwork(finder) && isAlreadyBroadcast(finder, unique)) {
                // The cache manager's problem reporter is attached just before the broadcast, so
                // problems from this run go to that reporter.
                finder.setReporter(wbs.getDiscoveryCacheManager().getProblemReporter());
                finder.sendBroadcast();
                unique.add(finder);
            }
        }
        if(isAboveIp()) {
            // If we are looking for routers, check for the USB router.
            checkUSBForEmbeddedRouter();
        }
    }

    /**
     * Returns false as soon as one finder in others is on the same network as finder, and true for
     * an empty list.
     */
    private boolean isAlreadyBroadcast(Discovery finder, List<Discovery> others) {
        for(Discovery other : others) {
            if(finder.isOnSameNetwork(other)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares the finder's network number with the parent network's current number; always false
     * when the location is not a hardware device.
     */
    private boolean isParentNetwork(Discovery deviceFinder) {
        return routerParentNetwork != null
                && Integer.valueOf(deviceFinder.getNet()).equals(routerParentNetwork.getNetworkNumber());
    }

    /**
     * Publishes the USB communication and USB router property change for the open router node so
     * watchers of that node react; when no router settings exist nothing is sent.
     */
    private void checkUSBForEmbeddedRouter() {
        try {
            DeviceSettings settings = DeviceSettings.getSettings(location.getSession());
            Change change = new Change(settings.getOpenRouterNode().getDbid());
            change.add(ChangeProperty.USB_COMM_ENABLED);
            change.add(ChangeProperty.USB_ROUTER_ENABLED);
            ChangeWatchContext.propertyChanged(Arrays.asList(change));
        } catch (CoreNotFoundException e) {
            // no router settings; nothing to notify
        }
    }

    /**
     * Checks whether there is no discovery process here other than for the parent network of the location.
     */
    public boolean isNetworkMissing() {
        // Pairs without a finder are skipped, so a location with no finders at all also reports
        // true.
        for(DiscoveryNetwork network : networks) {
            if(network.isMissingFinder()) { continue; }
            Discovery finder = network.getDeviceFinder();
            if(!isParentNetwork(finder)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Cancels all of the discovery processes maintained by this instance.  It will return whether all of the
     * current operations are cancellable.  Devices are cancellable (can be disposed of) until they are downloading.
     * Thus, if a device is downloading at cancel time, this method will return a false, because that device should be
     * complete.
     * @param us The UserSession (unused).
     * @return True when none of the devices being cancelled is downloading; therefore, it is truly cancelled.  When
     * a device is in recovery or discovery process, those devices are considered cancellable.
     */
    public boolean cancelProcess(UserSession us) {
        // The phase is read before cancelling, since cancel changes what getPhase reports; a
        // DOWNLOAD phase makes the result false while every finder is still cancelled.
        boolean allCancellable = getPhase() != Phase.DOWNLOAD;
        for(DiscoveryNetwork network : networks) {
            if(network.isMissingFinder()) { continue; }
            network.getDeviceFinder().cancel();
        }
        return allCancellable;
    }

    public boolean isBusy() {
        // Busy means at least one progress manager reports busy; while the manager array is empty
        // it is false.
        return progress.isBusy();
    }

    /**
     * Gate for actions that start new work: finders are refreshed, no process here is busy and the
     * Rnet connection is free.
     */
    private boolean isAvailable() {
        return validateDeviceFinder() && !isBusy() && !new NetworkStatus().isRnetBusy();
    }

    /**
     * Status checks differ only by allowing this instance to be busy already.
     */
    private boolean isAvailableForStatus() {
        return validateDeviceFinder() && !new NetworkStatus().isRnetBusy();
    }

    public boolean isBusy(DataEntry device) {
        // While a mismatch check runs, only the checked entry reports busy and every other entry
        // reports free.
        if(currentMismatchCheck != null) {
            return device.getId().equals(currentMismatchCheck.getId());
        }
        final CoreNode node = (CoreNode) device.getAttribute(DiscoveryDataAttribute.CoreNode.attr());
        return isLocationBusy(node);
    }

    /**
     * Walks up from the parent of the entry's device until the top or a site-type node, returning
     * the task of the nearest ancestor in category 4096 whose wait state is active and whose task
     * set is memory or install. Ancestors without a task are passed over; null means none
     * qualifies or the device could not be found.
     */
    public NetworkTask getAncestorDownloadStatus(DataEntry device) {
        final CoreNode node = (CoreNode) device.getAttribute(DiscoveryDataAttribute.CoreNode.attr());
        try {
            CoreNode parentNode = node.findMyDevice().getParent();
            while (
                    parentNode != null &&
                    parentNode.getNodeType() != 105) {
                if (parentNode.isInCategory(4096)) {
                    try {
                        NetworkTask task = new NetworkStatus().getTaskFor(parentNode);
                        if ((task.getWaitState().isActive()) && (task.getTaskSet().isMemory() || task.getTaskSet().isInstall())) {
                            return task;
                        }
                    } catch(NetworkTaskNotFoundException e) {
                        // no task for this ancestor
                    }
                }
                parentNode = parentNode.getParent();
            }
            return null;
        } catch (CoreNotFoundException e) {
            return null;
        }
    }

    public CoreHWDevice getParentDevice(CoreNode node ) {
        return null;
    }

    /**
     * A mismatch check in progress overrides the combined phase, so cancelProcess sees DEEP_SCAN
     * rather than DOWNLOAD during it.
     */
    public Phase getPhase() {
        if(currentMismatchCheck != null) {
            return Phase.DEEP_SCAN;
        }
        return progress.getPhase();
    }

    /**
     * Utilizes the {@link Discovery#deepScan} call on the discovery processes that exist for the
     * appropriated network number and device address in question.
     * @param devices The devices to check deeply.
     */
    public void checkDeepStatus(final List<DataEntry> devices) {
        // Nothing happens for an empty list or when isAvailable is false, so a request made while
        // busy is dropped rather than queued.
        if(devices.size() > 0 && isAvailable()) {
            // Entries are marked processing before the thread starts and cleared to null by done;
            // entries without an address are still marked, but getAddresses leaves them out of the
            // scan.
            setState(devices, UIState.PROCESSING);
            List<DeviceAddress> addresses = getAddresses(devices);
            // The scanner holds the networks list as it is now; a later rebuild replaces the
            // field, not the list this scanner iterates.
            WebDeepScanner scanner = new WebDeepScanner(networks, addresses) {
                @Override
                public void done() {
                    setState(devices, null);
                }
            };
            scanner.execute();
        }
    }

    /**
     * Returns the dbid a quick scan should be limited to: the equipment node itself for a virtual
     * entry, otherwise the driver found above the entry's node. Null means no restriction, either
     * because discovery is not available or because the lookup threw CJException, which is traced.
     */
    public Long getEquipmentRestriction(DataEntry entry) {
        try {
            if(!isAvailable()) {
                return null;
            } else if(entry.isVirtual()) {
                return ((CoreEquipmentNode) entry.getAttribute(DiscoveryDataAttribute.CoreNode.attr())).getDbid();
            }
            CoreNode node = (CoreNode) entry.getAttribute(DiscoveryDataAttribute.CoreNode.attr());
            return ((CoreEquipmentNode) node.findMyDriver()).getDbid();
        } catch (CJException e) {
            if(trace.general) { trace.error("Failed to get restriction", e); }
            return null;
        }
    }

    /**
     * Utilizes the {@link Discovery#quickScan} call on the discovery processes that exist for the
     * appropriated network number and device address in question.
     * @param devices The devices to check quickly while trying to determine the affected status.
     * @param restrictToEquipment Should the status check be for the entire device or just the single equipment?
     */
    public void checkQuickStatus(final List<DataEntry> devices, boolean restrictToEquipment) {
        // Two modes: when discovery can take a status check, quick scans are started; otherwise
        // the entries are only relabelled from what the finders are doing now.
        if(devices.size() > 0 && isAvailableForStatus()) {
            for(DiscoveryNetwork network : networks) {
                if(network.isMissingFinder()) { continue; }
                // Jobs are built per network, so a device whose address is on another network is
                // scanned only by that network's finder.
                List<QuickScanJob> scanJobs = getScanJobsForNetwork(network, devices, restrictToEquipment);
                if(scanJobs.size() > 0) {
                    try {
                        // The constructor throws when a multi-job scan already runs on this
                        // network number; the catch then skips the network before the phase text
                        // is set.
                        WebQuickScanner scanner = new WebQuickScanner(network.getNumber(), scanJobs) {
                            @Override
                            public void done() {
                                // Clears the status phase text and then lets the base scanner
                                // release the network number.
                                progress.setQuickStatusProgress("");
                                super.done();
                            }
                        };
                        // The key is set only once the scanner exists; setQuickStatusProgress
                        // looks it up in the resource.
                        progress.setQuickStatusProgress("Status_Check_Phase");
                        scanner.execute();
                    } catch (CJException e) {
                        // already scanning on this network
                    }
                }
            }
        } else {
            for(DiscoveryNetwork network : networks) {
                if(network.isMissingFinder()) { continue; }
                Discovery finder = network.getDeviceFinder();
                // The device a finder is handling now is relabelled uploading or downloading only
                // if its state is still UNKNOWN, so states already set are kept.
                Long dbid = finder.getCurrentDeviceDbid();
                if( dbid != null ) {
                    try {
                        DataEntry entry = dataAccess.queryById(dbid);
                        UIState state = (UIState) entry.getAttribute(DiscoveryDataAttribute.State.attr());
                        if(state == UIState.UNKNOWN) {
                            Phase phase = finder.getCurrentPhase();
                            if(phase == Phase.UPLOAD) {
                                setState(entry, UIState.UPLOADING);
                            }
                            if(phase == Phase.DOWNLOAD) {
                                setState(entry, UIState.DOWNLOADING);
                            }
                        }
                    } catch(CJException ignored) {
                        // entry not found; skip it
                    }
                }
                // Each path with a pending task is marked processing; paths the data access layer
                // cannot resolve are skipped.
                Set<String> pending = finder.getPendingTasks();
                for(String path : pending) {
                    try {
                        DataEntry entry = dataAccess.queryByPath(path);
                        setState(entry, UIState.PROCESSING);
                    } catch(CJException ignored) {
                        // entry not found; skip it
                    }
                }
            }
        }
    }

    /**
     * Chooses the detail builder by the entry's state: memory-related states run a deep scan and
     * wait for its result; parameter states build rows for a driver, equipment or device entry,
     * picked by the data access layer's predicates in that order. Any other state, or an entry
     * matching no predicate, yields an empty list. The finally block clears the entry's state and
     * currentMismatchCheck even when a builder throws.
     */
    public List<Mismatch> getMismatchDetails(DataEntry entry) throws CJException {
        UIState state = (UIState) entry.getAttribute(DiscoveryDataAttribute.State.attr());
        try
        {
            if(state == UIState.NEEDS_RESOLVE_MEMORY ||
               state == UIState.MODULE_REPLACED ||
               state == UIState.MISMATCH_UPLOAD_ONLY_DEVICE)
            {
                // Set before the builder runs so that isBusy(DataEntry) and getPhase report this
                // check while it blocks.
                currentMismatchCheck = entry;
                return getMemoryMismatchDetails(entry);

            }
            else if(state == UIState.NEEDS_RESOLVE_EQUIP_PARAMS ||
                    state == UIState.NEEDS_RESOLVE_DRIVER_PARAMS ||
                    state == UIState.NEEDS_DOWNLOAD_PARAMS)
            {
                currentMismatchCheck = entry;
                if(BacnetDiscoveryDataAccessLayer.DRIVER.evaluate(entry)) {
                    return getDriverParamMismatchDetails(entry);
                } else if(BacnetDiscoveryDataAccessLayer.EQUIPMENT.evaluate(entry)) {
                    return getEquipmentParamMismatchDetails(entry);
                } else if(BacnetDiscoveryDataAccessLayer.DEVICES.evaluate(entry)) {
                    return getDeviceParamMismatchDetails(entry);
                }
            }
        }
        finally
        {
            setState(entry, null);
            currentMismatchCheck = null;
        }
        return new ArrayList<>();
    }

    /**
     * Marks the entry busy, then gathers the parameter differences of the driver above the entry's
     * node. If the consumer records an error, the whole result is the single MISMATCH_ERROR row
     * instead of a partial list.
     */
    private List<Mismatch> getDriverParamMismatchDetails(DataEntry entry) throws CoreNotFoundException {
        setState(entry, UIState.BUSY);
        final CoreNode node = (CoreNode) entry.getAttribute(DiscoveryDataAttribute.CoreNode.attr());
        CoreEquipmentNode location = (CoreEquipmentNode) node.findMyDriver();
        ParameterMismatchConsumer consumer = new ParameterMismatchConsumer(wbs, location);
        ParameterUpload.getDetailsList(location, false, false, consumer);
        if(consumer.getError() != null) {
            return Collections.singletonList(Mismatch.MISMATCH_ERROR);
        } else {
            return consumer.getMismatches();
        }
    }

    /**
     * Lists the equipment's parameter differences, then, when its virtual entry waits on driver
     * parameters, adds a spacer, a driver header row and the driver's own rows. The busy marker is
     * removed before the driver part, which sets it again on the virtual entry.
     */
    private List<Mismatch> getEquipmentParamMismatchDetails(DataEntry entry) throws CJException {
        setState(entry, UIState.BUSY);
        final CoreEquipmentNode equipment = (CoreEquipmentNode) entry.getAttribute(DiscoveryDataAttribute.CoreNode.attr());
        ParameterMismatchConsumer consumer = new ParameterMismatchConsumer(wbs, equipment);
        ParameterUpload.getDetailsList(equipment, false, false, consumer);
        List<Mismatch> mismatches = consumer.getMismatches();
        setState(entry, null); // remove the busy marker
        if(((UIState) entry.getVirtualEntry().getAttribute(DiscoveryDataAttribute.State.attr())) == UIState.NEEDS_RESOLVE_DRIVER_PARAMS) {
            mismatches.add(Mismatch.SPACER);
            PropertyResource pr = new PropertyResource(wbs.getOperator().getUserLocale(), "StaticText");
            // The header uses non-breaking-space HTML as empty values and a fourth argument
            // marking it as the driver row.
            mismatches.add(new Mismatch(pr.lookup("Driver_Properties"), "&nbsp;", "&nbsp;", "driver"));
            mismatches.addAll(getDriverParamMismatchDetails(entry.getVirtualEntry()));
        }
        return mismatches;
    }

    /**
     * Builds one row for each equipment child needing parameter resolution or download; both
     * states are labelled with the short status text for NEEDS_RESOLVE_EQUIP_PARAMS. If the device
     * itself waits on driver parameters, the driver rows follow, preceded by a spacer and header
     * only when equipment rows exist.
     */
    private List<Mismatch> getDeviceParamMismatchDetails(DataEntry entry) throws CJException {
        List<Mismatch> mismatches = new ArrayList<>();
        PropertyResource netPr = new PropertyResource(wbs.getOperator().getUserLocale(),"network-messages");
        List<DataEntry> equipmentChildren = dataAccess.getFilteredChildren(entry, BacnetDiscoveryDataAccessLayer.EQUIPMENT);
        for(DataEntry equipmentEntry : equipmentChildren) {
            UIState eqState = (UIState) equipmentEntry.getAttribute(DiscoveryDataAttribute.State.attr());
            if(eqState == UIState.NEEDS_RESOLVE_EQUIP_PARAMS || eqState == UIState.NEEDS_DOWNLOAD_PARAMS) {
                String name = (String) equipmentEntry.getAttribute(DiscoveryDataAttribute.DeviceName.attr());
                mismatches.add(new Mismatch(
                        CJIO.html(name),
                        netPr.lookup("controller_status_short_" + UIState.NEEDS_RESOLVE_EQUIP_PARAMS.getKey()),
                        "&nbsp;&nbsp;"));
            }
        }
        if(entry.getAttribute(DiscoveryDataAttribute.State.attr()) == UIState.NEEDS_RESOLVE_DRIVER_PARAMS) {
            if(mismatches.size() > 0) {
                mismatches.add(Mismatch.SPACER);
                PropertyResource staticPr = new PropertyResource(wbs.getOperator().getUserLocale(),"StaticText");
                mismatches.add(new Mismatch(
                        staticPr.lookup("Driver_Properties"),
                            "&nbsp;",
                            "&nbsp;",
                            "driver"));
            }
            mismatches.addAll(getDriverParamMismatchDetails(entry));
        }
        return mismatches;
    }

    /**
     * Runs a deep scan of one device on its own network's finder and blocks until the finder
     * reports that device, then turns every non-null MismatchDetails into label and value rows.
     */
    private List<Mismatch> getMemoryMismatchDetails(DataEntry entry) throws CJException {
        PropertyResource propertyResource = new PropertyResource(wbs.getOperator().getUserLocale(), "StaticText");

        // A virtual entry is resolved to the entry it refers to, so equipment rows scan their
        // device.
        final CoreHWDevice deviceNode = getDeviceNode(entry);

        final DeviceAddress da = (DeviceAddress) entry.getAttribute(DiscoveryDataAttribute.DeviceAddress.attr());
        CoreNetwork network = (CoreNetwork) deviceNode.findMyNetwork();
        // The finder comes from the factory by network key rather than from the networks list, so
        // the device's network need not be among this location's pairs.
        final Discovery finder  = getDeviceFinderFor(network);
        final WaitForNotification notifyMe = new WaitForNotification(deviceNode.getDbidObject());
        try {
            // The observer is registered before deepScan so a fast result cannot be missed, and
            // removed in finally whether the wait ended by result, timeout or exception.
            finder.registerObserver(notifyMe); // register (threaded) observer
            finder.deepScan(Collections.singletonList(da)); // generate deep-scan run for this device
            // Waits up to five minutes; a timeout throws CJException, which getMismatchDetails
            // passes on after its cleanup.
            notifyMe.startWaiting(); // wait for the deep-scan result
        } finally {
            finder.unregisterObserver(notifyMe);
        }
        List<Mismatch> mismatches = new ArrayList<>();
        // Holds the first non-EXISTING report for this device's dbid.
        DeviceData mismatchData = notifyMe.getData();
        List<MismatchDetails> details = mismatchData.getMismatchInfo();
        for(MismatchDetails detail : details) {
            if(detail != null) {
                mismatches.addAll(buildDetailInfo(detail, propertyResource));
            }
        }
        return mismatches;
    }

    /**
     * Virtual entries carry their device on the entry they refer to, not on themselves.
     */
    private CoreHWDevice getDeviceNode(DataEntry entry) {
        if(entry.isVirtual()) {
            return (CoreHWDevice) entry.getVirtualEntry().getAttribute(DiscoveryDataAttribute.CoreNode.attr());
        } else {
            return (CoreHWDevice) entry.getAttribute(DiscoveryDataAttribute.CoreNode.attr());
        }
    }

    /**
     * Utilizes the {@link Discovery#upload} call on the discovery processes that exist for the
     * appropriated network number and device address in question.  Nothing is done while any process is downloading.
     * @param devices The devices to upload while trying to merge the departmental differences to the database.
     */
    public void uploadMemory(final List<DataEntry> devices) {
        // If any finder is downloading, the whole request is dropped, before availability is even
        // checked.
        for(DiscoveryNetwork network : networks) {
            if(network.isMissingFinder()) { continue; }
            Discovery finder = network.getDeviceFinder();
            if(finder.getCurrentPhase() == Phase.DOWNLOAD) {
                return;
            }
        }
        if(devices.size() > 0 && isAvailable()) {
            setState(devices, UIState.PROCESSING);
            List<DeviceAddress> addresses = getAddresses(devices);
            // Routers above the selected entries that are not imported yet are uploaded first, on
            // the calling thread, so they are started before the devices behind them.
            List<DataEntry> routers = getUnimportedRoutersForDevices( devices );
            uploadAndWait( routers );
            // Like the deep scanner, this holds the current networks list and clears the
            // processing state in done.
            WebUploader uploader = new WebUploader(networks, addresses, wbs) {
                @Override
                public void done() {
                    setState(devices, null);
                }
            };
            uploader.execute();
        }
    }

    public void downloadMemory(List<DataEntry> entries) {
        // Uses TaskSet.MEMORY_BBMD through download, so the upload-phase and availability checks
        // apply.
        download(getDownloadableDevices(entries), TaskSet.MEMORY_BBMD);  
    }

    public void downloadExisting(List<DataEntry> entries) {
        // Unlike the other download variants, the entry nodes are taken as they are, virtual
        // entries included, and the walk rule covers devices and equipment; the filter accepts
        // every task set.
        Set<CoreNode> devices = getDownloadableNodes(entries);
        startCurrentTasksWithFilter(devices, ts -> true, Downloader.DEVICES_AND_EQUIPMENT);
    }

    public void downloadFiles(List<DataEntry> entries) {
        Set<CoreNode> devices = getDownloadableDevices(entries);
        // Resumes tasks whose set includes files but neither install nor memory.
        startCurrentTasksWithFilter(devices, ts -> ts.isFiles() && !ts.isInstall() && !ts.isMemory());
    }

    public void downloadFirmware(List<DataEntry> entries) {
        Set<CoreNode> devices = getDownloadableDevices( entries );
        // Resumes tasks whose set includes any of files, install or memory.
        startCurrentTasksWithFilter( devices, ts -> ts.isFiles() || ts.isInstall() || ts.isMemory() );
    }

    public void downloadInstall(List<DataEntry> entries) {
        Set<CoreNode> devices = getDownloadableDevices( entries );
        // Resumes tasks whose set includes install but not memory.
        startCurrentTasksWithFilter( devices, ts -> ts.isInstall() && !ts.isMemory() );
    }

    public void downloadMemoryOnly(List<DataEntry> entries) {
        Set<CoreNode> devices = getDownloadableDevices( entries );
        // Resumes tasks whose set includes memory, whatever else it holds.
        startCurrentTasksWithFilter( devices, TaskSet::isMemory );
    }

    private void startCurrentTasksWithFilter( Set<CoreNode> deviceRows,
                                              Predicate<TaskSet> filter)
    {
        startCurrentTasksWithFilter(deviceRows, filter, Downloader.DEVICES);
    }

    /**
     * Resumes tasks already present on the nodes: the downloader's resume action, limited by
     * filter, walks the nodes with the given rule. An IllegalNetworkTaskException ends the walk
     * silently, and the downloader is closed in every case. No busy or availability check is made
     * here.
     */
    private void startCurrentTasksWithFilter( Set<CoreNode> deviceRows,
                                              Predicate<TaskSet> filter,
                                              NodeActionRule rule)
    {
        Downloader downloader = new Downloader(wbs);
        try {
            downloader.getResumeAction(filter).performActionIteratively(deviceRows, rule);
        } catch (IllegalNetworkTaskException e) {
            return;
        } finally {
            //noinspection ResultOfMethodCallIgnored
            downloader.close();
        }
    }

    public void downloadParams(final List<DataEntry> entries) {
        downloadParams(entries, false);
    }

    /**
     * Adds parameter download tasks (TaskSet.PARAM_DOWN) for the parameter nodes of the given entries.
     * @param entries The devices and equipment whose parameters are downloaded.
     * @param force Should the parameters be marked as needing writing?
     */
    public void downloadParams(final List<DataEntry> entries, boolean force) {
        // Nodes are chosen by getParameterNodesFromEntries; force only takes effect for a
        // parameter-download task, where download wraps the action to mark parameters as needing
        // writing.
        Set<CoreNode> downloadMe = getParameterNodesFromEntries(entries);
        download(downloadMe, TaskSet.PARAM_DOWN, force);
    }

    public void downloadParamsDoAll(final List<DataEntry> entries) {
        // Takes every entry's node plus its driver when required, and always forces parameter
        // writing.
        Set<CoreNode> downloadMe = getParameterNodesFromEntriesAll(entries);
        download(downloadMe, TaskSet.PARAM_DOWN, true);
    }

    public void downloadBbmd(List<DataEntry> entries) {
        download(getDownloadableDevices(entries), TaskSet.BBMD);
    }

    public void downloadScheds(List<DataEntry> entries) {
        download(getDownloadableDevices(entries), TaskSet.SCHEDULES);
    }

    /**
     * Virtual entries are swapped for the entry they refer to, so selecting several equipment rows
     * of one device gives that device once, as the LinkedHashSet keeps first order and drops
     * repeats.
     */
    private Set<CoreNode> getDownloadableDevices(List<DataEntry> entries) {
        Set<CoreNode> devices = new LinkedHashSet<>();
        for(DataEntry entry : entries) {
            if (entry.isVirtual()) {
                entry = entry.getVirtualEntry();
            }
            CoreNode deviceNode = (CoreNode) entry.getAttribute(DiscoveryDataAttribute.CoreNode.attr());
            devices.add(deviceNode);
        }
        return devices;
    }

    private Set<CoreNode> getDownloadableNodes(List<DataEntry> entries) {
        Set<CoreNode> nodeList = new LinkedHashSet<>();
        for(DataEntry entry : entries) {
            CoreNode node = (CoreNode) entry.getAttribute(DiscoveryDataAttribute.CoreNode.attr());
            nodeList.add(node);
        }
        return nodeList;
    }

    /**
     * Each entry's own node is kept, and the driver above it is added when
     * getDriverIfNeedsParDownload finds one.
     */
    private Set<CoreNode> getParameterNodesFromEntriesAll(List<DataEntry> entries) {
        Set<CoreNode> myNodeSet = new LinkedHashSet<>();
        for(DataEntry entry : entries) {
            CoreNode eqOrDevice = (CoreNode) entry.getAttribute(DiscoveryDataAttribute.CoreNode.attr());
            myNodeSet.add(eqOrDevice);
            final CoreNode optionalDriverToo = getDriverIfNeedsParDownload(eqOrDevice);
            if(optionalDriverToo != null) {
                myNodeSet.add(optionalDriverToo);
            }
        }
        return myNodeSet;
    }

    /**
     * Returns a driver only when DONT_SHOW_DRIVER is set, the node is in category 8192, and the
     * driver's current network task has a parameter-download task set. A missing driver or task
     * gives null.
     */
    private CoreNode getDriverIfNeedsParDownload(CoreNode node) {
        if( DeviceDiscoveryCacheManager.DONT_SHOW_DRIVER && node.isInCategory(8192)) {
            try {
                final CoreNode myDriver = node.findMyDriver();
                NetworkTask taskFor = new NetworkStatus().getTaskFor(myDriver);
                if( !taskFor.getTaskSet().isParameterDown()) {
                    return null; // avoid the driver.
                } else {
                    return myDriver;
                }
            } catch (CJException e) {
                // no task or no driver exists
            }
        }
        return null;
    }

    /**
     * Resolves which nodes parameter work applies to. For a node in category 4096, the cached
     * mismatched equipment dbids replace the node itself; a dbid the session cannot load is logged
     * and skipped. Other nodes are added unless they are in category 8192 and their entry is in
     * NEEDS_RESOLVE_DRIVER_PARAMS. For virtual entries the driver is added too when its cached
     * state needs parameter resolution or download.
     */
    private Set<CoreNode> getParameterNodesFromEntries(List<DataEntry> entries) {
        Set<CoreNode> myNodeSet = new LinkedHashSet<>();
        for(DataEntry entry : entries) {
            CoreNode eqOrDevice = (CoreNode) entry.getAttribute(DiscoveryDataAttribute.CoreNode.attr());
            if(eqOrDevice.isInCategory(4096)) {
                Set<Long> tmpSet = wbs.getDiscoveryCacheManager().getMismatchedEquipments((CoreHWDevice)eqOrDevice);
                for(Long dbid : tmpSet) {
                    try {
                        CoreNode test = eqOrDevice.getSession().getNode(dbid);
                        myNodeSet.add(test);
                    } catch (CoreNotFoundException e) {
                        trace.error("Why was this DBID not found in our database? " + dbid);
                    }
                }
            } else {

                // Entries that are not BacnetDeviceDataEntry carry no state here and default to
                // CONFIRMED, so their node is always added.
                UIState state = UIState.CONFIRMED;
                if( entry instanceof BacnetDeviceDataEntry) {
                    state = ((BacnetDeviceDataEntry)entry).getState();
                }

                if(state != UIState.NEEDS_RESOLVE_DRIVER_PARAMS || !eqOrDevice.isInCategory(8192)) {
                    myNodeSet.add(eqOrDevice);
                }
            }
            try {
                if(entry.isVirtual()) {
                    UIState devDrvState = wbs.getDiscoveryCacheManager().getCachedState((CoreEquipmentNode) eqOrDevice.findMyDriver());
                    if(devDrvState == UIState.NEEDS_RESOLVE_DRIVER_PARAMS || devDrvState == UIState.NEEDS_DOWNLOAD_PARAMS) {
                        myNodeSet.add(eqOrDevice.findMyDriver());
                    }
                }
            } catch (CoreNotFoundException ignored) { }
        }
        return myNodeSet;
    }

    private void download(Set<CoreNode> nodes, TaskSet task) {
        download(nodes, task, false);
    }

    /**
     * Queues tasks of the given set on each node. The call is dropped when any finder is
     * uploading, when the set is empty, or when isAvailable is false. An
     * IllegalNetworkTaskException stops the rest, and the downloader is closed in all cases.
     */
    private void download(Set<CoreNode> nodes, TaskSet task, boolean forceParameters) {

        for(DiscoveryNetwork network : networks) {
            if(network.isMissingFinder()) { continue; }
            Discovery finder = network.getDeviceFinder();
            if(finder.getCurrentPhase() == Phase.UPLOAD) {
                return;
            }
        }

        // only when nodes are selected and discovery is available
        if(nodes.size() > 0 && isAvailable()) {
            Downloader downloader = new Downloader(wbs);
            try {
                DownloadAction addPendingAction = getAddPendingAction(task, downloader);

                // The wrapper that marks parameters as needing writing is applied only for a
                // forced parameter-download task that is not a memory task.
                if(!task.isMemory() &&
                   task.isParameterDown() &&
                   forceParameters)
                {
                    addPendingAction = new MarkParNeedsWritingExpandDeviceDownloadAction(addPendingAction);
                }

                for(CoreNode node : nodes) {
                    addPendingAction.performAction(node);
                }
                // Runs once after the loop rather than per node, and is skipped if a node's action
                // throws.
                addPendingAction.completedActions();
            } catch (IllegalNetworkTaskException e) {
                return;
            } finally {
                downloader.close();
            }
        }
    }

    /**
     * A task set for which isAny holds is added as a pending task of that set; any other set only
     * moves existing tasks to pending. Being protected, the choice of action can be overridden by
     * a subclass.
     */
    protected DownloadAction getAddPendingAction(TaskSet task, Downloader downloader) {
        if(task.isAny()) {
            return downloader.getAddPendingAction(task);
        } else {
            return downloader.getTransitionToPendingAction();
        }
    }

    public void uploadParams(List<DataEntry> entries) {
        uploadParams(entries, false);
    }

    /**
     * Adds parameter upload tasks (TaskSet.PARAM_UP) for the parameter nodes of the given entries.
     * @param entries The devices and equipment whose parameters are uploaded.
     * @param doAll Should every entry (and its driver when it needs a parameter download) be included?
     */
    public void uploadParams(List<DataEntry> entries, boolean doAll) {
        // doAll picks getParameterNodesFromEntriesAll, otherwise the mismatch-based choice; either
        // way the tasks go through download with PARAM_UP and no forcing.
        Set<CoreNode> downloadMe = null;
        if (doAll) downloadMe = getParameterNodesFromEntriesAll(entries);
        else downloadMe = getParameterNodesFromEntries(entries);
        download(downloadMe, TaskSet.PARAM_UP);
    }

    public void resolveParams(List<DataEntry> entries) {
        // Uses the mismatch-based node choice with TaskSet.PARAM_RESOLVE and no forcing.
        Set<CoreNode> downloadMe = getParameterNodesFromEntries(entries);
        download(downloadMe, TaskSet.PARAM_RESOLVE);
    }

    /**
     * Deletes each entry unless it is marked as an embedded router or some node below it is busy;
     * skipped entries are silently left. Errors on one entry are reported and the loop goes on,
     * and one commit after the loop stores every deletion made.
     */
    public void delete(List<DataEntry> entries) {
        for(DataEntry entry : entries) {
            try {
                // make sure we are not deleting a possible embedded gateway that we can't ever resurrect.
                boolean isEmbeddedRouter = (Boolean)entry.getAttribute(DiscoveryDataAttribute.IsEmbeddedRouter.attr());
                if(!isEmbeddedRouter) {
                    if (!isDescendantBusy(entry)) {
                        dataAccess.delete(entry);
                    }
                }
            } catch (CJException e) {
                e.printStackTrace();
            } catch (CoreNodeDeletedException e) {
                trace.error("Unable to delete entry." , e );
            }
        }
        dataAccess.commit();  // ok to keep on going at this point
    }

    /**
     * Deletes the equipment nodes that refer virtually to the device, except those in category
     * 1048576, provided the device is not an embedded router and nothing below it is busy. A
     * CJException stops the remaining deletions without a report, and the commit still runs.
     */
    public void deleteControlPrograms(DataEntry deviceEntry) {
        // go through and delete all of the related equipment object.
        try {
            if (deviceEntry.isVirtual()) {
                deviceEntry = deviceEntry.getVirtualEntry();
            }
            // make sure we are not deleting a possible embedded gateway that we can't ever resurrect.
            boolean isEmbeddedRouter = (Boolean)deviceEntry.getAttribute(DiscoveryDataAttribute.IsEmbeddedRouter.attr());
            if(!isEmbeddedRouter) {
                if (!isDescendantBusy(deviceEntry)) {
                    List<DataEntry> equipmentForDevices = dataAccess.getVirtualReferences(deviceEntry);
                    for (DataEntry equipment: equipmentForDevices) {
                        CoreNode equipmentNode = (CoreNode) equipment.getAttribute(DiscoveryDataAttribute.CoreNode.attr());
                        if (!equipmentNode.isInCategory(1048576)) {
                            equipmentNode.delete();
                        }
                    }
                }
            }
        } catch (CJException ignored) { }
        dataAccess.commit();  // ok to keep on going at this point
    }

    /**
     * clears the device discovery processes from this instance.
     */
    public void close() {
        // Unregisters the listener from every finder before closing; the finders themselves are
        // not closed here.
        for(DiscoveryNetwork network : networks) {
            if(network.isMissingFinder()) { continue; }
            Discovery finder = network.getDeviceFinder();
            finder.unregisterObserver(discoveryListener);
        }
        dataAccess.close();
        progress.close();
        // A null session is what isClosed reports, so no other method should be called afterwards.
        wbs = null;
    }

    public boolean isClosed() { return wbs == null; }

    /**
     * Obtains the {@link Discovery} instance for the network through a
     * {@link com.callazo.green.core.bacnet.discovery.CoreDiscoveryKey}.
     * @param network The CoreNetwork from which to obtain a {@link Discovery} instance.
     * @return An instance of {@link Discovery} that is not provably registered with the listener.
     * @throws CJException When the framework is unable to obtain a Discovery instance.
     */
    protected Discovery getDeviceFinderFor(CoreNetwork network) throws CJException {
        CoreDiscoveryKey discoveryKey = new CoreDiscoveryKey(network);
        return DiscoveryFactory.instance().getDiscovery(discoveryKey);
    }

    /**
     * Obtains the network ids for the current location node, though it will in turn search the location for
     * networks that are not discovered nor device networks.
     * @param location The node from which to search for networks.
     * @return a set of all network ids beneath this location object.
     */
    private Set<Integer> getNetworkIds(CoreNode location, boolean addRouterNetwork) {
        List<CoreNetwork> networks = getNetworks(location, addRouterNetwork);
        return getNetworkIds( networks );
    }

    private Set<Integer> getNetworkIds(List<CoreNetwork> networks) {
        // The HashSet drops duplicate numbers and keeps no order.
        Set<Integer> numbers = new HashSet<>();
        for (CoreNetwork network : networks) {
            numbers.add(network.getNetworkNumber());
        }
        return numbers;
    }

    private DiscoveryNetwork createDiscoveryNetwork(CoreNetwork network) {
        return new DiscoveryNetwork(network, network.getNetworkNumber());
    }

    /**
     * Obtains the CoreNetwork's for the current location node, though it will in turn search the location for
     * networks that are not discovered nor device networks.
     * @param location The starting location from which to search for CoreNetwork objects
     * @return A list of CoreNetwork objects beneath the provided starting location
     */
    private List<CoreNetwork> getNetworks(CoreNode location, boolean addRouterNetwork) {
        // Returns the networks to run discovery on. At root, the session's top-level networks; at
        // a site, its category-32768 children sorted; in both cases only undiscovered nodes of
        // type 202 or 300 are kept. Elsewhere the sub-networks from getSubNetworks are used, plus,
        // when addRouterNetwork is set, the undiscovered parent network of a hardware-device
        // location.
        List<CoreNetwork> myNetworks = new ArrayList<>();
        // A null location gives an immutable empty list.
        if(location == null) { return Collections.emptyList(); }
        if(location.getNodeType() == 5) {  // depends on whether we're at root or whether we're a more site-specific.
            final List topNets = CoreNetwork.findTopLevelNetworks(location.getSession());
            filterNetworkList(myNetworks, topNets);
            return myNetworks;
        } else if(location.getNodeType() == 105) {
            final List topNets = CoreNode.sort(location.getChildrenByCategory(32768));
            filterNetworkList(myNetworks, topNets);
            return myNetworks;
        }
        CoreNetwork[] subNets = getSubNetworks(location);
        for(int i = 0; i < subNets.length; i++) {
            if(subNets[i] != null) {
                myNetworks.add(subNets[i]);
            }
        }
        if(addRouterNetwork) {
            // also do discovery on the networks in which routers exist, but only if the discovery service hasn't found them already.
            CoreNetwork parentNetwork = getParentNetwork(location);
            if(parentNetwork != null && !parentNetwork.isDiscovered()) {
                myNetworks.add(parentNetwork);
            }
        }
        return myNetworks;
    }

    /**
     * Only node types 202 and 300 that are not yet discovered are added; every element is cast to
     * CoreNetwork first, and other types fall through the switch untouched.
     */
    private void filterNetworkList(List<CoreNetwork> myNetworks, List topNets) {
        for (Object net: topNets) {
            CoreNetwork myNetwork = (CoreNetwork) net;
            switch (myNetwork.getNodeType()) {
                case 202:
                case 300:
                    if (!myNetwork.isDiscovered()) {  // skip discovered networks
                        myNetworks.add(myNetwork);
                    }
                break;
            }
        }
    }

    /**
     * Returns the device's parent network when its media type counts as fast, otherwise null; a
     * non-device node always gives null.
     */
    private static CoreNetwork isFastNetwork( CoreNode device ) {
        CoreNetwork network = getParentNetwork( device );
        if(network != null && MediaTypeUtility.isFastMediaType(network.getMediaType())) {
            return network;
        } else {
            return null;
        }
    }

    /**
     * Only a CoreHWDevice has a parent network here; its parent is cast to CoreNetwork.
     */
    private static CoreNetwork getParentNetwork(CoreNode device) {
        CoreNetwork network = null;
        if (device instanceof CoreHWDevice ) {
            network = (CoreNetwork) device.getParent();
        }
        return network;
    }

    /**
     * Returns the node's own dbid when it sits on a fast network, so progress messages on that
     * network can name it; otherwise null.
     */
    private Long getFastDeviceDbid(CoreNode fastDevice) {
        CoreNetwork fastNetwork = isFastNetwork( fastDevice );
        if(fastNetwork != null) {
            return fastDevice.getDbidObject();
        }
        return null;
    }

    /**
     * Obtains an array CoreNetwork objects that are direct decedents of the current location.
     * @param location A search location to find network objects that are its children.
     * @return An array of network nodes that are children networks of the location.
     */
    public static CoreNetwork[] getSubNetworks(CoreNode location) {
        // An undiscovered node in category 32768 is its own single network. An undiscovered node
        // of type 233 or 305 gives its children of types 202 and 300 in child order. Anything
        // else, including discovered nodes, gives an empty array.
        if(location.isInCategory(32768) && !location.isDiscovered()) {
            CoreNetwork networkNode = (CoreNetwork)location;
            return new CoreNetwork[]{networkNode};
        } else if(location.getNodeType() == 233 ||
                  location.getNodeType() == 305) {
            if(!location.isDiscovered()) {
                List<CoreNode> networkNodes = location.getChildrenByType(new short[]{202, 300});
                CoreNetwork[] networkIds = new CoreNetwork[networkNodes.size()];
                for(int i = 0; i < networkIds.length; i++) {
                    networkIds[i] = (CoreNetwork)networkNodes.get(i);
                }
                return networkIds;
            }
        }
        return new CoreNetwork[0];
    }

    /**
     * Obtains the busy discovery process that has the lowest completion fraction.
     * @return Least advanced Discovery process or null when no busy processes exist.
     */
    public Discovery getLeastCompleteFinder() {
        // Starts at 1, and the comparison is strict, so a busy finder already at full completion
        // is never picked; for finders at 0.4 and 0.7 the one at 0.4 wins, and equal fractions
        // keep the first. The search covers every Discovery the factory holds.
        double least = 1d;
        Discovery leastFinder = null;
        for (Discovery finder : DiscoveryFactory.instance().getAllDiscovery()) {
            if (finder.isBusy()) {
                if (finder.getFractionCompleted() < least) {
                    least = finder.getFractionCompleted();
                    leastFinder = finder;
                }
            }
        }
        return leastFinder;
    }

    /**
     * Delegates to NetworkStatus for the node stored in the entry, so any busy node below it
     * counts.
     */
    private static boolean isDescendantBusy(DataEntry locationEntry) {
        CoreNode location  = (CoreNode) locationEntry.getAttribute(DiscoveryDataAttribute.CoreNode.attr());
        return new NetworkStatus().isDescendantBusy(location);
    }

    /**
     * A location counts busy when its device is affected by or busy with a network task, or is
     * uploading source files; failure to find the device counts as not busy.
     */
    private boolean isLocationBusy(CoreNode location) {
        try {
            CoreHWDevice deviceNode = (CoreHWDevice) location.findMyDevice();
            NetworkStatus networkStatus = new NetworkStatus();
            return networkStatus.isDeviceAffected(deviceNode) || networkStatus.isDeviceBusy(deviceNode) || SourceFileUploader.isUploading(deviceNode);
        } catch (CJException e) {
            return false;
        }
    }

    /**
     * Makes sure that the system is capable of processing discovered devices.  The auto-discovery clone drivers are
     * needed for discovery processing, so we have to make sure they are there.
     * @return True when the drivers exist and can be utilized for discovery processing.
     */
    public static boolean hasDiscoveryDrivers(CoreDataSession session) {
        // Both autodiscovery clone definitions must exist and each must resolve to a latest driver
        // definition; if either definition is missing, CoreNotFoundException gives false.
        try {
            // validate that the cloned drivers were both able to be found.

            DeviceDefinition routerDef = DeviceDefinition.getDefinitionByPath("/defs/core/autodiscoveryclones/bacnet_device_router_def");
            DeviceDefinition deviceDef = DeviceDefinition.getDefinitionByPath("/defs/core/autodiscoveryclones/bacnet_device_def");

            return CoreHWDevice.getLatestDriverDefinitionFromPattern(routerDef.getDriverPattern()) != null &&
                   CoreHWDevice.getLatestDriverDefinitionFromPattern(deviceDef.getDriverPattern()) != null;
        } catch (CoreNotFoundException e) {
            return false;
        }
    }

    /**
     * Sends each network's share of the routers' addresses to its finder's upload on the calling
     * thread; networks without a finder are passed over and invalid addresses are traced.
     */
    private void uploadAndWait(List<DataEntry> devices) {
        List<DeviceAddress> addresses = getAddresses(devices);
        for(DiscoveryNetwork network : networks) {
            if(!network.isMissingFinder()) {
                List<DeviceAddress> myAddresses = getAddressesFor(network.getDeviceFinder().getNet(),addresses);
                if(myAddresses.size() > 0) {
                    try {
                        network.getDeviceFinder().upload(myAddresses);
                    } catch (InvalidDeviceAddressException e) {
                        trace.error("Upload attempted on invalid address", e);
                    }
                }
            }
        }
    }

    private void setState(List<DataEntry> entries, UIState state) {
        for(DataEntry entry : entries) {
            setState(entry, state);
        }
    }

    /**
     * Writes the state attribute, null clearing it, and pushes an update for the entry id to the
     * listener; a CJException from the write skips the update.
     */
    private void setState(DataEntry entry, UIState state) {
        try {
            entry.setAttribute(DiscoveryDataAttribute.State.attr(), state);
            discoveryListener.update((Long)entry.getId());
        } catch (CJException e) {
            // no big deal
        }
    }

    /**
     * Makes one job per distinct address on this network whose discovery key names this network
     * node's dbid, so two networks with the same number stay apart. Jobs compare by address alone,
     * so a second entry at the same address is dropped even if its restriction differs, and the
     * first entry's restriction is used.
     */
    private List<QuickScanJob> getScanJobsForNetwork(DiscoveryNetwork discoveryNetwork, List<DataEntry> entries,
            boolean restrictToSingleEquipment)
    {
        List<QuickScanJob> filtered = new ArrayList<>(entries.size());
        for(DataEntry entry : entries) {
            DeviceAddress deviceAddress = getAddress(entry);
            if(deviceAddress != null && deviceAddress.getNetwork() == discoveryNetwork.getNumber()) {
                DiscoveryKey key = (DiscoveryKey) entry.getAttribute(DiscoveryDataAttribute.DiscoveryKey.attr());
                if(key.getNetworkDbid() == discoveryNetwork.getNode().getDbid()) {
                    Long restriction = null;
                    if(restrictToSingleEquipment) {
                        // getEquipmentRestriction checks isAvailable, so a restriction is only
                        // found while no process here is busy; otherwise the job scans the whole
                        // device.
                        restriction = getEquipmentRestriction(entry);
                    }
                    QuickScanJob job = new QuickScanJob(deviceAddress, restriction, discoveryNetwork.getDeviceFinder());
                    if(!filtered.contains(job)) {
                        filtered.add(job);
                    }
                }
            }
        }
        return filtered;
    }

    /**
     * Keeps the addresses whose network number equals network, in input order.
     */
    private static List<DeviceAddress> getAddressesFor(int network, List<DeviceAddress> addresses) {
        List<DeviceAddress> netAddr = new ArrayList<>(addresses.size());
        for(DeviceAddress address : addresses) {
            if(address.getNetwork() == network) {
                netAddr.add(address);
            }
        }
        return netAddr;
    }

    private DeviceAddress getAddress(DataEntry entry) {
        return (DeviceAddress) entry.getAttribute(DiscoveryDataAttribute.DeviceAddress.attr());
    }

    /**
     * Drops entries without an address and repeats of one address, keeping first order.
     */
    private List<DeviceAddress> getAddresses(List<DataEntry> devices) {
        List<DeviceAddress> addresses = new ArrayList<>(devices.size());
        for(DataEntry dev : devices) {
            DeviceAddress deviceAddress = getAddress(dev);
            if(deviceAddress != null && !addresses.contains(deviceAddress)) {
                addresses.add(deviceAddress);
            }
        }
        return addresses;
    }

    /**
     * Walks up through the data access parents, starting with the entry's parent, and returns the
     * nearest whose IsRouter attribute is Boolean.TRUE; null when none is.
     */
    private DataEntry getDeviceRouter(DataEntry entry) {
        for (entry = dataAccess.getParent(entry); entry != null; entry = dataAccess.getParent(entry)) {
            if (entry.getAttribute(DiscoveryDataAttribute.IsRouter.attr()) == Boolean.TRUE) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Searches the list of CoreEquipment and/or CoreDevice objects and finds all possible routers
     * that aren't imported.
     * @param devices The devices from which to find the unimported routers
     * @return the unimported routers that these objects exist within the architecture of.  If they are imported,
     * an empty list is returned.
     */
    private List<DataEntry> getUnimportedRoutersForDevices(List<DataEntry> devices) {
        // A HashSet gathers the routers, so devices behind one router upload it once; only a
        // router whose IsImported attribute is not Boolean.TRUE is kept, and the list order is not
        // defined.
        Set<DataEntry> routers = new HashSet<>();
        for(DataEntry dev : devices) {
            DataEntry router = getDeviceRouter(dev);
            if (router != null) {
                if( router.getAttribute(DiscoveryDataAttribute.IsImported.attr()) != Boolean.TRUE) {
                    routers.add(router);
                }
            }
        }
        return new ArrayList<>(routers);
    }

    /**
     * Rebuilds under this instance's lock only when the networks found now differ from the current
     * pairs; the router parent network is included here, unlike the message lookups.
     */
    private boolean validateDeviceFinder() {
        synchronized(this) {
            List<CoreNetwork> networks = getNetworks(location, true);
            if(isDeviceFindersChanged(networks)) {
                updateDeviceFinders(networks);
            }
        }
        return true;
    }

    /**
     * Drops the listener from old finders, then builds a new pair per network: the finder comes
     * from the factory, the listener is registered on it and a BacnetDiscoveryProgress is made for
     * it. A network whose finder cannot be obtained keeps a null finder. After the loop the
     * listener gets the cache manager, the timer shared under this location's dbid is fetched, the
     * progress object takes the new managers, and networks is replaced last.
     */
    private void updateDeviceFinders(List<CoreNetwork> currentCoreNetworks) {
        for(DiscoveryNetwork network : networks) {
            if(network.isMissingFinder()) { continue; }
            Discovery finder = network.getDeviceFinder();
            finder.unregisterObserver(discoveryListener);
        }

        CoreNetwork fastDeviceNetwork = isFastNetwork( location );
        List<DiscoveryNetwork> discoveryNetworks = new ArrayList<>();
        List<Discovery> finders = new ArrayList<>();
        List<BacnetDiscoveryProgress> progressListeners = new ArrayList<>();
        for(CoreNetwork networkNode : currentCoreNetworks) {
            DiscoveryNetwork network = createDiscoveryNetwork(networkNode);
            discoveryNetworks.add(network);
            try {
                Discovery finder = getDeviceFinderFor(network.getNode());
                network.deviceFinder = finder;
                finders.add(finder);
                finder.registerObserver(discoveryListener);
                BacnetDiscoveryProgress progListener = new BacnetDiscoveryProgress(wbs);
                progressListeners.add(progListener);
                // The location's own dbid is set only on the progress of the fast network it sits
                // on; other networks skip the setting.
                if( network.getNode().equals(fastDeviceNetwork)) {
                    // On a fast network, mark the location's device as the device to be affected, so that the
                    // message can be for that particular device.
                    progListener.setMyDeviceDbid( getFastDeviceDbid( location ));
                }
                progListener.setDeviceFinder( finder );
            } catch(CJException ignored) {
                // permit null finder; many service routines which don't need discovery can still use this
                // in order to build progress objects.
                if(!network.isMissingFinder()) {
                    network.getDeviceFinder().unregisterObserver(discoveryListener);
                    network.deviceFinder = null;
                }
            }
        }

        // set the cache manager based on this...
        discoveryListener.setCache(wbs.getDiscoveryCacheManager());

        Discovery[] deviceFinderArray = new Discovery[finders.size()];
        finders.toArray( deviceFinderArray );

        BacnetDiscoveryProgress[] progressListenerArray = new BacnetDiscoveryProgress[progressListeners.size()];
        progressListeners.toArray( progressListenerArray );

        // getTimer returns an existing timer for this key unchanged, so the finders passed here
        // only take effect the first time a key is used.
        WebDiscoverDevicesTimer timer = WebDiscoverDevicesTimer.getTimer(String.valueOf(location.getDbidObject()), deviceFinderArray);

        // This closes the previous managers before taking the new ones.
        progress.setProgressManagers( progressListenerArray, timer);
        networks = discoveryNetworks;
    }

    /**
     * Changed means a different count, a current network with no pair of the same dbid, or a pair
     * needing refresh. For example, one network replaced by another gives equal counts but no
     * matching dbid, so the result is true.
     */
    private boolean isDeviceFindersChanged(List<CoreNetwork> checkNetworks) {
        if(checkNetworks.size() != networks.size()) {
            return true;
        } else {
            for(CoreNetwork networkNode : checkNetworks) {
                DiscoveryNetwork discoveryNetwork = getDiscoveryNetwork(networkNode);
                if(discoveryNetwork == null || discoveryNetwork.isRefreshNeeded()) {
                    return true;
                }
            }
            return false;
        }
    }

    private DiscoveryNetwork getDiscoveryNetwork(CoreNetwork networkNode) {
        for(DiscoveryNetwork network : networks) {
            if(network.getNode().getDbid() == networkNode.getDbid()) {
                return network;
            }
        }
        return null;
    }

    /**
     * Builds rows in a fixed order: program number for a logic mismatch (same value on both
     * sides), then reference name, file name, download signature except for driver mismatches,
     * modification date, serial number, device type and memory download time, each only when
     * present. A spacer closes the group only when at least one row was added.
     */
    private List<Mismatch> buildDetailInfo(MismatchDetails details, PropertyResource propertyResource) {
        List<Mismatch> mismatches = new ArrayList<>();

        if( details.getType() == MismatchType.LOGIC) {
            String programNumber = String.valueOf(details.getProgramNumber());
            addMismatch( mismatches, propertyResource, "Program_Number", programNumber, programNumber);
        }

        MismatchPair referenceNamePair = details.getReferenceName();
        if(referenceNamePair != null) {
            addMismatch( mismatches, propertyResource, "Reference_Name", referenceNamePair );
        }

        MismatchPair fileNamePair = details.getFileName();
        if ( fileNamePair != null ) {
            addMismatch( mismatches, propertyResource, "File_Name", fileNamePair );
        }

        MismatchPair downloadSignaturePair = details.getDownloadSignature();
        if ( downloadSignaturePair != null && details.getType() != MismatchType.DRIVER) {
            addMismatch( mismatches, propertyResource, "Download_Signature", downloadSignaturePair );
        }

        MismatchPair modificationDatePair = details.getModificationDate();
        if ( modificationDatePair != null ) {
            // Dates go through helpers that blank unset values, while the other pairs pass their
            // strings straight through.
            String dbModificationDate = getDbModificationDate( modificationDatePair );
            String moduleModificationDate = getModuleModificationDate( modificationDatePair );
            addMismatch( mismatches, propertyResource, "Modification_Date", dbModificationDate, moduleModificationDate);
        }

        MismatchPair serialNumberPair = details.getSerialNumber();
        if (serialNumberPair != null) {
            addMismatch( mismatches, propertyResource, "Device_Serial_Number", serialNumberPair );
        }

        MismatchPair deviceTypePair = details.getDeviceType();
        if (deviceTypePair != null) {
            addMismatch( mismatches, propertyResource, "Device_Type", deviceTypePair );
        }

        MismatchPair memoryDownloadTimePair = details.getMemoryDownloadTime();
        if ( memoryDownloadTimePair != null ) {
            // Both download times are parsed as GMT dates before display rather than shown as raw
            // strings.
            String dbMemoryDownloadTime = getDbMemoryDownloadTime( memoryDownloadTimePair );
            String moduleMemoryDownloadTime = getModuleMemoryDownloadTime( memoryDownloadTimePair );
            addMismatch( mismatches, propertyResource, "Memory_Download_Timestamp", dbMemoryDownloadTime, moduleMemoryDownloadTime);
        }

        if(mismatches.size() > 0) {
            mismatches.add(Mismatch.SPACER);
        }
        return mismatches;
    }


    /**
     * Unpacks the pair's database and module strings into the server and field columns.
     */
    private void addMismatch( List<Mismatch> mismatches, PropertyResource propertyResource, String propertyKey,
                              MismatchPair mismatchPair )
    {
        addMismatch( mismatches, propertyResource, propertyKey, mismatchPair.getDbString(), mismatchPair.getModuleString() );
    }

    private void addMismatch( List<Mismatch> mismatches, PropertyResource propertyResource, String propertyKey,
                              String serverValue, String fieldValue )
    {
        // Rows built here have no fourth argument, unlike the driver header rows.
        mismatches.add(new Mismatch(
                createMismatchLabel(propertyResource, propertyKey),
                serverValue,
                fieldValue
        ));
    }

    @NotNull
    private String createMismatchLabel( PropertyResource propertyResource, String propertyKey ) {
        // Each label is the localized text for the key followed by a colon.
        return propertyResource.lookup(propertyKey) + ":";
    }

    /**
     * Empty string when the date is null or lies at zero milliseconds GMT, so an unset date shows
     * blank rather than the epoch.
     */
    private String getDbModificationDate(MismatchPair modificationDatePair) {
        String str = "";
        java.util.Date dbDate = modificationDatePair.getDbDate();
        if (dbDate != null && CJTimeStamp.getMillisAtGmt(dbDate)!=0L) {
            str = dbDate.toString();
        }
        return str;
    }

    /**
     * Same rule as the database side: null or zero milliseconds GMT gives an empty string.
     */
    private String getModuleModificationDate( MismatchPair modificationDatePair ) {
        String str = "";
        java.util.Date moduleDate = modificationDatePair.getModuleDate();
        if (moduleDate!=null && CJTimeStamp.getMillisAtGmt(moduleDate)!=0L) {
            str = moduleDate.toString();
        }
        return str;
    }

    /**
     * A null database string shows as "0"; otherwise it is parsed as a GMT date and printed.
     */
    private String getDbMemoryDownloadTime(MismatchPair memoryDownloadTimePair) {
        if (memoryDownloadTimePair.getDbString()!=null) {
            return CJTimeStamp.getDateAtGmt(memoryDownloadTimePair.getDbString()).toString();
        }
        return "0";
    }

    private String getModuleMemoryDownloadTime(MismatchPair memoryDownloadTimePair) {
        return CJTimeStamp.getDateAtGmt(memoryDownloadTimePair.getModuleString()).toString();
    }

    /**
     * Background deep scan: threaded hands each finder the addresses on its own network and logs
     * invalid ones; done is supplied by checkDeepStatus.
     */
    private static class WebDeepScanner extends ThreadedFollowUpAction {
        List<DeviceAddress> addresses;
        List<DiscoveryNetwork> finders;

        private WebDeepScanner(List<DiscoveryNetwork> finders, List<DeviceAddress> addresses) {
            this.finders = finders;
            this.addresses = addresses;
        }

        @Override
        public void threaded() {
            for(DiscoveryNetwork network : finders) {
                if(network.isMissingFinder()) { continue; }
                Discovery finder = network.getDeviceFinder();
                try {
                    List<DeviceAddress> myAddresses = getAddressesFor(finder.getNet(), addresses);
                    if(myAddresses.size() > 0) {
                        finder.deepScan(myAddresses);
                    }
                } catch (InvalidDeviceAddressException e) {
                    trace.error("deepScan attempted on invalid address", e);
                }
            }
        }
    }

    /**
     * One quick scan of one address on one finder, with an optional equipment restriction. run
     * catches invalid addresses, zombie sessions and runtime faults, so a failing job does not
     * stop the pool it runs in.
     */
    private static class QuickScanJob implements Runnable {
        DeviceAddress address;
        Discovery finder;
        Long restriction;

        private QuickScanJob(DeviceAddress address, Long restriction, Discovery finder) {
            this.address = address;
            this.restriction = restriction;
            this.finder = finder;
        }

        @Override
        public void run() {
            try {
                finder.quickScan(address, restriction);
            } catch (CoreDataSession.ZombieException e) {
                // already closed; indicate nothing to see here
            } catch (InvalidDeviceAddressException e) {
                trace.error("quickScan attempted on invalid address", e);
            } catch(RuntimeException e) {
                CJProduct.logFault("Failed to check status of device " + address, e);
            }
        }

        /**
         * Equality and hash use the address only, which getScanJobsForNetwork relies on to drop
         * duplicates.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            QuickScanJob that = (QuickScanJob) o;

            if (!address.equals(that.address)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            return address.hashCode();
        }
    }

    /**
     * Runs the quick-scan jobs for one network number. A scanner with more than one job claims the
     * number in the static scanningNetworks set and releases it in done; a single-job scanner
     * neither claims nor checks, so it can run beside a larger scan.
     */
    private static class WebQuickScanner  extends ThreadedFollowUpAction {
        public static Set<Integer> scanningNetworks = new HashSet<>();
        List<QuickScanJob> addresses;
        int net;

        private WebQuickScanner(int net, List<QuickScanJob> addresses) throws CJException {
            this.net = net;
            this.addresses = addresses;
            if(addresses.size() > 1) {
                synchronized (scanningNetworks) {
                    // Checked and added under the set's lock, so two multi-job scanners cannot
                    // claim one number at once.
                    if (scanningNetworks.contains(net)) {
                        throw new CJException("Already scanning on network " + net);
                    } else {
                        scanningNetworks.add(net);
                    }
                }
            }
        }

        @Override
        public void threaded() {
            // A single job runs on the scanner's own thread with no pool.
            if(addresses.size() == 1) {
                addresses.get(0).run();
            } else {
                // Control the scan rate.  Our objective isn't to check all of the BACnet devices on the network; it is to check the appropriate devices on the network.
                final ExecutorService pool = new ThreadPoolExecutor(5, 5, 0L, TimeUnit.MILLISECONDS,
                        new LinkedBlockingQueue<>(100), new NamedDefaultThreadFactory("WebQuickScanner"),
                        new ThreadPoolExecutor.DiscardPolicy());
                // The pool has five fixed threads and a queue of 100 with DiscardPolicy: a job
                // submitted while five run and 100 wait is dropped without error.
                for (QuickScanJob address : addresses) {
                    pool.execute(address);
                }
                try {
                    // shutdown lets submitted jobs finish; the wait ends after ten minutes or on
                    // interrupt, and jobs still running are not cancelled by it.
                    pool.shutdown();
                    pool.awaitTermination(10, TimeUnit.MINUTES);
                } catch (InterruptedException e) {
                    // can move on and finish more cleanup.
                }
            }
        }

        @Override
        public void done() {
            // Releases the number only in the multi-job case that claimed it.
            synchronized (scanningNetworks) {
                if(addresses.size() > 1) {
                    scanningNetworks.remove(net);
                }
            }
        }
    }

    /**
     * Background upload: each finder receives the addresses on its own network; done is supplied
     * by uploadMemory.
     */
    private static class WebUploader extends ThreadedFollowUpAction {
        List<DeviceAddress> addresses;
        List<DiscoveryNetwork> finders;
        WebBrowserSession wbs;

        private WebUploader(List<DiscoveryNetwork> finders, List<DeviceAddress> addresses, WebBrowserSession wbs) {
            this.finders = finders;
            this.addresses = addresses;
            this.wbs = wbs;
        }

        @Override
        public void threaded() {
            for(DiscoveryNetwork network : finders) {
                try {
                    if(network.isMissingFinder()) { continue; }
                    Discovery finder = network.getDeviceFinder();
                    List<DeviceAddress> myAddresses = getAddressesFor(finder.getNet(),addresses);
                    if(myAddresses.size() > 0) {
                        finder.upload(myAddresses);
                    }
                } catch (InvalidDeviceAddressException e) {
                    trace.error("Upload attempted on invalid address", e);
                }
            }
        }
    }

    /**
     * Tracks the locating phase after a broadcast. startTimer registers it on its finders and
     * starts a thread that keeps locating while a matching device keeps showing up within each
     * TIMEOUT pause, up to about MAX_WAIT after the last start. Timers are shared per key in the
     * static locatingNetworks map, and that map's lock also guards the locating flag and
     * registration.
     */
    private static class WebDiscoverDevicesTimer implements Runnable, DiscoveryObserver {
        /**
         * Shared timer with no finders, used before the first rebuild; a start on it still runs
         * one TIMEOUT pause before locating ends, since nothing can report a device.
         */
        public static final WebDiscoverDevicesTimer NO_OP = new WebDiscoverDevicesTimer(new Discovery[0]);
        /**
         * Longest time, in ms after the timer was started, that locating goes on while devices are still found.
         */
        public static final int MAX_WAIT = 60000;

        /**
         * If a new device/network is found within this time frame, count it as 'still locating'
         */
        public static final int TIMEOUT = 5000;

        public static Map<String, WebDiscoverDevicesTimer> locatingNetworks = new HashMap<>();
        Discovery[] finders;
        long startTime;
        boolean locating = false;
        boolean foundDevice = false;

        private WebDiscoverDevicesTimer(Discovery[] finders) {
            this.finders = finders;
        }

        /**
         * Returns the timer stored for key, creating it with finders only if none exists.
         */
        public static WebDiscoverDevicesTimer getTimer(String key, Discovery[] finders) {
            synchronized (locatingNetworks) {
                WebDiscoverDevicesTimer existingTimer = locatingNetworks.get(key);
                if(existingTimer == null) {
                    existingTimer = new WebDiscoverDevicesTimer(finders);
                    locatingNetworks.put(key, existingTimer);
                }
                return existingTimer;
            }
        }

        /**
         * Only NEW reports count. A finder on the global number -1 counts only routers; any other
         * finder counts a device on its own network. Setting foundDevice keeps the timer thread
         * going for another pause.
         */
        @Override
        public void changed(DeviceData bean) {
            if( bean.getCoreState() == DiscoveryState.NEW) {
                for(Discovery finder : finders) {
                    if(finder.getNet() == -1) {
                        if(bean.isRouter()) {
                            foundDevice = true; // a router was found while searching for routers
                        }
                    } else if(finder.getNet() == bean.getNet()) {
                        foundDevice = true; // a device was found on this finder's network
                    }
                }
            }
        }

        public void phased(Phase from, Phase to, Discovery finder) {
            // Don't care
        }

        public boolean isLocating() {
            return locating;
        }

        /**
         * Gives t/(t+TIMEOUT) for t ms since start: after 5000 ms it is 0.5, after 15000 ms 0.75,
         * approaching but never reaching 1 while locating; 1 once locating ends.
         */
        public float getPercentage() {
            if(isLocating()) {
                float timeSpent = new Date().getTime() - startTime;
                float pastTimeouts = (timeSpent/TIMEOUT) + 1;
                return timeSpent/(pastTimeouts*TIMEOUT);
            }
            return 1; // 100%  I'm done.
        }

        /**
         * Each call moves startTime forward, extending the MAX_WAIT window; only the first call
         * while idle registers the observers and starts the thread.
         */
        public void startTimer() {
            synchronized(locatingNetworks) {
                startTime = new Date().getTime();
                if(locating) {
                    return;
                }
                locating = true;
                for( Discovery finder : finders) {
                    finder.registerObserver(this);
                }
                new Thread(this).start();
            }
        }

        /**
         * Simple timer that runs until no device is found within TIMEOUT
         */
        @Override
        public void run() {
            // The finally block clears locating and removes the observers under the map lock, even
            // if the wait throws.
            try {
                waitForDeviceTimeout();
            } finally {
                synchronized (locatingNetworks) {
                    locating = false;
                    for( Discovery finder : finders) {
                        finder.unregisterObserver(this);
                    }
                }
            }
        }

        /**
         * Sets foundDevice before the first pass so at least one pause happens. Each pass clears
         * the flag, pauses TIMEOUT, and repeats only if changed set it again meanwhile; it also
         * stops once more than MAX_WAIT has passed since startTime. With one device found 3 s in
         * and none after, it ends after two pauses, about 10 s.
         */
        private void waitForDeviceTimeout() {
            foundDevice = true;
            while(foundDevice) {
                foundDevice = false; // reset and try again with this value...
                timedPause(TIMEOUT);
                if(MAX_WAIT < new Date().getTime() - startTime) {
                    break; // not willing to go over roughly this...
                }
            }
        }

        /**
         * Sleeps in 500 ms steps with interrupts swallowed; the step count is ms/500 rounded down,
         * so 5000 gives ten steps and 1200 gives two, 1000 ms.
         */
        private void timedPause(int ms) {
            if(ms <= 500) {
                try { Thread.sleep(ms); }catch(InterruptedException e) { /* ignored */}
            } else {
                int times = ms/500;
                for(int i = 0; i < times; i++) {
                    try { Thread.sleep(500); }catch(InterruptedException e) { /* ignored */}
                }
            }
        }
    }

    /**
     * Blocks a caller until a finder reports one dbid. changed ignores EXISTING reports and other
     * dbids, stores the matching report and wakes the waiter under the same monitor.
     */
    private static class WaitForNotification implements DiscoveryObserver {
        Object waitForMe = new Object();
        Long dbid;
        DeviceData data;

        public WaitForNotification(Long dbid) {
            this.dbid = dbid;
        }

        /**
         * Returns at once if the data arrived before waiting began, which the check under the
         * monitor catches. Otherwise waits up to 300000 ms and throws CJException if the timer
         * expired; an interrupt ends the wait with whatever data is set.
         */
        public void startWaiting() throws CJException {
            synchronized (waitForMe) {
                if(data == null) {
                    long time = 1000 * 60 * 5;  // length of time to wait for this scan: 5 minutes
                    CJTimer waitTimer_Core = new CJTimer(time);
                    try  {
                        waitTimer_Core.waitUntilExpired( waitForMe );
                        if( waitTimer_Core.expired()) {
                            throw new CJException("DeviceFinder failed to respond after " + time + " ms");
                        }
                    } catch (InterruptedException e) {
                        // interrupted; stop waiting
                    }
                }
            }
        }

        public DeviceData getData() { return data; }

        @Override
        public void changed(DeviceData bean) {
            if( bean.getCoreState() == DiscoveryState.EXISTING) return;
            if(bean.getDbid().equals(dbid)) {
                synchronized (waitForMe) {
                    data = bean;
                    waitForMe.notifyAll();
                }
            }
        }

        public void phased(Phase from, Phase to, Discovery finder) {
            // Don't care
        }
    }

    /**
     * Fixed snapshot handed out by getProgress while the Rnet connection is busy; only the error
     * flag can change after construction.
     */
    private static class StaticProgressManager implements ProgressManager {
        String msg;
        String phaseText;
        String type;
        float percentage;
        boolean error;
        boolean busy;

        private StaticProgressManager(String msg, String phaseText, String type, float percentage, boolean error, boolean busy) {
            this.msg = msg;
            this.phaseText = phaseText;
            this.type = type;
            this.percentage = percentage;
            this.error = error;
            this.busy = busy;
        }

        @Override
        public String getMsg() { return msg; }
        @Override
        public float getPercentage() { return percentage; }
        @Override
        public String getProgressType() { return type; }
        @Override
        public String getPhaseText() { return phaseText; }
        @Override
        public boolean isErrorExists() { return error; }
        @Override
        public void setErrorExists(boolean hasError) { this.error = hasError; }
        @Override
        public boolean isBusy() { return busy; }
    }

    /**
     * Merges the progress of every finder at the location with the locating timer. When no process
     * is busy, phase text and type fall back to the timer's locating state and then to the
     * quick-status message.
     */
    private static class CombinedProgressManager implements ProgressManager {
        private BacnetDiscoveryProgress[] progressManagers = new BacnetDiscoveryProgress[0];
        private WebDiscoverDevicesTimer timer = WebDiscoverDevicesTimer.NO_OP;
        boolean isRouterDiscovery = false; // true when discovering from root
        String quickStatusMessage = "";
        PropertyResource resource;

        public void setResource(PropertyResource resource) { this.resource = resource; }
        public void setRouterDiscovery(boolean isRouterDiscovery) { this.isRouterDiscovery = isRouterDiscovery; }
        /**
         * Closes the managers being replaced before storing the new ones; the timer is replaced
         * with them.
         */
        public void setProgressManagers(BacnetDiscoveryProgress[] progressManagers, WebDiscoverDevicesTimer timer) {
            close();
            this.progressManagers = progressManagers;
            this.timer = timer;
        }
        /**
         * timer is the shared no-op timer until setProgressManagers has run. The constructor calls
         * validateDeviceFinder, which sets it when networks are found.
         */
        public void startTimer() { timer.startTimer(); }

        public void setQuickStatusProgress(String message) {

            if (message == null || message.length() == 0) {
                quickStatusMessage = "";
            } else {
                // Non-empty messages are keys looked up in the resource; null or empty clears the
                // text.
                quickStatusMessage = resource.lookup(message);
            }
        }

        @Override
        public String getMsg() {
            ProgressManager least = getLeastComplete();
            return (least == null ? "" : least.getMsg());
        }

        @Override
        public String getPhaseText() {
            // With no managers the connection text is shown; otherwise the least complete busy
            // manager decides, then the locating timer, then the quick-status text.
            if (progressManagers.length == 0) {
                return resource.lookup("Discovery_Invalid_Connection");
            } else {
                ProgressManager least = getLeastComplete();
                if (least == null) {
                    if (timer.isLocating()) {
                        if( isRouterDiscovery) {
                            return resource.lookup("Discovering_Routers_Phase");
                        } else {
                            return resource.lookup("Discovering_Controllers_Phase");
                        }
                    } else {
                        return quickStatusMessage;
                    }
                } else {
                    return least.getPhaseText();
                }
            }
        }

        public Phase getPhase() {
            BacnetDiscoveryProgress least = getLeastComplete();
            // NORMAL when no manager is busy.
            return (least == null) ? Phase.NORMAL : least.getPhase();
        }

        @Override
        public String getProgressType() {
            ProgressManager least = getLeastComplete();
            if(least == null) {
                // DISCOVERY is reported only while the timer is locating and no manager is busy;
                // otherwise an empty type.
                return (timer.isLocating() ? "DISCOVERY" : "");
            } else {
                return least.getProgressType();
            }
        }

        @Override
        public float getPercentage() {
            // Averages busy managers pairwise as they are met: the first sets the total and is
            // averaged with itself, and each later one is averaged with the running total, so
            // later managers weigh more. For 0.2, 0.6 and 0.8 the total goes 0.2, 0.4, 0.6. With
            // none busy the total stays 1, and then the timer's percentage is shown while it is
            // locating.
            float totalPct = 1;
            boolean uninitialized = true;
            for(BacnetDiscoveryProgress progress : progressManagers) {
                if(progress.isBusy()) {
                    if(uninitialized) {
                        totalPct = progress.getPercentage();
                        uninitialized = false;
                    }

                    float progressPct = progress.getPercentage();
                    totalPct = (totalPct + progressPct)/2f; // okay; smallest impact with multiple uploads
                }
            }
            if(progressManagers.length == 0) totalPct = 1;
            if(totalPct == 1f && timer.isLocating()) {
                totalPct = timer.getPercentage();
            }
            return totalPct;
        }

        @Override
        public boolean isBusy() {
            for(BacnetDiscoveryProgress progress : progressManagers) {
                if(progress.isBusy()) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean isErrorExists() {
            // True when any manager reports an error, even one that is not busy.
            for(BacnetDiscoveryProgress progress : progressManagers) {
                if(progress.isErrorExists()) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void setErrorExists(boolean hasError) {
            // Passes the flag to every manager, busy or not.
            for(BacnetDiscoveryProgress progress : progressManagers) {
                progress.setErrorExists(hasError);
            }
        }

        /**
         * Also run by setProgressManagers on the set being replaced, and by the outer close.
         */
        public void close() {
            for(BacnetDiscoveryProgress progress : progressManagers) {
                progress.close();
            }
        }

        /**
         * Among busy managers, this picks the one with the smallest percentage, and the strict
         * comparison keeps the first of equal values. It returns null when none is busy, which
         * callers read as "no process running".
         */
        private BacnetDiscoveryProgress getLeastComplete() {
            BacnetDiscoveryProgress leastComplete = null;
            float lowestCompletedValue = Float.MAX_VALUE;
            for(BacnetDiscoveryProgress progress : progressManagers) {
                float progressPct = progress.getPercentage();
                if(progressPct < lowestCompletedValue && progress.isBusy()) {
                    lowestCompletedValue = progressPct;
                    leastComplete = progress;
                }
            }
            return leastComplete;
        }
    }
}
