/*
 * Runs CCN device discovery and mismatch resolution for one CCN group, sharing one instance per
 * group through a static map keyed by the group's dbid; instance() first drops inactive entries,
 * then reuses or builds one. A discovery takes the discovery lock, expands address ranges, checks
 * the connection, pauses change observation, gives the manager a context built on per-thread
 * sessions, and finally closes those sessions, reports completion and resumes observation.
 * Mismatch resolution follows the same pattern under its own lock. Observers join two notifiers
 * and get current progress at once if a discovery is running.
 */
package com.callazo.green.ccn.discovery;

import com.callazo.green.ccn.CcnConnection;
import com.callazo.green.ccn.CcnDevice;
import com.callazo.green.ccn.CcnDiscovery;
import com.callazo.green.ccn.CcnEquipment;
import com.callazo.green.ccn.CcnFactory;
import com.callazo.green.ccn.CcnNetwork;
import com.callazo.green.ccn.discovery.autodownload.AutoDownloadableDeviceWalkerRule;
import com.callazo.green.ccn.discovery.autodownload.AutoDownloadableTasksRule;
import com.callazo.green.ccn.discovery.notification.CcnDiscoveryObserverNotifier;
import com.callazo.green.ccn.discovery.notification.CcnDiscoverySkipper;
import com.callazo.green.ccn.discovery.notification.CcnTableDiscoveryObserverNotifier;
import com.callazo.green.ccn.discovery.notification.DiscoveryChangeManager;
import com.callazo.green.comm.ccn.CcnAddress;
import com.callazo.green.comm.ccn.CcnTableDiscoveryObserver;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.CcnException;
import com.callazo.green.core.ccn.DiscoveryUsers;
import com.callazo.green.core.ccn.exceptions.CcnDiscoveryException;
import com.callazo.green.core.data.CoreCcnGroup;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.data.walker.NodeWalkerRule;
import com.callazo.green.core.download.api.TaskSet;
import com.callazo.green.core.download.impl.Downloader;
import com.callazo.green.core.download.impl.NetworkTaskMonitorProgressComplete;
import com.callazo.green.core.download.impl.collectors.DownloadableTasksRule;
import com.callazo.green.core.equipmentbuilder.TraceStatusObserver;
import com.callazo.green.core.ui.UserSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class StandardCcnDiscovery implements CcnDiscovery
{
    public static NodeWalkerRule AUTODOWNLOAD = new AutoDownloadableDeviceWalkerRule();
    public static DownloadableTasksRule TASKS_AUTODOWNLOAD = new AutoDownloadableTasksRule();

    private static final CJTrace trace = new CJTrace(StandardCcnDiscovery.class);

    /**
     * Guarded by synchronizing on the map itself in instance and cleanUpInactive; an entry
     * survives pruning only while its discovery is observed, discovering or resolving.
     */
    public static final Map<Long, StandardCcnDiscovery> instances = new HashMap<>();

    /**
     * Trace-backed status observer handed to the manager as its discovery observer on each
     * discovery run.
     */
    TraceStatusObserver client = new TraceStatusObserver(trace );

    private UserSession userSession;
    /**
     * Held for the whole of a discovery; isDiscovering reads its locked state, so other threads
     * see a running discovery through it.
     */
    private final ReentrantLock discoveryLock = new ReentrantLock();
    /**
     * Held while a mismatch is resolved, which keeps this instance active and stops
     * cleanUpInactive from removing it.
     */
    private final ReentrantLock mismatchLock = new ReentrantLock();

    private DiscoveryChangeManager changeManager;
    private CcnDiscoveryObserverNotifier notifier = new CcnDiscoveryObserverNotifier();
    private CcnTableDiscoveryObserverNotifier tableNotifier = new CcnTableDiscoveryObserverNotifier();
    private CcnDiscoverySkipper skipper;
    private final DiscoveryUsers discoveryUsers = new DiscoveryUsers();

    private CcnNetwork ccnNetwork;
    private DiscoveryManager manager;

    /**
     * The factory from this initializer is replaced by the one passed to the constructor.
     */
    DiscoveredDeviceFactory discoveredDeviceFactory = new DiscoveredDeviceFactory();

    public StandardCcnDiscovery(UserSession userSession, CcnNetwork ccnNetwork, DiscoveryManager manager, DiscoveryChangeManager changeManager, CcnDiscoverySkipper skipper, DiscoveredDeviceFactory discoveredDeviceFactory)
    {
        this.userSession = userSession;
        this.ccnNetwork = ccnNetwork;
        this.manager = manager;
        this.skipper = skipper;
        this.changeManager = changeManager;
        this.discoveredDeviceFactory = discoveredDeviceFactory;
        // The change manager reports to the same notifier that discovery uses, and observation
        // starts as soon as the instance is built.
        this.changeManager.setObserver(notifier);
        this.changeManager.startObserving();
    }

    public static StandardCcnDiscovery instance(CoreCcnGroup ccnGroup)
    {
        synchronized (instances)
        {
            // Pruning first means a group whose previous instance went idle gets a newly built one
            // with its own network, managers and notifiers.
            cleanUpInactive();
            return findOrCreateDiscovery(ccnGroup);
        }
    }

    private static StandardCcnDiscovery findOrCreateDiscovery(CoreCcnGroup ccnGroup)
    {
        Long key = ccnGroup.getDbidObject();
        StandardCcnDiscovery discovery = instances.get(key);
        if (discovery == null)
        {
            discovery = createNewDiscovery(ccnGroup);
            instances.put(key, discovery);
        }
        return discovery;
    }

    private static StandardCcnDiscovery createNewDiscovery(CoreCcnGroup ccnGroup)
    {
        // The group's parent must be a site node; otherwise the cast throws.
        CoreSiteNode site = (CoreSiteNode) ccnGroup.getParent();
        UserSession userSession = ccnGroup.getSession().getUserSession();

        CcnNetwork network = CcnFactory.instance().createCcnNetwork(ccnGroup);
        DiscoveryManager manager = new DiscoveryManager(userSession);
        DiscoveryChangeManager changeListener = new DiscoveryChangeManager(site);
        CcnDiscoverySkipper skipper = new CcnDiscoverySkipper();
        DiscoveredDeviceFactory discoveredDeviceFactory = new DiscoveredDeviceFactory();


        return new StandardCcnDiscovery(userSession, network, manager, changeListener, skipper, discoveredDeviceFactory);
    }

    public static void cleanUpInactive()
    {
        synchronized (instances)
        {
            // Keys are copied so entries can be removed without disturbing iteration over the live
            // key set.
            List<Long> keys = new ArrayList<>(instances.keySet());
            for (Long key : keys)
            {
                StandardCcnDiscovery discovery = instances.get(key);
                if (!discovery.isActive()) {instances.remove(key);}
            }
        }
    }

    /**
     * Active while any observer is registered, a discovery runs or a mismatch is being resolved;
     * when none holds, cleanUpInactive drops the instance.
     */
    private boolean isActive() { return notifier.isObserved() || isDiscovering() || isResolving(); }

    private boolean isResolving()
    {
        return mismatchLock.isLocked();
    }

    public void skipDiscoveryForBus(int bus)
    {
        skipper.skipBus(bus);
    }

    public void cancelDiscovery()
    {
        // Cancelling only sets flags while a discovery runs, so a cancel with none running is
        // ignored; each new discovery resets both flags to false.
        if (isDiscovering())
        {
            skipper.setCancelled(true);
            tableNotifier.setCancelled(true);
        }
    }

    public boolean isDiscovering()
    {
        return discoveryLock.isLocked();
    }

    public void register(CcnDiscoveryObserver observer, CcnTableDiscoveryObserver tableObserver)
    {
        notifier.register(observer);
        tableNotifier.register(tableObserver);
        // A late observer is caught up with the current attempt and step counts only; earlier
        // notifications are not replayed.
        if (isDiscovering())
        {
            observer.attempt(manager.getCurrentAttempt());
            observer.reportProgress(manager.getTotalSteps(),manager.getTotalStepsCompleted());
        }

    }

    public void unregister(CcnDiscoveryObserver observer, CcnTableDiscoveryObserver tableObserver)
    {
        notifier.unregister(observer);
        tableNotifier.unregister(tableObserver);
    }

    public List<CcnDiscoveredDevice> getDiscoveredDevices()
    {
        List<CcnDiscoveredDevice> devices = new ArrayList<>();
        // Database errors are swallowed, so the caller gets whatever devices were collected before
        // the failure, possibly an empty list.
        try (CoreDataSession coreDataSession = openDataSession())
        {
            // The stored network is translated into this session before its devices are read.
            List<CcnDevice> deviceNodes = getCcnNetwork(coreDataSession).getAllDevices();

            // One discovered device per piece of equipment attached to each device
            for (CcnDevice ccnDevices : deviceNodes)
            {
                // A device with no attached equipment adds nothing to the list.
                List<CcnEquipment> equipmentList = ccnDevices.getAttachedEquipment();
                for (CcnEquipment equipmentNode : equipmentList)
                {
                    CcnDiscoveredDevice discoveredDevice = discoveredDeviceFactory.createForDevice(ccnDevices, equipmentNode);
                    devices.add(discoveredDevice);
                }
            }
        }
        catch (CoreDatabaseException e)
        {
            // wasn't able to read from the database
        }


        return devices;
    }

    public boolean downloadDevices() throws CJException
    {
        // only works if CCN is not doing discovery
        if (isDiscovering()) return false;

        NetworkTaskMonitorProgressComplete progress = new NetworkTaskMonitorProgressComplete(userSession, true);
        Downloader downloader = new Downloader(progress, userSession);

        try ( CoreDataSession coreDataSession = openDataSession())
        {
            // The download target is the site node resolved from the network as seen in this
            // session.
            CoreSiteNode site = CcnFactory.instance().createCcnCoreNodeResolver().toCoreSiteNode(ccnNetwork.translate(coreDataSession));
            // Runs the downloader's resume action once on the site, starting from TaskSet.NONE
            // with TASKS_AUTODOWNLOAD as the task rule.
            downloader.getResumeAction(TaskSet.NONE).performActionSingly(site, TASKS_AUTODOWNLOAD);
        }
        finally {
            // The downloader is told to close on completion even when resolving the site or
            // running the action throws.
            downloader.closeOnComplete();
        }
        // True only means the action returned without throwing; false means a discovery was
        // running and nothing was attempted.
        return true;
    }

    public void discover(List<CcnAddressRange> ccnAddressRanges) throws CJException
    {
        discover(ccnAddressRanges, false);
    }

    public void discoverWithTables(List<CcnAddressRange> ccnAddressRanges) throws CJException
    {
        discover(ccnAddressRanges, true);
    }

    private void discover(List<CcnAddressRange> ccnAddressRanges, boolean tables) throws CJException
    {
        // isLocked is true for any holder, including the calling thread, so a nested or concurrent
        // discovery fails at once instead of waiting for the lock.
        if (discoveryLock.isLocked()) throw new CcnException("Discovery already in progress");

        discoveryLock.lock();

        try {
            List<CcnAddress> addresses = makeCcnAddresses(ccnAddressRanges);
            discoverDevices(addresses, tables);
        }
        finally {
            discoveryLock.unlock();
        }
    }

    public void resolveMismatch(CcnDiscoveredDevice bean ) throws CJException
    {
        // Devices the field reports as gateways are left untouched, and no lock is taken for them.
        if (bean.isGatewayInField()) return;
        mismatchLock.lock();
        try {
            resolveMismatchForDevice(bean);
        }
        finally {
            mismatchLock.unlock();
        }
    }

    protected void resolveMismatchForDevice(CcnDiscoveredDevice bean) throws CJException
    {
        // Observation is paused while changes are applied and restarted in finally, whether
        // resolution returns or throws.
        changeManager.stopObserving();
        String auditString = "Applying changes for discovered device " + bean.getCcnAddress();
        // Sessions are audited under a message naming the device address, with default auditing
        // turned off.
        SessionThreadLocal sessionTLS = createSessionThreadLocal(userSession.getOperator(), auditString);
        sessionTLS.setDisableDefaultAuditing(true);

        try
        {
            setupDiscoveryManagerForMismatch(sessionTLS);
            manager.resolveMismatches(bean);
            // The commit happens only when resolution returns normally; on an exception the
            // sessions are closed without it.
            sessionTLS.commitLastSession();

        }
        catch (RuntimeException e)
        {
            // Only unchecked exceptions are logged here; a checked CJException propagates without
            // a trace entry.
            trace.error("RuntimeException while applying changes for device: " + bean.getCcnAddress(), e);
            throw e;
        }
        finally
        {
            sessionTLS.closeSessions();
            changeManager.startObserving();
        }

    }

    private void setupDiscoveryManagerForMismatch(SessionThreadLocal sessionTLS) throws CcnException
    {
        // Passing false means a mismatch context never gets the table observer.
        CvuDiscoveryContext context = setupDiscoveryContext(false, sessionTLS);
        manager.setDiscoveryContext(context);
    }

    protected CoreDataSession openDataSession() throws CoreDatabaseException
    {
        return CoreDataSession.open(userSession, 1);
    }

    protected void discoverDevices(List<CcnAddress> addresses, boolean tables) throws CJException
    {
        // The connection check runs before any state changes, so failing here needs no cleanup;
        // once the try is entered, the finally block undoes initializeDeviceDiscovery.
        validateConnection();
        initializeDeviceDiscovery();
        SessionThreadLocal sessionTLS = createSessionThreadLocal(userSession.getOperator(),
                "Discovering devices...");

        try
        {
            setupDiscoveryManagerForDiscovery(tables, sessionTLS);
            // Cancellation reaches the running manager only through the skipper and table notifier
            // placed in its context.
            manager.discoverDevices(addresses);
        }
        catch (RuntimeException e)
        {
            trace.error("RuntimeException while discovering: ", e);
            CJProduct.logFault("RuntimeException while discovering: ", e);
            throw e;
        }
        finally
        {
            uninitializeDeviceDiscovery(sessionTLS);
        }

    }

    private void setupDiscoveryManagerForDiscovery(boolean tables, SessionThreadLocal sessionTLS) throws CcnException
    {
        CvuDiscoveryContext context = setupDiscoveryContext(tables, sessionTLS);
        // The tables flag goes to both the manager and the context, which attaches the table
        // notifier only when the flag is true.
        manager.setDiscoverTables(tables);
        manager.setDiscoveryObserver(client);
        manager.setDiscoveryContext(context);
    }

    private void initializeDeviceDiscovery()
    {
        // Don't observe changes while CCN discovering
        changeManager.stopObserving();

        // Don't skip any CvuOperations
        skipper.setCancelled(false);
        tableNotifier.setCancelled(false);

        // InitializeObservers
        notifier.start();

        // Register this user as running a discovery
        discoveryUsers.registerUser(userSession);

    }

    private void uninitializeDeviceDiscovery(SessionThreadLocal sessions)
    {
        // Teardown reverses initializeDeviceDiscovery: the user is unregistered, sessions are
        // closed, observers learn whether the run was cancelled, the skipper is told of a cancel,
        // and change observation resumes last.
        discoveryUsers.unregisterUser(userSession);
        sessions.closeSessions();
        // The cancel flag is read once, so observers and the skipper act on the same value.
        boolean cancelled = skipper.hasCancelled();
        notifier.complete(cancelled);
        if (cancelled) skipper.operationHasBeenCanceled();
        changeManager.startObserving();

    }

    private void validateConnection() throws CcnDiscoveryException
    {
        try (CoreDataSession coreDataSession = openDataSession())
        {
            CcnConnection connection = getCcnNetwork(coreDataSession).getCcnConnection();
            if (!connection.isConnected())
                throw new CcnDiscoveryException(CcnDiscoveryException.MSG.CONNECTION_NOT_AVAILABLE);
        }
        catch (CoreDatabaseException dbEx)
        {
            // A database failure while checking is reported the same way as a dropped connection.
            throw new CcnDiscoveryException(CcnDiscoveryException.MSG.CONNECTION_NOT_AVAILABLE);
        }
    }

    private List<CcnAddress> makeCcnAddresses(List<CcnAddressRange> addressRanges)
    {
        List<CcnAddress> addresses = new ArrayList<>();
        for (CcnAddressRange range: addressRanges)
        {
            // Addresses keep range order and are not deduplicated, so overlapping ranges give
            // repeated addresses and an empty range list gives an empty address list.
            addresses.addAll(range.getAddresses());
        }
        return addresses;
    }

    protected CvuDiscoveryContext setupDiscoveryContext(boolean tables, ThreadLocal<CoreDataSession> sessionTLS) throws CcnException
    {
        try
        {
            // The network is translated into the current thread's session from sessionTLS, so the
            // context and manager work against that session.
            CcnNetwork ccnNetwork = getCcnNetwork(sessionTLS.get());

            CvuDiscoveryContext context = new CvuDiscoveryContext(ccnNetwork, userSession, sessionTLS);

            context.setObserver(notifier);
            context.setSkipper(skipper);
            // Only table discoveries get the table notifier; in other runs table observers receive
            // nothing from this context.
            if (tables) context.setTableObserver(tableNotifier);

            return context;
        }
        catch (CoreNotFoundException e)
        {
            // A missing network node is reported as a CcnException that carries the original
            // cause.
            throw new CcnException("Discovery context is not defined: " + e.getMessage(), e);
        }
    }

    protected CcnNetwork getCcnNetwork( CoreDataSession cds) throws CoreNotFoundException
    {
        // Each call translates the stored network into the given session; no session-bound copy is
        // cached.
        return ccnNetwork.translate(cds);
    }

    protected SessionThreadLocal createSessionThreadLocal(Operator operator, String auditString)
    {
        // Discovery and mismatch resolution each get a new session holder tied to the operator and
        // audit message.
        return new SessionThreadLocal(operator, auditString);
    }
}
