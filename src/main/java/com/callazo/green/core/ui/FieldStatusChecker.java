/*
 * Works out a DiscoveryState for one piece of equipment, and optionally for everything attached to
 * its device, against the field controller. checkField clears the results, tests communication,
 * and takes getStatus for the equipment. When built from a device it does the same for each
 * attached piece through child checkers, sorting ids into mismatch, download, downloading,
 * uploading and queued sets. getStatus lets uploads, active downloads and queued tasks win over
 * the field status, then uses those sets and the cached halted and offline flags, and falls back
 * to mapToCoreState. The protected lookups wrap network, upload and field status services so
 * subclasses can replace them.
 */
package com.callazo.green.core.ui;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.FieldStatus;
import com.callazo.green.core.download.api.NetworkTaskNotFoundException;
import com.callazo.green.core.download.api.NetworkWaitState;
import com.callazo.green.core.download.impl.NetworkStatus;
import com.callazo.green.core.field.SourceFileUploader;
import com.callazo.green.discovery.bacnet.DiscoveryState;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class FieldStatusChecker {
    private static final CJTrace trace = new CJTrace(FieldStatusChecker.class);

    /**
     * Checkers built from equipment leave device null when findMyDevice fails; the
     * device-dependent steps guard against that.
     */
    private CoreHWDevice device = null;
    private CoreEquipmentNode equipment = null;
    /**
     * True only for checkers built from a device; it makes checkField also walk the device's
     * attached equipment.
     */
    private boolean checkAllEquipment;
    private boolean moduleOffline;
    private boolean moduleHalted;
    private boolean scheduleDownloadNeeded;
    private boolean noCommunications;

    /**
     * Id sets filled by checkField; LinkedHashSet keeps first-seen order and drops duplicate ids.
     */
    private Set<Long> mismatches = new LinkedHashSet<Long>();
    private Set<Long> downloads = new LinkedHashSet<Long>();
    private Set<Long> downloading = new LinkedHashSet<Long>();
    private Set<Long> uploading = new LinkedHashSet<Long>();
    private Set<Long> queued = new LinkedHashSet<Long>();

    public FieldStatusChecker(CoreEquipmentNode equipment) {
        this.equipment = equipment;

        try {
            // A CJException from the lookup is swallowed, so device stays null and device-level
            // tasks are not consulted.
            device = (CoreHWDevice)equipment.findMyDevice();
        } catch (CJException e) {
            // do nothing
        }
    }

    public FieldStatusChecker(CoreHWDevice device) {
        this.device = device;
        // The device's driver stands in as the equipment checked first, and the device's attached
        // equipment is scanned after it.
        this.equipment = device.getDriver();
        this.checkAllEquipment = true;
    }

    public CoreHWDevice getDevice() {
        return device;
    }

    public CoreNode getLocation() {
        return equipment;
    }

    private void resetResults() {
        moduleOffline = false;
        moduleHalted = false;
        scheduleDownloadNeeded = false;
        noCommunications = false;
        mismatches.clear();
        downloads.clear();
        downloading.clear();
        uploading.clear();
        queued.clear();
    }

    public void checkField() {
        resetResults();

        // A null equipment leaves every result false and empty.
        if (equipment == null) {
            return;
        }

        // Without communication the sets stay empty, and the flag makes later getStatus and
        // mapToCoreState calls report NO_COMM where they test it.
        if (!isCommunicating()) {
            noCommunications = true;
            return;
        }

        final DiscoveryState state = getStatus();
        updateEquipmentStateLists(equipment.getDbidObject(), state);

        // don't bother continuing with subequipment if trunk module has errors, or no subequipment
        if (checkAllEquipment &&
                (state == DiscoveryState.CONFIRMED ||
                 state == DiscoveryState.NEEDS_DOWNLOAD_SCHEDS ||
                 hasParameterDifferences() ||
                 state == DiscoveryState.QUEUED)) {
            // Attached equipment is walked only when the trunk state is confirmed, needs
            // schedules, is queued, or has just put the trunk in the mismatch or download set;
            // hasParameterDifferences here sees only the trunk's own entry.
            List<CoreEquipmentNode> allEquipment = device.getEquipment(false);
            for (CoreEquipmentNode attached : allEquipment) {
                // Each attached piece gets its own checker from the overridable factory; running
                // its checkField before getStatus makes its halted and offline flags current, and
                // its state then lands in this checker's sets.
                FieldStatusChecker checker = getAttachedEquipmentChecker(attached);

                checker.checkField();
                DiscoveryState subState = checker.getStatus();
                updateEquipmentStateLists(attached.getDbidObject(), subState);
            }
        }

        // These are computed after the getStatus calls above, so those calls see them as false;
        // the next getStatus call returns MODULE_HALTED or MODULE_OFFLINE from these cached
        // values.
        moduleOffline = isModuleOffline();
        moduleHalted = isModuleHalted();
    }

    /**
     * Reads live task state only and ignores the sets: an upload beats an active device or
     * equipment download, which beats queued. Example: device task initial, first equipment
     * queued, second active gives DOWNLOADING when the second is reached.
     */
    public DiscoveryState getFreshDownloadStateForDevice() {
        if (device == null) {
            return DiscoveryState.EXISTING;
        }

        if (isUploading()) {
            return DiscoveryState.UPLOADING;
        }

        NetworkWaitState state = getDeviceWaitState();
        if (state.isActive()) {
            return DiscoveryState.DOWNLOADING;
        }
        
        List<CoreEquipmentNode> allEquipment = device.getEquipment(true);
        for (CoreEquipmentNode eqNode : allEquipment) {
            NetworkWaitState eqState = getEquipmentWaitState(eqNode);
            if (eqState.isActive()) {
                return DiscoveryState.DOWNLOADING;
            }
            // A queued equipment task replaces the device state with pending, so the check after
            // the loop tests that instead of the device's own state.
            if (eqState.isQueued()) {
                state = NetworkWaitState.pending;
            }
        }

        if (state.isQueued()) {
            return DiscoveryState.QUEUED;
        }

        return DiscoveryState.EXISTING;
    }
    
    public boolean isCommunicationPossible() {
        try {
            FieldStatus status = getFieldStatus();

            // Five connection-level statuses rule communication out; any other status, UNKNOWN
            // included, counts as possible, while a failed lookup counts as not possible.
            return !(status == FieldStatus.CONNECTION_FAILED ||
                    status == FieldStatus.COMMUNICATION_DISABLED ||
                    status == FieldStatus.NO_CONNECT_CONNECTION ||
                    status == FieldStatus.CONNECTION_STOPPED ||
                    status == FieldStatus.DEVICE_DISABLED);
        } catch (CoreNotFoundException e) {
            return false;
        }

    }

    /**
     * Factory for child checkers so subclasses can return stubs; the default builds an equipment
     * checker, whose checkAllEquipment is false, so the walk is one level deep.
     */
    protected FieldStatusChecker getAttachedEquipmentChecker(CoreEquipmentNode equipment) {
        return new FieldStatusChecker(equipment);
    }

    private boolean hasParameterDifferences() {
        return mismatches.size() > 0 || downloads.size() > 0;
    }

    private void updateEquipmentStateLists(Long dbid, DiscoveryState state) {
        if (state == DiscoveryState.MISMATCH_PARAMETERS ||
            state == DiscoveryState.MISMATCH_DRIVER_PARAMS) {
            mismatches.add(dbid);
        } else if (state == DiscoveryState.NEEDS_DOWNLOAD_PARAMS) {
            downloads.add(dbid);
        } else if (state == DiscoveryState.DOWNLOADING) {
            downloading.add(dbid);
        } else if (state == DiscoveryState.UPLOADING) {
            uploading.add(dbid);
        } else if (state == DiscoveryState.QUEUED) {
            queued.add(dbid);
        }
    }

    public Set<Long> getMismatchedEquipment() {
        // Builds a new set on each call with mismatch ids before download-only ids; an id in both
        // appears once.
        Set<Long> different = new LinkedHashSet<Long>();
        different.addAll(mismatches);
        different.addAll(downloads);

        return different;
    }

    protected FieldStatus getFieldStatus() throws CoreNotFoundException {
        return equipment.getFieldStatus();
    }

    protected boolean isCommunicating() {
        FieldStatus status = FieldStatus.UNKNOWN;
        try {
            // If the node is not found, status stays UNKNOWN and the answer comes from
            // UNKNOWN.isCommunicating().
            status = equipment.checkNodeAgainstField();
        } catch (CoreNotFoundException e) {
            // do nothing
        }
        return status.isCommunicating();
    }

    protected boolean isDeviceAffected() {
        return new NetworkStatus().isDeviceAffected(device);
    }

    protected boolean isEquipmentAffected() {
        return new NetworkStatus().isEquipmentAffected(equipment);
    }

    protected boolean isUploading() {
        return SourceFileUploader.isUploading(device);
    }

    protected NetworkWaitState getDeviceWaitState() {
        if (device == null)
            return NetworkWaitState.initial;

        try {
            return new NetworkStatus().getTaskFor(device).getWaitState();
        } catch (NetworkTaskNotFoundException e) {
            return NetworkWaitState.initial;
        }
    }

    protected NetworkWaitState getEquipmentWaitState(CoreEquipmentNode equipment) {
        try {
            return new NetworkStatus().getTaskFor(equipment).getWaitState();
        } catch (NetworkTaskNotFoundException e) {
            return NetworkWaitState.initial;
        }
    }

    private boolean isDriver() {
        return equipment.isInCategory(1048576);
    }

    private boolean isEquipmentNode() {
        // The field is declared CoreEquipmentNode, so this is false only when equipment is null.
        return equipment instanceof CoreEquipmentNode;
    }

    /**
     * Order matters: connection and disabled statuses map first, then the noCommunications flag
     * turns every remaining status into NO_COMM, so with no communication GOOD gives NO_COMM but
     * CONNECTION_FAILED still gives FAILED_CONNECTION. Write-disabled, read-disabled and schedule
     * statuses go through getPendingState, so an active or queued task outranks them; anything
     * unmatched becomes EXISTING.
     */
    private DiscoveryState mapToCoreState(FieldStatus status) {
        if (status == FieldStatus.CONNECTION_FAILED ) {
            return DiscoveryState.FAILED_CONNECTION;
        } else if (status == FieldStatus.COMMUNICATION_DISABLED) {
            return DiscoveryState.NO_CONNECTION;
        } else if (status == FieldStatus.NO_CONNECT_CONNECTION) {
            return DiscoveryState.NO_CONNECTION;
        } else if (status == FieldStatus.CONNECTION_STOPPED) {
            return DiscoveryState.NO_CONNECTION;
        } else if (status == FieldStatus.UNKNOWN) {
            return DiscoveryState.NO_COMM;
        } else if (status == FieldStatus.DEVICE_DISABLED) {
            return DiscoveryState.MODULE_DISABLED;
        } else if (noCommunications) {
            return DiscoveryState.NO_COMM;
        } else if (status == FieldStatus.GOOD) {
            return DiscoveryState.CONFIRMED;
        } else if (status == FieldStatus.CONNECTION_GOOD) {
            return DiscoveryState.CONFIRMED;
        } else if (status == FieldStatus.PARAMETER_MISMATCH) {
            if (isDriver()) {
                return DiscoveryState.MISMATCH_DRIVER_PARAMS;
            } else {
                return DiscoveryState.MISMATCH_PARAMETERS;
            }
        } else if (status == FieldStatus.DEV_FIELD_WRITE_DISABLED) {
            return getPendingState(DiscoveryState.NEEDS_DOWNLOAD_PARAMS);
        } else if (status == FieldStatus.EQU_FIELD_WRITE_DISABLED) {
            return getPendingState(DiscoveryState.NEEDS_DOWNLOAD_PARAMS);
        } else if (status == FieldStatus.EQU_FIELD_OFFLINE) {
            return DiscoveryState.MODULE_OFFLINE;
        } else if (status == FieldStatus.FIELD_READ_DISABLED) {
            return getPendingState(DiscoveryState.MISMATCH_DOWNLOAD_ONLY);
        } else if (status == FieldStatus.FIELD_SCHED_DOWNLOAD) {
            return getPendingState(DiscoveryState.NEEDS_DOWNLOAD_SCHEDS);
        }
        return DiscoveryState.EXISTING;
    }

    private DiscoveryState getParameterDifferenceState() {
        // Download-only differences give NEEDS_DOWNLOAD_PARAMS and any mismatch wins: mismatches
        // empty with downloads {5} gives NEEDS_DOWNLOAD_PARAMS; mismatches {3} with downloads {5}
        // gives MISMATCH_PARAMETERS.
        if (mismatches.size() == 0 && downloads.size() > 0) {
            return DiscoveryState.NEEDS_DOWNLOAD_PARAMS;
        } else {
            return DiscoveryState.MISMATCH_PARAMETERS;
        }
    }

    public DiscoveryState getStatus() {
        try {
            // Task activity comes first and short-circuits everything else, including the recorded
            // sets of attached equipment.
            DiscoveryState downloadStatus = getDownloadStatus();
            if (downloadStatus != DiscoveryState.EXISTING) {
                return downloadStatus;
            }

            FieldStatus status = getFieldStatus();
            // A schedule download is remembered for isScheduleDownloadNeeded unless communication
            // is down, and parameter differences take priority over the schedule state.
            if (status == FieldStatus.FIELD_SCHED_DOWNLOAD) {
                if (noCommunications)
                    return DiscoveryState.NO_COMM;
                scheduleDownloadNeeded = true;
                if (hasParameterDifferences()) {
                    return getParameterDifferenceState();
                }
            }

            if (status == FieldStatus.GOOD || status == FieldStatus.CONNECTION_GOOD) {
                // Halted beats offline beats differences. The returned state uses the value cached
                // by checkField and is then refreshed, so a module that has since recovered
                // reports halted one more time.
                if (moduleHalted) {
                    moduleHalted = isModuleHalted();  // some time has passed, refresh value
                    return DiscoveryState.MODULE_HALTED;
                } else if (moduleOffline) {
                    moduleOffline = isModuleOffline();  // some time has passed, refresh value

                    return DiscoveryState.MODULE_OFFLINE;
                } else if (hasParameterDifferences()) {
                    return getParameterDifferenceState();
                }
            } else if (status == FieldStatus.CONNECTION_FAILED                 ||
                    status == FieldStatus.FIELD_READ_DISABLED) {
                // With a failed connection or disabled reads, an affected device means a download
                // is under way.
                if (device != null && isDeviceAffected()) {
                    return DiscoveryState.DOWNLOADING;
                }
            } else if (status == FieldStatus.DEV_FIELD_WRITE_DISABLED          ||
                    status == FieldStatus.EQU_FIELD_WRITE_DISABLED             ||
                    status == FieldStatus.FIELD_SCHED_DOWNLOAD) {
                if (isEquipmentNode()) {
                    if (isEquipmentAffected())
                        return DiscoveryState.DOWNLOADING;
                } else {
                    if (device != null && isDeviceAffected())
                        return DiscoveryState.DOWNLOADING;
                }
            }

            return mapToCoreState(status);
        } catch (CoreNotFoundException e) {
            return DiscoveryState.EXISTING;
        }
    }

    private DiscoveryState getDownloadStatus() {
        if (device != null) {
            // The uploading, downloading and queued sets hold states recorded by checkField,
            // including attached equipment, so a trunk reports UPLOADING, DOWNLOADING or QUEUED if
            // any recorded piece did, in that order of precedence. Without a device the answer is
            // always EXISTING.
            if (isUploading() || uploading.size() > 0) {
                return DiscoveryState.UPLOADING;
            }

            NetworkWaitState devWaitState = getDeviceWaitState();
            if (devWaitState.isActive() || downloading.size() > 0) {
                return DiscoveryState.DOWNLOADING;
            }

            NetworkWaitState eqWaitState = getEquipmentWaitState(equipment);
            if (eqWaitState.isActive()) {
                return DiscoveryState.DOWNLOADING;
            }

            if (devWaitState.isQueued() || queued.size() > 0) {
                return DiscoveryState.QUEUED;
            }

            if (eqWaitState.isQueued()) {
                return DiscoveryState.QUEUED;
            }
        }
        return DiscoveryState.EXISTING;
    }

    private DiscoveryState getPendingState(DiscoveryState defaultState) {
        // A live upload, download or queued task overrides the default state.
        DiscoveryState state = getDownloadStatus();

        if (state != DiscoveryState.EXISTING) {
            return state;
        }
        return defaultState;
    }

    private boolean isModuleOffline() {
        short currNodeType = equipment.getNodeType();
        // Only these node types are checked; the color node is refreshed before reading, and only
        // the exact string "13" counts as offline. Lookup failures give false, and refresh
        // failures are also logged.
        if ((currNodeType == 207) || (currNodeType == 302)){

            try {
                CoreNode colorNode = equipment.findMyColor();
                colorNode.makeFresh(1);
                String eqColor = colorNode.getValueString();

                if (eqColor != null && eqColor.equals("13")) {
                    return true;
                } else {
                    return false;
                }
            } catch (CoreNotFoundException e) {
                return false;
            } catch (CJException e) {
                trace.error("Couldn't makefresh on the color node");
                return false;
            }
        } else {
            return false;
        }
    }

    private boolean isModuleHalted() {
        short currNodeType = equipment.getNodeType();
        // Same pattern as isModuleOffline, for one node type and the color string "15".
        if (currNodeType == 253) {
            try {
                CoreNode colorNode = equipment.findMyColor();
                colorNode.makeFresh(1);
                String eqColor = colorNode.getValueString();

                if (eqColor != null && eqColor.equals("15")) {
                    return true;
                } else {
                    return false;
                }
            } catch (CoreNotFoundException e) {
                return false;
            } catch (CJException e) {
                trace.error("Couldn't makefresh on the color node so can't determine if module is halted.");
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Set only by getStatus on a FIELD_SCHED_DOWNLOAD status and cleared by the next checkField.
     */
    public boolean isScheduleDownloadNeeded() {
        return scheduleDownloadNeeded;
    }
}
