/*
 * Finds ALC devices on one BACnet network, identified by a discovery key, and reports each one to
 * observers as a UIDeviceData bean. A broadcast starts a DeviceQueueReader thread that polls a
 * Broadcaster queue and passes each device to processDevice, which builds router or device nodes
 * through a NetworkBuilder inside its own session and audit transaction. Deep scan, quick scan and
 * upload take DeviceAddress values, set the current phase, and feed per-device
 * SingleDeviceProgress into that phase's progress object, which the progress getters read.
 * Cancellation sets hasCancelled, the loops check it per device, and operationHasBeenCanceled
 * clears it in each operation's finally block. A Downloader monitor started in the constructor
 * supplies download percentages and pending tasks, and cancel pauses its tasks.
 */
package com.callazo.green.discovery.bacnet;

import com.callazo.green.comm.bacnet.protocol.AddressBindingTable;
import com.callazo.green.comm.bacnet.protocol.BACnetAddressBinding;
import com.callazo.green.comm.bacnet.service.BACnetClientRequestProcessor;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.bacnet.discovery.DiscoveryUtility;
import com.callazo.green.core.bacnet.discovery.SingleDeviceProgress;
import com.callazo.green.core.bacnet.discovery.StepProgress;
import com.callazo.green.core.comm.DynamicBindingUtility;
import com.callazo.green.core.comm.StaticBindingUtility;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionException;
import com.callazo.green.core.comm.connection.ConnectionType;
import com.callazo.green.core.comm.connection.NoConnectConnection;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.download.api.NetworkTask;
import com.callazo.green.core.download.api.NetworkTaskId;
import com.callazo.green.core.download.api.NetworkTaskNotFoundException;
import com.callazo.green.core.download.impl.Downloader;
import com.callazo.green.discovery.bacnet.progress.MismatchDetails;
import com.callazo.green.discovery.bacnet.progress.Phase;
import com.callazo.green.discovery.bacnet.progress.ProblemReporter;
import com.callazo.green.serviceframework.Service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 Finds devices on network corresponding to given ALC device net and instance.
 */
public class DeviceFinderImpl extends DeviceFinder
{
    /**
     * Static trace output gated by its detail and general flags; separate from the inherited
     * tracer field, which is used for error traces and handed to helpers.
     */
    private final static CJTrace trace = new CJTrace(DeviceFinderImpl.class);
    /**
     * The connection used to look for the devices.
     */
    private Connection connection;

    /**
     * True when the connection's BACnet system network number equals the key's network number;
     * every NetworkBuilder built here receives this flag.
     */
    private boolean isNetConnectionNetwork;

    /**
     * Created by sendBroadcast on first use, and again whenever the previous thread has ended;
     * stays null until the first broadcast.
     */
    private DeviceQueueReader qReader = null;
    /**
     * Set through setReporter; handed to the broadcaster before each device is processed and to
     * each NetworkBuilder in processDevice, so a reporter set during a run is picked up for later
     * devices.
     */
    private ProblemReporter reporter = null;

    /**
     * Shared by every DeviceUploader made in createDeviceUploader; cancel triggers it only while
     * the phase is UPLOAD.
     */
    private final UploadCancelMechanism uploadCancel = new UploadCancelMechanism();

    private final PerformanceData perfData;
    private final Downloader downloadMonitor;

    DeviceFinderImpl(DiscoveryKey netKey, Connection connection)
    {
        super(netKey);
        this.connection = connection;

        setIsNetConnectionNetwork(netKey, connection);

        // The same tracker object fills both listener roles of the Downloader, and monitoring
        // starts here so that getPendingTasks, createBean and cancel can query tasks at any time.
        perfData = new PerformanceData(tracer);
        DeviceFinderDownloadProgress progressTracker = new DeviceFinderDownloadProgress(this);
        downloadMonitor = new Downloader(progressTracker, progressTracker, CoreDataSession.getRootSession().getUserSession());
        downloadMonitor.getMonitor().startMonitoring();
    }

    /**
     * Example: if the connection reports system network 1 and the key's network is 1, the flag is
     * true; a connection that throws UnsupportedOperationException for this query gives false.
     */
    private void setIsNetConnectionNetwork(DiscoveryKey netKey, Connection connection)
    {
        try
        {
            isNetConnectionNetwork = (connection.getBACnetSystemNetworkNumber() == netKey.getNetworkNumber());
        }
        catch (UnsupportedOperationException e)
        {
            isNetConnectionNetwork = false;
        }
    }

    /**
     * Only raises the reader's stop flag; the thread ends when its loop next tests the flag, and
     * its finally block then cleans up the broadcaster.
     */
    public void stopBroadcast()
    {
        if (qReader != null && qReader.isAlive())
        {
            qReader.stopListening();
        }
    }

    /**
     * Two finders match only when both are DeviceFinderImpl with the same net and an equal
     * connection path; any other Discovery type never matches.
     */
    @Override
    public boolean isOnSameNetwork(Discovery finder)
    {
        if (finder instanceof DeviceFinderImpl)
        {
            String connectionPath = ((DeviceFinderImpl) finder).getConnectionPath();
            return getNet() == finder.getNet() && getConnectionPath().equals(connectionPath);
        }
        return false;
    }

    public String getConnectionPath()
    {
        return connection.getConnectionPath();
    }

    /**
     * The reader is started or restarted first, then readers of finders the manager reports on the
     * same network are told to stop, and only then is the broadcast sent. A ConnectionException
     * from validation, broadcaster creation or sending is rethrown as DiscoveryException.
     */
    @Override
    public void sendBroadcast() throws DiscoveryException
    {
        try
        {
            if (qReader == null || !qReader.isAlive())
                activateDeviceQReader();

            stopFindersOnSameNetwork();

            qReader.sendBroadcast();
        }
        catch (ConnectionException e)
        {
            throw new DiscoveryException("Failed to send broadcast", e);
        }
    }

    private void stopFindersOnSameNetwork()
    {
        List<DeviceFinder> finders = BACnetDiscoveryManager.instance().getAllOnSameNetwork(this);
        for (DeviceFinder finder : finders)
        {
            if (finder instanceof DeviceFinderImpl)
            {
                ((DeviceFinderImpl) finder).stopBroadcast();
            }
        }
    }

    /**
     * Validation must come before the reader is built, because the Broadcaster is created from the
     * connection field, which validateConnection may replace with another connected connection.
     */
    private void activateDeviceQReader() throws ConnectionException
    {
        validateConnection();

        qReader = new DeviceQueueReader();
        qReader.start();
    }

    /**
     * a thread that reads devices from the device queue. It stops when a device arrives more than
     * LISTEN_TIMEOUT ms after the last one or more than MAX_LISTEN_TIMEOUT ms after the broadcast.
     */
    private class DeviceQueueReader extends Thread
    {
        /**
         * Longest allowed gap (60 s) between successfully processed devices; MAX_LISTEN_TIMEOUT
         * caps the whole listen at 20 minutes after the broadcast.
         */
        private static final long LISTEN_TIMEOUT = 60000;
        private static final long MAX_LISTEN_TIMEOUT = 20 * 60 * 1000;

        /**
         * Set to the broadcast time by sendBroadcast and moved forward only when processDevice
         * returns true.
         */
        long lastDeviceReceivedTime;

        private long broadcastSentTime;
        private final Broadcaster broadcaster;
        boolean stop = false;

        /**
         * An IP address already being monitored is registered with the new broadcaster before any
         * broadcast goes out.
         */
        DeviceQueueReader() throws ConnectionException
        {
            setName("Device Queue Reader for " + netKey.getNetworkNumber());

            broadcaster = createBroadcaster();
            if (monitoredIPAddress != null)
                broadcaster.registerIPAddress(monitoredIPAddress);

            broadcaster.setReporter(reporter);
        }

        /**
         * Loops while any observer is registered and stop is unset. The timeouts are tested only
         * when a device arrives, so they do not end the loop while the queue stays empty.
         * Whichever way the loop ends, including on interruption, the broadcaster is cleaned up.
         */
        @Override
        public void run()
        {
            stop = false;
            long currentTime;
            long deltaSentTime;
            long deltaReceiveTime;
            // Maps a network number to the dbid of the router node that routes to it; filled by
            // updateRouterMap for routers and read by buildDevice for later devices in this run
            // only.
            HashMap<Integer, Long> routerMap = new HashMap<>();

            try
            {
                while (observers.size() != 0 && !stop)
                {
                    ALCDevice device = broadcaster.pollDeviceQueue();
                    if (device != null)
                    {
                        currentTime = System.currentTimeMillis();

                        deltaSentTime = currentTime - broadcastSentTime;
                        deltaReceiveTime = currentTime - lastDeviceReceivedTime;

                        // Example: broadcast at 0 s, a device at 30 s is processed and resets the
                        // gap timer; the next device at 100 s has a 70 s gap, which is not below
                        // 60 s, so the reader stops without processing it. Any device arriving 20
                        // minutes or more after the broadcast also stops it.
                        if (deltaSentTime < MAX_LISTEN_TIMEOUT && deltaReceiveTime < LISTEN_TIMEOUT)
                        {
                            // Refreshed per device so a reporter set after the reader started is
                            // used.
                            broadcaster.setReporter(reporter);
                            if (processDevice(device, broadcaster, routerMap))
                                lastDeviceReceivedTime = currentTime;
                        }
                        else
                        {
                            stop = true;
                            if (trace.detail)
                                trace.info("DeviceQueueReader timer expired");
                        }
                    }
                }

                if (trace.detail)
                    trace.info("DeviceQueueReader stopped");
            }
            catch (InterruptedException e)
            {
                tracer.traceError("DeviceQueueReader Thread is interrupted when discovering devices on network " + net, e);
            }
            finally
            {
                broadcaster.cleanUp();
            }
        }

        public void stopListening()
        {
            stop = true;
        }

        /**
         * Resets both timestamps so the timeouts count from this broadcast, then registers or
         * unregisters the monitored IP to match its current value before sending.
         */
        public void sendBroadcast() throws ConnectionException
        {
            broadcastSentTime = System.currentTimeMillis();
            lastDeviceReceivedTime = broadcastSentTime;
            if (trace.detail)
                trace.info("DeviceQueueReader timer started");

            if (monitoredIPAddress == null)
                broadcaster.unregisterIPAddress();
            else
                broadcaster.registerIPAddress(monitoredIPAddress);

            broadcaster.sendBroadcast();
        }
    }

    /**
     * processes a single device from the device queue.
     *
     * @return true if the device was processed; false if it is the system's own device or it
     * could not be built.
     */
    protected boolean processDevice(ALCDevice device, Broadcaster broadcaster, HashMap<Integer, Long> routerMap)
    {
        // Each device gets its own session and audit transaction, and the finally block closes
        // both, audit first.
        CoreDataSession session = null;
        AuditLog audit = null;
        try
        {
            session = CoreDataSession.open(5);

            int devInst = CoreHWDevice.getSystemDeviceID(session);
            // The system's own device is skipped before any audit transaction is opened, and false
            // leaves the reader's gap timer unchanged.
            if (device.devInstance == devInst)
                return false;

            audit = AuditLog.beginTransaction(session.getOperator(), null, "Auto Discovery");
            NetworkBuilder builder = new NetworkBuilder(session, connection.getConnectionPath(),
                    isNetConnectionNetwork, netKey, tracer, audit);
            builder.setReporter(reporter);
            // A router is found or built and its routing nets are recorded in routerMap; other
            // devices are built using the routers recorded so far.
            if (device.isRouter)
            {
                CoreNode router = builder.findOrBuildRouterNode(device);
                updateRouterMap(routerMap, device, router);
            }
            else
            {
                builder.buildDevice(device, routerMap);

                // the device was built as a result of a who-is request, so it
                // most likely knows nothing about the routers to remote networks;
                // query the routers on its behalf.
                broadcaster.sendWhoIsRouter(device);
            }
            notifyObservers(device);

            return true;
        }
        catch (DiscoveryException e)
        {
            // A build failure is marked on the device and still reported to observers; other
            // CJException failures below are only traced, with no notification.
            device.setError("Discovery_Device_Creation_Failed", e.getMessage());
            notifyObservers(device);
            return false;
        }
        catch (CJException e)
        {
            tracer.traceError("Failed to find/build router " + device.devInstance, e);
            return false;
        }
        finally
        {
            if (audit != null)
                audit.close();
            if (session != null)
                session.close();
        }
    }

    /**
     * Example: a router with dbid 42 routing nets 5 and 7 puts 5→42 and 7→42; a later router for
     * net 5 overwrites that entry.
     */
    private void updateRouterMap(HashMap<Integer, Long> routerMap, ALCDevice device, CoreNode routerNode)
    {
        for (int routingNet : device.getRoutingNets())
            routerMap.put(routingNet, routerNode.getDbidObject());

    }

    protected Broadcaster createBroadcaster() throws ConnectionException
    {
        return new Broadcaster(connection, netKey, tracer);
    }

    /**
     * Passing no state makes createBean derive it from the device.
     */
    private void notifyObservers(ALCDevice dev)
    {
        UIDeviceData bean = createBean(dev, null);
        notifyObservers(bean);
    }

    private void notifyObservers(ALCDevice dev, DiscoveryState state)
    {
        UIDeviceData bean = createBean(dev, state);
        notifyObservers(bean);
    }

    /**
     * Builds the observer bean with an empty device name. Routers show their stored rotary address
     * and other devices their MAC as a string. Download percent is looked up by device path only
     * in DOWNLOADING state, with 0 when no task exists. Network conflicts are copied only for
     * ROUTER_CONFLICT, and mismatched equipment only when the list is not empty.
     */
    private UIDeviceData createBean(ALCDevice device, DiscoveryState state)
    {
        UIDeviceData bean = new UIDeviceData();
        bean.setDbid(device.dbid);
        bean.setDevInstance(device.devInstance);
        bean.setNet(device.net);
        bean.setRouter(device.isRouter);
        bean.setMacAddress(device.macAddress);
        bean.setDeviceName("");
        bean.setMediaType(device.mediaType);

        if (device.isRouter)
            bean.setRotaryAddress(device.rotaryAddress);
        else
            bean.setRotaryAddress(device.getMacAddressToString());

        if (state == null)
            state = device.determineDeviceState();
        if (state == DiscoveryState.DOWNLOADING)
        {
            try
            {
                NetworkTask task = downloadMonitor.getMonitor().getTask(new NetworkTaskId(device.path));
                bean.setPercent(task.getPercent());
            }
            catch (NetworkTaskNotFoundException e)
            {
                bean.setPercent(0);
            }
        }

        bean.setError(device.getErrorType(), device.getErrorDetail());

        if (state == DiscoveryState.ROUTER_CONFLICT)
            bean.setNetworkConflicts(device.getNetworkConflicts());

        if (device.getMismatchedEquipments().size() > 0)
            bean.setMismatchedEquipments(device.getMismatchedEquipments());

        bean.setScheduleDownloadNeeded(device.isScheduleDownloadNeeded());
        bean.setCoreState(state);
        return bean;
    }

    @Override
    public void deepScan(List<DeviceAddress> addresses) throws InvalidDeviceAddressException
    {
        // Addresses are validated before the busy check, so invalid input throws even when busy,
        // while a busy finder returns silently.
        validateDeviceAddresses(addresses);
        if (isBusy()) return;
        setCurrentPhase(Phase.DEEP_SCAN);
        // One step per address; each scanned device completes its step through the progress
        // object.
        getDeepScanProgress().setTotalSteps(addresses.size());

        CoreDataSession cds = null;
        try
        {
            perfData.beginTimestamp("deep_scan", "to check status of " + addresses.size() + " devices");
            // One session and builder serve every address; a CJException for one address is traced
            // and the loop moves on to the next.
            cds = CoreDataSession.open(13);
            NetworkBuilder builder = new NetworkBuilder(cds, connection.getConnectionPath(),
                    isNetConnectionNetwork, netKey, tracer, null);
            for (DeviceAddress address : addresses)
            {
                try
                {
                    scanSingleDevice(builder, address);
                }
                catch (CJException e)
                {
                    tracer.traceError("Failed to create ALCDevice for address " + address, e);
                }
            }
        }
        catch (CJException e)
        {
            tracer.traceError("Failed to create ALCDevice", e);
        }
        finally
        {
            // Cancellation is acknowledged before the phase returns to NORMAL, because
            // operationHasBeenCanceled reads the current phase.
            if (hasCancelled())
                operationHasBeenCanceled();
            getDeepScanProgress().resetState();
            if (cds != null)
                cds.close();

            setCurrentPhase(Phase.NORMAL);

            perfData.endTimestamp("deep_scan");
        }
    }

    /**
     * A device with no node makes createALCDevice throw, which deepScan catches per address. After
     * cancellation, remaining devices are reported as CANCELLED without being inspected or counted
     * in progress.
     */
    private void scanSingleDevice(NetworkBuilder builder, DeviceAddress address) throws CJException
    {
        perfData.beginTimestamp("deep_scan_single", "to check status of device " + address.toString());
        CoreHWDevice devNode = builder.findDevice(address);
        ALCDevice device = createALCDevice(devNode, address);

        if (hasCancelled())
            notifyObservers(device, DiscoveryState.CANCELLED);
        else
        {
            SingleDeviceProgress myProgress = createDeviceProgress(devNode, "Deep scan");
            getDeepScanProgress().setCurrentDeviceProgress(myProgress);
            setCurrentDeviceDbid(devNode.getDbidObject());
            UIDeviceData bean = scanDeviceStructure(myProgress, devNode, device);
            notifyObservers(bean);
            getDeepScanProgress().completeCurrentDeviceProgress();
        }
        perfData.endTimestamp("deep_scan_single");
    }


    /**
     * Runs a DEEP state inspection; mismatch details are collected and attached only when the
     * resulting state is a mismatch.
     */
    private UIDeviceData scanDeviceStructure(SingleDeviceProgress progress,
                                             CoreHWDevice devNode, ALCDevice device)
            throws CJException
    {
        DeviceStateInspector stateInspector = new DeviceStateInspector(DeviceStateInspector.Type.DEEP,
                connection, progress, devNode, device);
        MismatchDetailsCollector helper = new MismatchDetailsCollector(devNode, device);

        DiscoveryState state = stateInspector.scanDevice();

        UIDeviceData bean = createBean(device, state);
        if (state.isMismatch())
        {
            List<MismatchDetails> details = helper.createMismatchDetails();
            bean.setMismatchInfo(details);
        }

        return bean;
    }

    @Override
    public Set<String> getPendingTasks()
    {
        // Copies the base set so adding to it does not change the superclass's set, then adds the
        // paths of monitored tasks whose wait state is queued.
        Set<String> pendingTasks = new HashSet<>(super.getPendingTasks());
        Set<NetworkTask> tasks = downloadMonitor.getMonitor().getTasksRemaining();
        for (NetworkTask task : tasks)
        {
            if (task.getWaitState().isQueued())
                pendingTasks.add(task.getId().getPath());
        }
        return pendingTasks;
    }

    /**
     * All uploaders are created first, each reported as QUEUED and registered in upload progress,
     * and then uploaded one at a time.
     */
    @Override
    public void upload(List<DeviceAddress> addresses) throws InvalidDeviceAddressException
    {
        validateDeviceAddresses(addresses);
        if (isBusy()) return;
        setCurrentPhase(Phase.UPLOAD);
        try
        {
            List<DeviceUploader> uploaders = getDeviceUploaders(addresses);
            for (DeviceUploader uploader : uploaders)
            {
                try
                {
                    if (hasCancelled())
                        notifyObservers(uploader.getDevice(), DiscoveryState.CANCELLED);
                    else
                    {
                        notifyObservers(uploader.getDevice(), DiscoveryState.UPLOADING);

                        // The binding is locked only for the duration of this device's upload; the
                        // finally block unlocks every address again, so bindings are released even
                        // when an upload throws.
                        lockDeviceBinding(uploader.getDevice());
                        uploadDevice(uploader);
                        unlockDeviceBinding(uploader.getDevice().getDeviceAddress());

                        notifyObservers(uploader.getDevice());
                    }
                }
                finally
                {
                    // Runs even when notification or upload throws, so each uploader's resources
                    // are released.
                    uploader.cleanUp();
                }
            }
        }
        finally
        {
            if (hasCancelled())
                operationHasBeenCanceled();
            getUploadProgress().resetState();
            setCurrentPhase(Phase.NORMAL);
            unlockDeviceBindings(addresses);
        }
    }

    /**
     * Addresses whose uploader cannot be created are traced and dropped; setAllStepsCollected runs
     * after every uploader has registered its progress, so the total is known before uploads
     * begin.
     */
    private List<DeviceUploader> getDeviceUploaders(List<DeviceAddress> addresses)
    {
        List<DeviceUploader> uploaders = new ArrayList<>();
        for (DeviceAddress addr : addresses)
        {
            try
            {
                DeviceUploader uploader = createDeviceUploader(addr);
                uploaders.add(uploader);
            }
            catch (CJException e)
            {
                tracer.traceError("Exception uploading device " + addr, e);
            }
        }
        getUploadProgress().setAllStepsCollected();
        return uploaders;
    }

    /**
     * On success the open session and audit transaction stay with the returned uploader. If
     * beginTransaction or the DeviceUploader constructor throws, created is still false and both
     * are closed here.
     */
    private DeviceUploader createDeviceUploader(DeviceAddress addr) throws CJException
    {
        CoreDataSession session = CoreDataSession.open(5);
        AuditLog audit = null;
        boolean created = false;
        try
        {
            audit = AuditLog.beginTransaction(session.getOperator(),
                    null, "Uploading Controller with Device Id " + addr.getInstance());

            NetworkBuilder builder = new NetworkBuilder(session, connection.getConnectionPath(),
                    isNetConnectionNetwork, netKey, tracer, audit);
            DeviceUploader uploader = new DeviceUploader(session, builder, addr);
            created = true;
            SingleDeviceProgress deviceProgress = uploader.getDeviceProgress();
            getUploadProgress().addSingleDeviceProgress(deviceProgress);
            uploader.setCancelMechanism(uploadCancel);
            notifyObservers(uploader.getDevice(), DiscoveryState.QUEUED);

            return uploader;
        }
        finally
        {
            if (!created)
            {
                if (audit != null)
                    audit.close();
                session.close();
            }
        }
    }

    /**
     * Reuses the table's existing binding for the device object id, or builds one from the
     * device's BACnet address, and locks it. Does nothing when the client service is not running
     * or has no request processor.
     */
    private void lockDeviceBinding(ALCDevice device)
    {
        // lock the device binding during the upload. Not done for bacnet-rnet connections.

        if (connection.getType() != ConnectionType.BACNET_RNET)
        {
            Service service = connection.getClientService();
            if (service == null)
            {
                if (trace.general)
                    trace.info("Client service in connection (" + connection + ") not running.");
                return;
            }

            BACnetClientRequestProcessor processor = (BACnetClientRequestProcessor) service.getRequestProcessor();
            if (processor != null)
            {
                DeviceAddress address = device.getDeviceAddress();
                AddressBindingTable deviceBindings = processor.getAddressBindingTable();
                BACnetAddressBinding binding = deviceBindings.getAddressBinding(address.getDeviceObjectId(), 4);
                if (binding == null)
                    binding = new BACnetAddressBinding(address.getDeviceObjectId(), device.getBACnetAddress());
                deviceBindings.lockAddressBinding(address.getDeviceObjectId(), binding);
            }
        }
    }

    private void unlockDeviceBindings(List<DeviceAddress> addresses)
    {
        for (DeviceAddress address : addresses)
            unlockDeviceBinding(address);
    }

    /**
     * Runs right after each device's upload and again for every address in upload's finally block.
     */
    private void unlockDeviceBinding(DeviceAddress address)
    {
        Service service = connection.getClientService();
        if (service == null)
        {
            if (trace.general)
                trace.info("Client service in connection (" + connection + ") not running.");
            return;
        }

        BACnetClientRequestProcessor processor = (BACnetClientRequestProcessor) service.getRequestProcessor();
        try
        {
            if (processor != null)
                processor.getAddressBindingTable().unlockAddressBinding(address.getDeviceObjectId());
        }
        catch (Throwable t)
        {
            // unlocking is best effort; failures are ignored
        }
    }

    /**
     * Current device progress and dbid are set first so progress queries during the upload refer
     * to this device; completion is recorded only if uploadDevice returns normally.
     */
    private void uploadDevice(DeviceUploader uploader)
    {
        SingleDeviceProgress progress = uploader.getDeviceProgress();
        getUploadProgress().setCurrentDeviceProgress(progress);
        setCurrentDeviceDbid(uploader.getDevice().dbid);
        uploader.uploadDevice();
        getUploadProgress().completeCurrentDeviceProgress();
    }

    /**
     * Checks a single address without a busy check or a phase change, using a SHALLOW inspection.
     * If restrictToEquipment is given, that node is looked up by dbid in the same session and
     * limits the inspection. Failures are traced only, and observers get no bean.
     */
    @Override
    public void quickScan(DeviceAddress address, Long restrictToEquipment) throws InvalidDeviceAddressException
    {
        validateDeviceAddress(address);
        CoreDataSession cds = null;
        try
        {
            perfData.beginTimestamp("quick_scan", "to do quick status check for device " + address);
            cds = CoreDataSession.open(13);
            NetworkBuilder builder = new NetworkBuilder(cds, connection.getConnectionPath(),
                    isNetConnectionNetwork, netKey, tracer, null);
            CoreHWDevice devNode = builder.findDevice(address);
            ALCDevice device = createALCDevice(devNode, address);
            SingleDeviceProgress myProgress = createDeviceProgress(devNode, "Quick scan");
            DeviceStateInspector stateInspector = new DeviceStateInspector(DeviceStateInspector.Type.SHALLOW,
                    connection, myProgress, devNode, device);

            if (restrictToEquipment != null)
            {
                CoreEquipmentNode equipment = (CoreEquipmentNode) cds.getNode(restrictToEquipment);
                stateInspector.setEquipmentRestriction(equipment);
            }

            DiscoveryState state = stateInspector.scanDevice();
            UIDeviceData bean = createBean(device, state);
            notifyObservers(bean);
        }
        catch (CJException e)
        {
            tracer.traceError("Failed to create ALCDevice for address " + address, e);
        }
        finally
        {
            if (cds != null)
                cds.close();
            perfData.endTimestamp("quick_scan");
        }
    }

    /**
     * Progress for one device consisting of a single step with the given name.
     */
    private SingleDeviceProgress createDeviceProgress(CoreHWDevice device, String stepName)
    {
        SingleDeviceProgress myProgress = new SingleDeviceProgress(device);
        myProgress.addStep(new StepProgress(1, stepName));
        return myProgress;
    }

    /**
     * Fills the device from its stored node: dbid, path, router flag, and the media type of the
     * parent network node. A failed MAC extraction leaves macAddress unchanged. Throws when no
     * node was found for the address.
     */
    private ALCDevice createALCDevice(CoreHWDevice devNode, DeviceAddress address) throws CJException
    {
        if (devNode != null)
        {
            ALCDevice device = new ALCDevice(address.getNetwork(), address.getInstance());
            device.dbid = devNode.getDbid();
            device.path = devNode.getPath();
            // node type of a router
            if (devNode.getNodeType() == 233)
                device.isRouter = true;
            CoreNetwork netNode = (CoreNetwork) devNode.getParent();
            assert netNode != null;
            device.mediaType = netNode.getMediaType();

            String macAddressAttribute = StaticBindingUtility.getMacAddressAttribute(devNode, false);
            try
            {
                device.macAddress = DynamicBindingUtility.extractMacAddress(devNode, device.mediaType, 0xbac0);
            }
            catch (CJException e)
            {
                // MAC address unavailable; continue without it
            }

            // Routers take the node's rotary address attribute; other devices take the MAC address
            // attribute only when a MAC was extracted.
            if (device.isRouter)
                device.rotaryAddress = devNode.getAttribute(CoreNode.ROTARY_ADDRESS);
            else if (device.macAddress.length > 0)
                device.rotaryAddress = macAddressAttribute;
            return device;
        }
        else
            throw new CJException("Failed to populate ALCDevice object for device at " + address);
    }

    @Override
    public int getTotalSteps()
    {
        return getProgressForCurrentPhase().getTotalSteps();
    }

    @Override
    public int getCompletedSteps()
    {
        return getProgressForCurrentPhase().getCompletedSteps();
    }

    /**
     * In DOWNLOAD phase, the download progress's own fraction is returned. Otherwise
     * completed/total is used: 3 of 4 steps gives 0.75, and 0 total steps gives 0.0.
     */
    @Override
    public double getFractionCompleted()
    {
        if (getCurrentPhase() == Phase.DOWNLOAD)
            return getDownloadProgress().getFractionCompleted();
        else
        {
            int totalSteps = getTotalSteps();
            int completedSteps = getCompletedSteps();
            if (totalSteps != 0)
                return (float) completedSteps / (float) totalSteps;
        }
        return 0.0;
    }

    @Override
    public String getMessage()
    {
        // Only the DOWNLOAD phase has a message, the current download step's name; other phases
        // give an empty string.
        if (getCurrentPhase() == Phase.DOWNLOAD)
            return getDownloadProgress().getCurrentStep().getName();
        return "";
    }

    @Override
    public void setReporter(ProblemReporter reporter)
    {
        this.reporter = reporter;
    }

    @Override
    public void cancel()
    {
        // The flag is set first so the loops see it; in UPLOAD phase the shared upload cancel
        // mechanism acts, and in any other phase every remaining monitored task is paused.
        hasCancelled = true;
        if (getCurrentPhase() == Phase.UPLOAD)
            uploadCancel.cancel();
        else
            cancelMonitoredTasks();
    }

    /**
     * Collects the ids of all remaining tasks and pauses them together; does nothing when none
     * remain.
     */
    private void cancelMonitoredTasks()
    {
        Set<NetworkTask> tasks = downloadMonitor.getMonitor().getTasksRemaining();
        if (tasks.size() > 0)
        {
            List<NetworkTaskId> ids = new ArrayList<>();
            for (NetworkTask task : tasks)
                ids.add(task.getId());
            downloadMonitor.getMonitor().getController().pause(ids);
        }
    }

    @Override
    public boolean hasCancelled()
    {
        return hasCancelled;
    }

    /**
     * Clears the flag so the next operation starts uncancelled, and informs the upload cancel
     * mechanism only while the phase is still UPLOAD.
     */
    public void operationHasBeenCanceled()
    {
        if (getCurrentPhase() == Phase.UPLOAD)
            uploadCancel.operationHasBeenCanceled();
        hasCancelled = false;
    }

    private void validateConnection() throws ConnectionException
    {
        // A NoConnect connection is rejected outright; a connection that is not connected is
        // replaced by one from DiscoveryUtility, and that replacement is used by every later call
        // of this finder.
        if (connection instanceof NoConnectConnection)
            throw new ConnectionException("Cannot use a NoConnect connection");

        if (connection.getState() != Connection.CONNECTED)
            connection = DiscoveryUtility.findConnectedConnection();
    }

}
