/*
 * Reports the state of devices on a CMnet network from the stored device tree, field status checks
 * and the download monitor. The constructor starts monitoring network tasks right away, so later
 * status lookups and cancel can see active transfers. deepScan checks the addresses, sets the
 * DEEP_SCAN phase and hands the list to scan. scan looks up each device in a data session, builds
 * its UIDeviceData, fills in state through scanCmnetStatus and notifies observers. cancel sets the
 * shared hasCancelled flag that scan reads; deepScan clears the flag afterwards. sendBroadcast,
 * upload and setReporter do nothing here.
 */
package com.callazo.green.discovery.bacnet;

import com.callazo.green.commbase.api.CJCommUtility;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJException;
import com.callazo.green.core.bacnet.discovery.SingleDeviceProgress;
import com.callazo.green.core.bacnet.discovery.StepProgress;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.download.api.NetworkTask;
import com.callazo.green.core.download.api.NetworkTaskId;
import com.callazo.green.core.download.api.NetworkTaskNotFoundException;
import com.callazo.green.core.download.impl.Downloader;
import com.callazo.green.core.ui.FieldStatusChecker;
import com.callazo.green.discovery.bacnet.progress.Phase;
import com.callazo.green.discovery.bacnet.progress.ProblemReporter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Discovery for CMnet networks, reporting device state from field status checks and the download monitor.
 */
public class DeviceFinderCmnet extends DeviceFinder {

    private Downloader downloadMonitor;

    DeviceFinderCmnet(DiscoveryKey netKey) {
        super(netKey);

        // One tracker object is passed as both of the first two arguments, so the Downloader
        // reports to this finder through one object.
        DeviceFinderDownloadProgress progressTracker = new DeviceFinderDownloadProgress(this);
        downloadMonitor = new Downloader(progressTracker, progressTracker, CoreDataSession.getRootSession().getUserSession());
        downloadMonitor.getMonitor().startMonitoring();
    }

    public void sendBroadcast() throws DiscoveryException {
    }

    public void deepScan(List addresses) throws InvalidDeviceAddressException {
        // Validation runs before the busy check, so an address on another network throws even
        // while busy; a finder whose net is -1 accepts every address.
        validateDeviceAddresses(addresses);

        // Skip if another operation is in progress
        if (isBusy()) {
            // A busy finder returns without changing phase or progress, so the request is dropped
            // rather than queued.
            return;
        }
        try {
            setCurrentPhase(Phase.DEEP_SCAN);
            // One step per address, so four addresses give a total of four.
            getDeepScanProgress().setTotalSteps(addresses.size());
            scan(addresses);
        } finally {
            // The finally block runs even if scan throws, so a cancel is always cleared before the
            // next operation and the phase always returns to NORMAL, which notifies observers.
            if (hasCancelled())
                operationHasBeenCanceled();

            getDeepScanProgress().resetState();
            setCurrentPhase(Phase.NORMAL);
        }
    }

    public void scan(List<DeviceAddress> addresses) {
        CoreDataSession cds = null;
        try {
            cds = CoreDataSession.open(13);
            UIDeviceData data;

            for (Iterator iterator = addresses.iterator(); iterator.hasNext(); ) {
                DeviceAddress address = (DeviceAddress) iterator.next();

                try {
                    CoreHWDevice devNode = findDevice(address, cds);

                    data = createCmnetData(devNode);
                    // After a cancel, later devices are still looked up but reported as CANCELLED
                    // instead of scanned, so observers still hear about each address that resolves
                    // to a device.
                    if (hasCancelled()) {
                        data.setCoreState(DiscoveryState.CANCELLED);
                        notifyObservers(data);
                        continue;
                    }

                    SingleDeviceProgress myProgress = createDeviceProgress(devNode, "Deep scan");
                    getDeepScanProgress().setCurrentDeviceProgress(myProgress);
                    setCurrentDeviceDbid(devNode.getDbidObject());

                    scanCmnetStatus(devNode, data, null);
                    notifyObservers(data);
                    getDeepScanProgress().completeCurrentDeviceProgress();

                } catch (CoreNotFoundException e) {
                    // An unresolved address is only traced; the loop goes on and observers get no
                    // update for it.
                    tracer.traceError("Failed to scan device at address (" + address + ")", e);
                }
            }
        } catch (CJException e) {
            tracer.traceError("Failed to create ALCDevice", e);
        } finally {
            if (cds != null)
                cds.close();
        }
    }

    /**
     * Takes the state from a field check of the whole device, or of a single equipment when one is
     * given. For DOWNLOADING, UPLOADING or QUEUED it copies the monitored task's percent and
     * returns, leaving the mismatch and schedule flags unset. If no task is found, percent becomes
     * 0 and the method falls through to set the flags and the checker's state.
     */
    void scanCmnetStatus(CoreHWDevice device, UIDeviceData data, CoreEquipmentNode restrictToThisEquipment) {
        DiscoveryState state = DiscoveryState.CONFIRMED;
        FieldStatusChecker checker;
        if (restrictToThisEquipment == null)
            checker = new FieldStatusChecker(device);
        else
            checker = new FieldStatusChecker(restrictToThisEquipment);

        checker.checkField();

        state = checker.getStatus();

        // do not throw away active non CONFIRMED status's
        try {
            // An active transfer keeps only its percent and state and returns early, so mismatch
            // and schedule flags are not updated for it.
            if (state == DiscoveryState.DOWNLOADING || state == DiscoveryState.UPLOADING || state == DiscoveryState.QUEUED) {
                NetworkTask task = downloadMonitor.getMonitoredTask(device);
                data.setPercent(task.getPercent());
                data.setCoreState(state);
                return;
            }
        } catch (NetworkTaskNotFoundException e) {
            // No return here, so the flags and state below are still set.
            data.setPercent(0);
        }
        data.setMismatchedEquipments(checker.getMismatchedEquipment());
        data.setScheduleDownloadNeeded(checker.isScheduleDownloadNeeded());

        data.setCoreState(state);
    }

    public void upload(List addresses) throws InvalidDeviceAddressException {
    }

    /**
     * Scans one device at once on the caller's thread; the busy flag and phase are not checked or
     * changed.
     */
    public void quickScan(DeviceAddress address, Long restrictToEquipment) throws InvalidDeviceAddressException {
        validateDeviceAddress(address);

        CoreDataSession cds = null;
        SingleDeviceProgress myProgress = null;
        try {
            cds = CoreDataSession.open(13);
            CoreHWDevice devNode = findDevice(address, cds);
            myProgress = createDeviceProgress(devNode, "Quick scan");
            UIDeviceData data = createCmnetData(devNode);
            if (restrictToEquipment != null) {
                // The equipment is read by dbid from the same session that found the device.
                CoreEquipmentNode equipment = (CoreEquipmentNode) (cds.getNode(restrictToEquipment));
                scanCmnetStatus(devNode, data, equipment);
            } else {
                scanCmnetStatus(devNode, data, null);
            }
            notifyObservers(data);

        } catch (CJException e) {
            tracer.traceError("Failed to create ALCDevice for address " + address, e);
        } finally {
            if (cds != null)
                cds.close();

            // Finishing the progress in the finally block completes it even when the scan fails;
            // it is null only if the lookup or progress creation threw.
            if (myProgress != null)
                myProgress.fastForward();
        }
    }

    private SingleDeviceProgress createDeviceProgress(CoreHWDevice device, String stepName) {
        SingleDeviceProgress myProgress = new SingleDeviceProgress(device);
        myProgress.addStep(new StepProgress(1, stepName));
        return myProgress;
    }

    public int getTotalSteps() {
        return getProgressForCurrentPhase().getTotalSteps();
    }

    public int getCompletedSteps() {
        return getProgressForCurrentPhase().getCompletedSteps();
    }

    public double getFractionCompleted() {
        // The download phase keeps its own fraction instead of step counts.
        if (getCurrentPhase() == Phase.DOWNLOAD) {
            return getDownloadProgress().getFractionCompleted();
        }
        int totalSteps = getTotalSteps();
        int completedSteps = getCompletedSteps();
        // Float division, so 3 of 4 steps gives 0.75; a total of zero returns 0.0 instead of
        // dividing by zero.
        if (totalSteps != 0)
            return (float) completedSteps / (float) totalSteps;
        else
            return 0.0;
    }

    public String getMessage() {
        if (getCurrentPhase() == Phase.DOWNLOAD)
            return getDownloadProgress().getCurrentStep().getName();
        return "";
    }

    public void setReporter(ProblemReporter reporter) {
    }

    /**
     * Sets the flag the scan loop reads and pauses every task the monitor still has, collected as
     * ids and sent in one pause call; the flag stays set until operationHasBeenCanceled clears it.
     */
    public void cancel() {
        this.hasCancelled = true;
        Set<NetworkTask> tasks = downloadMonitor.getMonitor().getTasksRemaining();
        if (tasks.size() > 0) {
            List<NetworkTaskId> ids = new ArrayList<NetworkTaskId>();
            for (NetworkTask task : tasks) {
                ids.add(task.getId());
            }
            downloadMonitor.getMonitor().getController().pause(ids);
        }
    }

    public boolean hasCancelled() {
        return hasCancelled;
    }

    public void operationHasBeenCanceled() {
        this.hasCancelled = false;
    }

    /**
     * Builds the starting record in EXISTING state; scanCmnetStatus later replaces the state. The
     * device counts as a router only when its node type is 305.
     */
    private UIDeviceData createCmnetData(CoreHWDevice device) {
        UIDeviceData data = new UIDeviceData();
        data.setDbid(device.getDbidObject());
        data.setCoreState(DiscoveryState.EXISTING);
        data.setDeviceName(device.getDisplayName());
        data.setDevInstance(device.getDeviceNumber());
        data.setIsProgrammable(false);
        data.setRotaryAddress(null);
        data.setRouter(device.getNodeType() == 305);

        CoreNetwork network = (CoreNetwork) device.getParent();
        MediaType mediaType = network.getMediaType();
        data.setNet(network.getNetworkNumber());
        data.setMediaType(mediaType);

        // A MAC string that fails to parse is ignored and the MAC address is left unset, so one
        // bad attribute does not stop the scan.
        try {
            String macAddressString = device.getAttribute(CoreNode.MAC_ADDRESS);
            byte[] macAddress = CJCommUtility.parseMacAddressString(macAddressString, mediaType, 0);
            data.setMacAddress(macAddress);
        } catch (CJException e) {
        }

        return data;
    }

    CoreHWDevice findDevice(DeviceAddress address, CoreDataSession session) throws CoreNotFoundException {
        // Throws CoreNotFoundException if the instance number matches no child.
        CoreNetwork netNode = CoreNetwork.getNetworkNodeFromNumber(session, (short) 300, net);
        if (netNode == null) {
            throw new CoreNotFoundException("Network node for " + net + " could not be found");
        }
        // The instance is matched as a decimal string against the INSTANCE_NUMBER attribute of the
        // network node's children.
        CoreHWDevice device = (CoreHWDevice) netNode.getChildByAttribute(CoreNode.INSTANCE_NUMBER, String.valueOf(address.getInstance()));
        if (device == null) {
            throw new CoreNotFoundException("Device for " + address + " could not be found");
        }
        return device;
    }
}
