package com.callazo.green.discovery.bacnet;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.CancelMechanism;
import com.callazo.green.common.ListenerList;
import com.callazo.green.common.service.NamedDefaultThreadFactory;
import com.callazo.green.core.bacnet.discovery.PhaseProgress;
import com.callazo.green.core.bacnet.discovery.UploadPhaseProgress;
import com.callazo.green.core.download.api.NetworkTaskId;
import com.callazo.green.core.utility.PrefixedTraceFacade;
import com.callazo.green.discovery.bacnet.progress.DiscoveryObserver;
import com.callazo.green.discovery.bacnet.progress.Phase;
import com.callazo.green.discovery.bacnet.progress.ProblemReporter;
import com.callazo.green.discovery.bacnet.progress.SimpleProgress;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Abstract class that allows DiscoveryObserver's to register and provides
 * methods that are the same across all discovery types.
 */
public abstract class DeviceFinder implements Discovery, CancelMechanism {
    private final static CJTrace trace = new CJTrace(DeviceFinder.class);

    protected int net; //cached for convenience.
    protected DiscoveryKey netKey;
    protected ListenerList<DiscoveryObserver> observers = new ListenerList<>();
    protected PrefixedTraceFacade tracer;

    protected String monitoredIPAddress = null;
    protected boolean hasCancelled = false;
    protected boolean hasInitiatedDownload = false;

    protected DiscoveryPhase discoveryPhase = new DiscoveryPhase();

    protected DeviceFinder(DiscoveryKey netKey) {
        this.netKey = netKey;
        this.net = netKey.getNetworkNumber();
        // The trace prefix is fixed at construction from the network number, e.g. network 5 gives
        // "ScanNet5".
        tracer = new PrefixedTraceFacade("ScanNet" + net, trace);
    }

    public int getNet() {
        return net;
    }

    public boolean isOnSameNetwork(Discovery discovery) {
        return false;
    }

    public abstract void sendBroadcast() throws DiscoveryException;

    public abstract void deepScan(List<DeviceAddress> addresses) throws InvalidDeviceAddressException;

    public abstract void upload(List<DeviceAddress> addresses) throws InvalidDeviceAddressException;

    public abstract void quickScan(DeviceAddress address, Long restrictedToEquipment) throws InvalidDeviceAddressException;

    public abstract void cancel();

    public abstract int getTotalSteps();

    public abstract int getCompletedSteps();

    public abstract double getFractionCompleted();

    public abstract String getMessage();

    public abstract void setReporter(ProblemReporter reporter);

    /**
     * Register an observer to receive notifications when device data has changed.
     *
     * @param obs observer to be registered
     */
    public void registerObserver(DiscoveryObserver obs) {
        observers.addIfNew(obs);
    }

    /**
     * Removes the observer from notification list.
     *
     * @param obs observer to be removed
     */
    public void unregisterObserver(DiscoveryObserver obs) {
        observers.remove(obs);
    }

    //  Notify the observers of a change in device state on the shared notification executor.
    protected void notifyObservers(final UIDeviceData bean) {
        // Delivery is asynchronous: observers see the bean later on another thread, so callers
        // must not reuse or mutate the bean after notifying.
        exec.submit(new Runnable() {
            @Override
            public void run() {
                for (DiscoveryObserver obs : observers)
                    obs.changed(bean);
            }
        });
    }

    protected void traceError(String errorDetail, Throwable e) {
        tracer.traceError(errorDetail, e);
    }

    protected void traceInfo(String info, boolean omitPrepend) {
        tracer.traceInfo(info, omitPrepend);
    }

    public void registerIPAddress(String address) {
        monitoredIPAddress = address;
    }

    public void unregisterIPAddress() {
        monitoredIPAddress = null;
    }

    /**
     * return true if we are currently busy
     *
     * @return return true if we are currently busy
     */
    public boolean isBusy() {
        return discoveryPhase.isBusy();
    }

    /**
     * Provides access to the pending UPLOAD tasks.  The only pending task that exists in a discovery operation
     * is the upload operation. The set that is returned contains the dbidString's for each of the task.
     *
     * @return A set of dbidString's (or empty set) for the dbidString's belonging to pending upload tasks.
     */
    public Set<String> getPendingTasks() {
        Set<String> pendingDbids = new HashSet<>();

        // Only upload progress is consulted, so pending downloads never appear here; an empty
        // upload list yields an empty set.
        List<NetworkTaskId> pendingUploads = discoveryPhase.getUploadProgress().getPendingUploads();
        for (NetworkTaskId pendingUpload : pendingUploads) {
            pendingDbids.add(pendingUpload.getPath());
        }

        return pendingDbids;
    }

    public Phase getCurrentPhase() {
        return discoveryPhase.getCurrentPhase();
    }

    public Long getCurrentDeviceDbid() {
        return discoveryPhase.getCurrentDevice();
    }

    protected void setCurrentDeviceDbid(Long dbid) {
        discoveryPhase.setCurrentDevice(dbid);
    }

    SimpleProgress getProgressForCurrentPhase() {
        return discoveryPhase.getProgress();
    }

    protected PhaseProgress getDownloadProgress() {
        return discoveryPhase.getDownloadProgress();
    }

    protected PhaseProgress getDeepScanProgress() {
        return discoveryPhase.getDeepScanProgress();
    }

    protected UploadPhaseProgress getUploadProgress() {
        return discoveryPhase.getUploadProgress();
    }

    protected void setCurrentPhase(Phase phase) {
        Phase fromPhase = discoveryPhase.getCurrentPhase();
        // Observers are notified only on a real transition; setting the current phase again is a
        // no-op.
        if (fromPhase != phase) {
            discoveryPhase.setCurrentPhase(phase);
            notifyPhaseChange(fromPhase, phase);
        }
    }

    /**
     * Throws on the first address whose network differs, so a mixed list is rejected before any
     * work starts.
     */
    protected void validateDeviceAddresses(List addresses) throws InvalidDeviceAddressException {
        for (Iterator it = addresses.iterator(); it.hasNext(); ) {
            DeviceAddress addr = (DeviceAddress) it.next();
            validateDeviceAddress(addr);
        }
    }

    protected void validateDeviceAddress(DeviceAddress addr) throws InvalidDeviceAddressException {
        // A network number of -1 accepts addresses from any network.
        if (net == -1)
            return;
        if (addr.getNetwork() != net) {
            throw new InvalidDeviceAddressException("Device with address " + addr.toString() + " cannot be processed by DeviceFinder for network " + net);
        }
    }

    //  Notify the observers of a change in phase on the shared notification executor.
    private void notifyPhaseChange(final Phase from, final Phase to) {
        final DeviceFinder me = this;
        // Phase notifications go through the same shared executor as device notifications, so
        // their order relative to each other is not guaranteed.
        exec.submit(new Runnable() {
            @Override
            public void run() {
                for (DiscoveryObserver obs : observers)
                    obs.phased(from, to, me);
            }
        });
    }

    /**
     * Idle means nobody is listening, regardless of whether a phase is active.
     */
    protected boolean isIdle() {
        return observers.size() == 0;
    }

    /**
     * A busy finder is cancelled but keeps its observers so they can still receive the
     * cancellation; only an idle finder drops them.
     */
    void shutdown() {
        if (isBusy())
            cancel();
        else
            observers.clear();
    }

    boolean isShutdownComplete() {
        // Shutdown counts as complete once the cancel flag has been cleared again, which deepScan
        // does in its finally block.
        if (!hasCancelled)
            return true;

        return false;
    }

    /**
     * Queue holds at most 2000 notifications; with DiscardPolicy, a task submitted while the queue
     * is full and all 10 threads are busy is silently dropped, so observers can miss state or
     * phase changes under load.
     */
    private static LinkedBlockingQueue<Runnable> notifyQueue = new LinkedBlockingQueue<>(2000);
    /**
     * The pool is static, so every DeviceFinder shares these 3 core threads; extra threads up to
     * 10 are only created once the queue is full, and notifications may run concurrently and out
     * of order.
     */
    private static final ExecutorService exec = new ThreadPoolExecutor(3, 10, 0L,
                                                                       TimeUnit.MILLISECONDS, notifyQueue,
                                                                       new NamedDefaultThreadFactory("DeviceFinder"),
                                                                       new ThreadPoolExecutor.DiscardPolicy());
}
