/*
 * Builds the header status messages and action buttons for one BACnet-discovered device, starting
 * from a location node. The constructor resolves the device's discovery DataEntry. It also arms a
 * listener that flags updates for that entry's id and for its virtual entry's id, and registers a
 * timeline listener that flags any timeline change. process() reports RNet or network progress
 * first, runs a single quick status check, and then rebuilds polledInfoItems only when the UIState
 * or a change flag differs from the last pass. processButtonAction turns a header button press
 * into a discovery operation or a details action. close() releases the discovery and the timeline
 * registration.
 */
package com.callazo.green.web.commonheader;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.Feature;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.download.api.NetworkTask;
import com.callazo.green.core.download.impl.NetworkStatus;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.core.utility.OptimizeDownloadSettings;
import com.callazo.green.discovery.bacnet.DeviceAddress;
import com.callazo.green.discovery.bacnet.progress.Phase;
import com.callazo.green.web.data.DataEntry;
import com.callazo.green.web.discovery.bacnet.BacnetDiscoveryDataAccessLayer;
import com.callazo.green.web.discovery.bacnet.DeviceDataEntry;
import com.callazo.green.web.discovery.bacnet.DiscoveryDataAttribute;
import com.callazo.green.web.discovery.bacnet.UIState;
import com.callazo.green.web.discovery.bacnet.UIStateDetail;
import com.callazo.green.web.discovery.bacnet.WebBacnetDiscovery;
import com.callazo.green.web.discovery.bacnet.WebBacnetDiscoveryListener;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;
import com.callazo.green.web.timemachine.Timeline;
import com.callazo.green.web.timemachine.TimelineListener;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class DiscoveryHeaderItemCollector extends HeaderItemCollector {
    private static final CJTrace trace = new CJTrace(DiscoveryHeaderItemCollector.class);

    /**
     * Discovery data entry shown by the header; State, StateDetails, CoreNode and DeviceAddress
     * are read from it, and it stays null when the session-only constructor is used.
     */
    DataEntry device;

    CoreNode location;
    String locationPath;
    String devicePath;

    /**
     * Latches a change flag until process() reads it with isChanged and resets it with clear.
     * Discovery updates for the tracked ids set the flag, and so does updateAll.
     */
    private static class DiscoveryHeaderListener extends WebBacnetDiscoveryListener {
        boolean changedSinceLastCheck;
        Long equipmentDbid;
        Long deviceDbid;

        public void setEquipmentDbid(Long equipmentDbid) {
            this.equipmentDbid = equipmentDbid;
        }

        public void setDeviceDbid(Long deviceDbid) {
            this.deviceDbid = deviceDbid;
        }

        @Override
        public void update(Long dbid) {
            // Each id is matched on its own, and a null tracked id never matches. Example: with
            // deviceDbid 5 and equipmentDbid null, update(5) sets the flag and update(7) leaves it
            // alone.
            if (deviceDbid != null && dbid.equals(deviceDbid))
                changed();
            if (equipmentDbid != null && dbid.equals(equipmentDbid))
                changed();
        }

        @Override
        public void updateAll() {
            changed();
        }

        public boolean isChanged() {
            return changedSinceLastCheck;
        }

        public void changed() {
            changedSinceLastCheck = true;
        }

        public void clear() {
            changedSinceLastCheck = false;
        }
    }

    /**
     * Compared with the device's current State in process(), so an unchanged state with no flags
     * set skips the rebuild.
     */
    UIState lastState = UIState.UNKNOWN;
    /**
     * The collector's own change flag, separate from the listener's. It is set by the first pass,
     * by busy handling and by DETAILS_ERROR once the error has cleared, and it forces the next
     * process() to rebuild.
     */
    boolean changedSinceLastCheck;
    /**
     * Rejects a press that arrives while another press is still running. It is cleared in the
     * finally block on every exit, including exceptions.
     */
    boolean processingAction = false;
    WebBacnetDiscovery discovery;
    DiscoveryHeaderListener listener = new DiscoveryHeaderListener();
    Timeline timeline;
    /**
     * Every timeline event marks the listener changed, so the header is rebuilt when the time
     * machine is switched on or off or moved. While it is active, handleStateChange suppresses
     * status output.
     */
    TimelineListener timelineListener = new TimelineListener() {
        @Override
        public void timeChanged(Timeline timeline) {
            listener.changed();
        }

        @Override
        public void rangeChanged(Timeline timeline) {
            listener.changed();
        }

        @Override
        public void activeStateChanged(Timeline timeline) {
            listener.changed();
        }
    };


    /**
     * The session is cast to WebBrowserSession. The listener cache is set before the discovery is
     * built, because the discovery receives the listener. On CJException the collector is marked
     * invalid and closed; close() tolerates discovery or timeline still being null.
     */
    DiscoveryHeaderItemCollector(CoreNode location, UserSession us) {
        super(us);
        try {
            WebBrowserSession wbs = (WebBrowserSession) us;
            this.location = location;
            this.locationPath = location.getPath();

            listener.setCache(wbs.getDiscoveryCacheManager());

            discovery = new WebBacnetDiscovery(wbs, location.findMyDevice(), listener);
            // A location in category 4096 is looked up through its "driver" child's dbid; any
            // other location is looked up by its own dbid.
            if (location.isInCategory(4096))
                device = discovery.getDataAccess().queryById(location.getExpectedChild("driver").getDbid());
            else
                device = discovery.getDataAccess().queryById(location.getDbid());

            // The cast to Long matches the Long fields the listener compares against; the listener
            // then reacts to updates for this entry.
            listener.setDeviceDbid((Long) device.getId());
            // A virtual device also tracks its virtual entry's id, so updates on that side refresh
            // the header too.
            if (device.isVirtual())
                listener.setEquipmentDbid((Long) device.getVirtualEntry().getId());

            devicePath = device.getPath();
            // Validity follows the discovery's validity when construction succeeds.
            setIsValid(discovery.isValid());

            // Registration happens last, so if an earlier step throws, timeline stays null and
            // close() skips unregistering.
            timeline = wbs.getTimeline();
            timeline.register(timelineListener);
        }
        catch (CJException ce) {
            setIsValid(false);
            close();
        }
    }

    /**
     * Leaves location, device, discovery and timeline null; among the shown methods, only close()
     * checks them for null.
     */
    DiscoveryHeaderItemCollector(UserSession us) {
        super(us);
    }

    public WebBacnetDiscoveryListener getListener() {
        return listener;
    }

    /**
     * The only option read is "skipPM", which is handed to setSkipParmMismatch.
     */
    @Override
    void initializeCollector(Map<String, String> options) {
        setSkipParmMismatch(options.get("skipPM"));
    }

    @Override
    void resetTasks() {
        // Raising firstTimeThru makes the next non-busy process() rerun the quick status check and
        // force a rebuild.
        firstTimeThru = true;
    }

    /**
     * Most buttons start a discovery operation on a one-element list holding device and return
     * null. Parameter buttons first check isDriverLocked and return a localized error when the
     * driver is locked. DETAILS returns a mismatch view. DETAILS_PARAMETERS is the only case that
     * breaks out of the switch, so its details value is returned after the finally block. The
     * method is synchronized on this.
     */
    @Override
    public FollowUpAction processButtonAction(CommonHeaderButton.Type button) {
        synchronized (this) {
            if (trace.verbose)
                trace.info("The user pressed " + button.getKey());
            // A press arriving while another is being handled is dropped with a null result.
            if (processingAction) {
                if (trace.verbose)
                    trace.info("Action not processed, header is already processing an action");
                return null;
            }

            ParameterDetails details;
            try {
                processingAction = true;
                switch (button) {
                    case RESOLVE:
                        discovery.checkDeepStatus(Collections.singletonList(device));
                        return null;
                    case EXPORT:
                        discovery.downloadMemory(Collections.singletonList(device));
                        return null;
                    case DOWNLOAD_FILES:
                        discovery.downloadFiles(Collections.singletonList(device));
                        return null;
                    case DOWNLOAD_INSTALL:
                        discovery.downloadInstall(Collections.singletonList(device));
                        return null;
                    case EXPORT_PARAMETERS:
                        discovery.downloadParams(Collections.singletonList(device));
                        return null;
                    case EXPORT_D_PARAMETERS:
                        if (isDriverLocked())
                            return createLockedErrorDetails(button);
                        discovery.downloadParams(Collections.singletonList(device), true);
                        return null;
                    case EXPORT_SCHED:
                        discovery.downloadScheds(Collections.singletonList(device));
                        return null;
                    // UPLOAD and IMPORT both upload the device memory.
                    case UPLOAD:
                    case IMPORT:
                        discovery.uploadMemory(Collections.singletonList(device));
                        return null;
                    case IMPORT_PARAMETERS:
                        if (isDriverLocked())
                            return createLockedErrorDetails(button);
                        discovery.uploadParams(Collections.singletonList(device));
                        return null;
                    case RESOLVE_PARAMETERS:
                        if (isDriverLocked())
                            return createLockedErrorDetails(button);
                        discovery.resolveParams(Collections.singletonList(device));
                        return null;
                    case DETAILS:
                        try {
                            // A CJException while reading mismatches becomes an ErrorDetails
                            // carrying the exception message instead of propagating.
                            List<Mismatch> mismatches = discovery.getMismatchDetails(device);
                            return new MismatchDetailsAction(us, location, (DeviceAddress) device.getAttribute(DiscoveryDataAttribute.DeviceAddress.attr()), mismatches);
                        }
                        catch (CJException e) {
                            return new ErrorDetails(us, e.getMessage());
                        }
                    case DETAILS_PARAMETERS:
                        try {
                            if (isDriverLocked())
                                return createLockedErrorDetails(button);
                            List<Mismatch> mismatches = discovery.getMismatchDetails(device);
                            details = new ParameterDetails(us, location, mismatches);
                            break;
                        }
                        catch (CJException e) {
                            return new ErrorDetails(us, e.getMessage());
                        }
                    case DETAILS_ERROR:
                        // If the device has left its custom error state, the next process() is
                        // forced to rebuild, which removes the stale error button, and nothing is
                        // shown.
                        if (!isStillInError()) {
                            changedSinceLastCheck = true;
                            return null;
                        }
                        // Shows the device's StateDetails text, or the localized fallback key when
                        // that text is absent.
                        String errorDetails = getErrorDetails("controller_status_detail_error");
                        return new ErrorDetails(us, errorDetails);
                    case CANCEL:
                        discovery.cancelProcess(us);
                        return null;
                    default:
                        // Unknown buttons are traced and ignored.
                        trace.error("The user pressed an unknown button");
                        return null;
                }
            }
            finally {
                processingAction = false;
            }
            return details;
        }
    }

    /**
     * Only entries matching the DRIVER predicate are checked. The CoreNode attribute leads to its
     * driver, which counts as locked while it has a locking session. CoreNotFoundException yields
     * false, so a missing driver never blocks an action.
     */
    private boolean isDriverLocked() {
        boolean retVal = false;
        if (BacnetDiscoveryDataAccessLayer.DRIVER.evaluate(device)) {
            try {
                CoreNode node = (CoreNode)device.getAttribute(DiscoveryDataAttribute.CoreNode.attr());
                CoreEquipmentNode driver = (CoreEquipmentNode)node.findMyDriver();
                retVal = driver.getLockingSession() != null;
            }
            catch (CoreNotFoundException e) {
                retVal = false;
            }
        }

        return retVal;
    }

    /**
     * Composes the localized "unable to" text for the four driver-parameter buttons with the
     * "Try_again_another_location" text, read from the StaticText resource in the operator's
     * locale.
     */
    private ErrorDetails createLockedErrorDetails(CommonHeaderButton.Type type) {
        String firstKey = "";
        PropertyResource pr = new PropertyResource(us.getOperator().getUserLocale(),"StaticText");

        switch (type) {
            case EXPORT_D_PARAMETERS:
                firstKey = "Unable_to_download_location";
                break;
            case IMPORT_PARAMETERS:
                firstKey = "Unable_to_upload_location";
                break;
            case RESOLVE_PARAMETERS:
                firstKey = "Unable_to_resolve_location";
                break;
            case DETAILS_PARAMETERS:
                firstKey = "Unable_to_get_mismatch_details_location";
                break;
            default:
                break;
        }

        String msg = new StringBuffer(pr.lookup(firstKey)).append("")
                .append(pr.lookup("Try_again_another_location")).toString();

        return new ErrorDetails(us, msg);
    }

    private boolean isStillInError() {
        // Reads the device's current State attribute; the method is true only while that state
        // reports a custom error.
        UIState state = (UIState) device.getAttribute(DiscoveryDataAttribute.State.attr());
        return state.isCustomError();
    }

    /**
     * Prefers the device's own StateDetails text and falls back to the localized text for the
     * given key when the attribute is null.
     */
    private String getErrorDetails(String fallbackKey) {
        String errorDetails = (String) device.getAttribute(DiscoveryDataAttribute.StateDetails.attr());
        if (errorDetails == null)
            errorDetails = networkMessagesText.lookup(fallbackKey);
        return errorDetails;
    }

    @Override
    boolean process() {
        if (exclude)
            return false;

        if (new NetworkStatus().isRnetBusy()) {
            // The progress percentage is scaled by 100 and truncated to an int. For example, 0.456
            // becomes 45.6 and then "45", the first format argument of the busy message.
            String percentComplete = String.valueOf((int) (discovery.getProgress().getPercentage() * 100));
            polledInfoItems.clearInfo();
            polledInfoItems.addInfo(networkMessagesText.lookup("Rnet_Connection_is_busy_percent", new Object[]{percentComplete, ""}));
            changedSinceLastCheck = true;
            return true;
        }

        boolean busy = isNetworkBusy();
        // The ancestor download is queried only when the network is idle; null means no ancestor
        // is downloading.
        NetworkTask ancestorDownloadTask = null; // need to find ancestor downloading
        if (!busy) {
            ancestorDownloadTask = discovery.getAncestorDownloadStatus(device);
        }

        // The first pass is deferred while the network is busy, because firstTimeThru stays true
        // until a non-busy call.
        if (firstTimeThru && !busy) {
            firstTimeThru = false;

            if (trace.detail) trace.info("In detailed process for resolve's first time thru for wbs: " + us.getId());

            // the first time through for the header - check the status unless the time machine is active
            if (!timeline.isActivate()) {
                // The quick status check is skipped while the time machine is active, but the
                // rebuild is still forced below.
                discovery.checkQuickStatus(Collections.singletonList(device), true);
            }
            changedSinceLastCheck = true;
        }
        else if (busy || ancestorDownloadTask != null) {
            // send a progress message
            if (trace.detail) trace.info("Finder for location " + device.getPath() + " is busy " + discovery.getProgress().getPhaseText());
            // Returns early without touching lastState or the flags, so the state comparison
            // resumes from the earlier state once the busy period ends.
            handleBusyState(ancestorDownloadTask);
            return true;
        }

        UIState state = (UIState) device.getAttribute(DiscoveryDataAttribute.State.attr());
        // A device without a State attribute yet reports nothing.
        if (state == null)
            return false;

        // A rebuild is skipped only if neither flag is set and the state is unchanged. Example:
        // lastState NEEDS_DOWNLOAD, state NEEDS_DOWNLOAD, no flags set gives false; if a listener
        // update set its flag, the same state is rebuilt.
        if (!changedSinceLastCheck && !listener.isChanged() && state.equals(lastState))
            return false;

        if (trace.detail) trace.info("Status changed since last check");

        // Both flags are cleared and the state is recorded before the rebuild; busy handling
        // inside it may set changedSinceLastCheck again so that progress refreshes on the next
        // pass.
        changedSinceLastCheck = false;
        listener.clear();
        lastState = state;

        handleStateChange(state);

        return true;
    }

    /**
     * Always clears the items and adds any debug-mode notice. With the time machine inactive, a
     * changing state shows progress and a non-ok state shows its message and buttons when the
     * privilege check allows it; an ok state leaves only the debug notice.
     */
    private void handleStateChange(UIState state) {
        polledInfoItems.clearInfo();
        handleDebugMode();

        if (timeline.isActivate()) {
            if (trace.verbose)
                trace.info("In the changed method, wbs = " + us.getId()+ " time machine is active");
        }
        else {
            if (trace.verbose)
                trace.info("In the changed method,wbs = " + us.getId() + " state is: " + state);

            if (state.isChanging()) {
                handleBusyState(null);
            }
            else if (!state.isOk()) {
                // if user has privilege to see download stage message
                if (showMessageForUserPrivilege(state)) {
                    String message = getErrorMessage(state);
                    polledInfoItems.addInfo(message, getStatusButtons(state));
                }
            }
        }
    }

    /**
     * The two "needs download files or install" states require functional privilege 211; every
     * other state is always shown.
     */
    private boolean showMessageForUserPrivilege(UIState state) {
        switch (state) {
            case NEEDS_DOWNLOAD_FILES:
            case NEEDS_DOWNLOAD_INSTALL:
                return us.getOperator().hasFunctionalPrivilege(211);
            default:
                return true;
        }
    }

    private void handleDebugMode() {
        try {
            // This local variable shadows the device field: it is the location's hardware device,
            // not the discovery entry.
            CoreHWDevice device = (CoreHWDevice) location.findMyDevice();
            if (new OptimizeDownloadSettings().isDebugModeSupportedEnabled(device)) {
                polledInfoItems.addInfo(networkMessagesText.lookup("Debug_Mode_Header_Msg"));
            }
        } catch (CoreNotFoundException e) {
            // A missing hardware device is traced and simply yields no debug notice.
            trace.error("Unable to locate device while checking for Debug Mode", e);
        }
    }

    /**
     * Acts only when the device is busy or its state is PROCESSING_CLIPPING; otherwise the items
     * are left untouched. The discovery phase is overridden by the state: UPLOADING forces UPLOAD,
     * and DOWNLOADING forces DOWNLOAD with its download detail.
     */
    private void handleBusyState(NetworkTask downloadingParentStatus) {
        UIState state = (UIState) device.getAttribute(DiscoveryDataAttribute.State.attr());
        if (isDeviceBusy() || state == UIState.PROCESSING_CLIPPING) {
            UIStateDetail downloadDetail = UIStateDetail.NONE;
            polledInfoItems.clearInfo();
            Phase phase = discovery.getPhase();
            if (state == UIState.UPLOADING) {
                phase = Phase.UPLOAD;
            }
            else if (state == UIState.DOWNLOADING) {
                phase = Phase.DOWNLOAD;
                if (device instanceof DeviceDataEntry) {
                    downloadDetail = ((DeviceDataEntry) device).getDownloadDetail();
                }
            }
            else {
                if (state == UIState.PROCESSING) {
                    // PROCESSING shows its fixed message with the BUSY buttons (Cancel) and
                    // returns without forcing a refresh.
                    polledInfoItems.addInfo(getErrorMessage(UIState.PROCESSING), getStatusButtons(UIState.BUSY));
                    return;
                }
                else if (state == UIState.PROCESSING_CLIPPING) {
                    polledInfoItems.addInfo(getErrorMessage(UIState.PROCESSING_CLIPPING), getStatusButtons(UIState.PROCESSING_CLIPPING));
                    return;
                }
                if (downloadingParentStatus != null) {
                    // The ancestor task's percent is passed unscaled and no buttons are offered;
                    // changedSinceLastCheck is set so progress keeps refreshing.
                    polledInfoItems.addInfo(getBusyMessage(Phase.NORMAL, UIStateDetail.NONE, downloadingParentStatus.getPercent()), Collections.emptyList());
                    changedSinceLastCheck = true;
                    return;
                }
            }
            // changedSinceLastCheck is set even when the message is hidden, so the next pass
            // rebuilds again.
            if (showDownloadingMessageForPrivilege(state, downloadDetail))
                polledInfoItems.addInfo(getBusyMessage(phase, downloadDetail, discovery.getProgress().getPercentage() * 100), getStatusButtons(UIState.BUSY));
            changedSinceLastCheck = true;
        }

    }

    /**
     * Without functional privilege 211, only a DOWNLOADING state with STAGE detail is hidden;
     * every other combination is shown.
     */
    private boolean showDownloadingMessageForPrivilege(UIState state, UIStateDetail downloadDetail) {
        // we do not want to show user the message that download is in progress if this is initiated by Download Stage
        if (!us.getOperator().hasFunctionalPrivilege(211)) {
            return (!(state == UIState.DOWNLOADING && downloadDetail == UIStateDetail.STAGE));
        }
        return true;
    }

    protected boolean isDeviceBusy() {
        // Busy status of this device as reported by the discovery; process() uses network busy
        // instead, and handleBusyState uses this check.
        return discovery.isBusy(device);
    }

    protected boolean isNetworkBusy() {
        return discovery.getProgress().isBusy();
    }

    protected NetworkTask getDownloadingAncestor() {
        return discovery.getAncestorDownloadStatus(device);
    }

    @NotNull
    private String findErrorKey(UIState state) {
        String errorKey = "controller_status_page_" + state.getKey();
        if (state == UIState.MISSING_PASSWORD) {
            boolean sitesNotVisible = Feature.SimpleNetTree.isSupported() && !Feature.TemporaryServer.isSupported() && !Feature.CcnMultipleGateways.isSupported();
            String keyIfNoSite = "controller_status_page_" + state.getKey() + "_NoSite";
            if (sitesNotVisible && networkMessagesText.hasKey(keyIfNoSite))
                errorKey = keyIfNoSite;
        }
        return errorKey;
    }

    private String getErrorMessage(UIState state) {
        String key = findErrorKey(state);
        // ERROR, DOWNLOAD_FAILED and MISSING_FILES prefer the device's StateDetails text, using
        // the key only as a fallback; all other states use the key's text.
        if ((state == UIState.ERROR) || (state == UIState.DOWNLOAD_FAILED) || (state == UIState.MISSING_FILES)) {
            return getErrorDetails(findErrorKey(state));
        }
        else {
            return networkMessagesText.lookup(key);
        }
    }

    private String getBusyMessage(Phase phase, UIStateDetail downloadDetail, float percent) {
        // The base key comes from the phase: DOWNLOAD and UPLOAD use their state keys, DEEP_SCAN
        // uses the scanning key, and anything else uses BUSY. The detail's suffix is then
        // appended. Example: DOWNLOAD, STAGE, 37.9 looks up the downloading key plus the STAGE
        // suffix with argument "37".
        String key = findErrorKey(UIState.BUSY);
        if (phase == Phase.DOWNLOAD) {
            key = findErrorKey(UIState.DOWNLOADING);
        }
        else if (phase == Phase.UPLOAD) {
            key = findErrorKey(UIState.UPLOADING);
        }
        else if (phase == Phase.DEEP_SCAN) {
            key = "controller_status_page_scanning";
        }

        String percentComplete = String.valueOf((int) percent);
        Object[] details = new Object[]{percentComplete, ""};
        return networkMessagesText.lookup(key + downloadDetail.getKeySuffix(), details);
    }

    public java.util.List<CommonHeaderButton> getStatusButtons(UIState state) {
        // Maps a state to its buttons using functional privilege 211 and location privileges 103
        // and 202. States not listed, or failing their privilege, fall through to the empty list.
        // NEEDS_RESOLVE_MEMORY, the parameter states and MODULE_REPLACED return on every branch,
        // so they never fall into the next case.
        switch (state) {
            case NEEDS_DOWNLOAD_FILES:
                if (us.getOperator().hasFunctionalPrivilege(211))
                    return Arrays.asList(createButton(CommonHeaderButton.Type.DOWNLOAD_FILES, true));
                break;
            case NEEDS_DOWNLOAD_INSTALL:
                if (us.getOperator().hasFunctionalPrivilege(211))
                    return Arrays.asList(createButton(CommonHeaderButton.Type.DOWNLOAD_INSTALL, staticText.lookup("download_memory_to_device_confirmation"), true));
                break;
            case NEEDS_RESOLVE_MEMORY:
                if (us.getOperator().hasFunctionalPrivilege(211)) {
                    // IMPORT and EXPORT each receive the list of all three button types, and both
                    // carry a localized confirmation text.
                    List<CommonHeaderButton.Type> mmAllDisabled = Arrays.asList(CommonHeaderButton.Type.IMPORT, CommonHeaderButton.Type.EXPORT, CommonHeaderButton.Type.DETAILS);
                    return Arrays.asList(createButton(CommonHeaderButton.Type.IMPORT, staticText.lookup("upload_memory_from_device_confirmation"), mmAllDisabled),
                            createButton(CommonHeaderButton.Type.EXPORT, staticText.lookup("download_memory_to_device_confirmation"), mmAllDisabled),
                            createButton(CommonHeaderButton.Type.DETAILS, false));
                }
                else
                    return Arrays.asList(createButton(CommonHeaderButton.Type.DETAILS, false));

            case NEEDS_RESOLVE_EQUIP_PARAMS:
            case NEEDS_RESOLVE_DRIVER_PARAMS:
                // Without location privilege 103, only parameter details are offered. A null
                // location skips both checks and gets the upload/download set, like a CMNET
                // location.
                if ((location != null) && (!us.getOperator().hasLocationPriv(this.location, 103)))
                    return Arrays.asList(createButton(CommonHeaderButton.Type.DETAILS_PARAMETERS, true));
                if ((location != null) && !this.location.isInCategory(NodeType.PROTOCOL_CMNET))
                    return createButtonsWithResolveDownload();
                else
                    return createButtonsWithUploadDownload();
            case NEEDS_DOWNLOAD:
                if (us.getOperator().hasFunctionalPrivilege(211))
                    return Arrays.asList(createButton(CommonHeaderButton.Type.EXPORT, staticText.lookup("download_memory_to_device_confirmation"), true));
                break;
            case NEEDS_DOWNLOAD_PARAMS:
                // A null location skips the privilege check and still gets the export button.
                if ((location == null) || (us.getOperator().hasLocationPriv(this.location, 103)))
                    return Arrays.asList(createButton(CommonHeaderButton.Type.EXPORT_PARAMETERS, true));
                break;
            case NEEDS_DOWNLOAD_SCHEDS:
                if ((location == null) || (us.getOperator().hasLocationPriv(this.location, 202)))
                    return Arrays.asList(createButton(CommonHeaderButton.Type.EXPORT_SCHED, true));
                break;
            case NEEDS_IMPORT:
                if (us.getOperator().hasFunctionalPrivilege(211))
                    return Arrays.asList(createButton(CommonHeaderButton.Type.IMPORT, staticText.lookup("upload_memory_from_device_confirmation"), true));
                break;
            case MISMATCH_UPLOAD_ONLY_DEVICE:
                // Without privilege 211 no button is offered at all, unlike NEEDS_RESOLVE_MEMORY,
                // which still offers DETAILS.
                if (us.getOperator().hasFunctionalPrivilege(211)) {
                    // don't disable Details when user should be able to import
                    return Arrays.asList(createButton(CommonHeaderButton.Type.UPLOAD, staticText.lookup("upload_memory_from_device_confirmation"), true),
                            createButton(CommonHeaderButton.Type.DETAILS, false));
                }
                else
                    return Collections.emptyList();
            case MODULE_REPLACED:
                if (us.getOperator().hasFunctionalPrivilege(211)) {
                    List<CommonHeaderButton.Type> mrAllDisabled = Arrays.asList(CommonHeaderButton.Type.IMPORT, CommonHeaderButton.Type.EXPORT, CommonHeaderButton.Type.DETAILS);
                    return Arrays.asList(createButton(CommonHeaderButton.Type.IMPORT, staticText.lookup("upload_memory_from_device_confirmation"), mrAllDisabled),
                            createButton(CommonHeaderButton.Type.EXPORT, staticText.lookup("download_memory_to_device_confirmation"), mrAllDisabled),
                            createButton(CommonHeaderButton.Type.DETAILS, false));
                }
                else
                    return Arrays.asList(createButton(CommonHeaderButton.Type.DETAILS, false));

            case BUSY:
                // BUSY offers only Cancel; every progress message uses this set.
                return Arrays.asList(createButton(CommonHeaderButton.Type.CANCEL, false));
            case NO_UPLOAD_PERMISSION:
            case NO_DOWNLOAD_PERMISSION:
                // DETAILS_ERROR, when pressed, rechecks isStillInError before showing details.
                return Arrays.asList(createButton(CommonHeaderButton.Type.DETAILS_ERROR, false));
        }

        return Collections.emptyList();
    }

    private List createButtonsWithUploadDownload() {
        // Each of the import and export buttons receives the list of all three parameter buttons;
        // only the details button is created with true.
        List<CommonHeaderButton.Type> mpAllDisabled = Arrays.asList(CommonHeaderButton.Type.IMPORT_PARAMETERS, CommonHeaderButton.Type.EXPORT_PARAMETERS, CommonHeaderButton.Type.DETAILS_PARAMETERS);
        return Arrays.asList(createButton(CommonHeaderButton.Type.IMPORT_PARAMETERS, mpAllDisabled),
                createButton(CommonHeaderButton.Type.EXPORT_PARAMETERS, mpAllDisabled),
                createButton(CommonHeaderButton.Type.DETAILS_PARAMETERS, true));
    }

    private List createButtonsWithResolveDownload() {
        // Same as the upload/download set, plus RESOLVE_PARAMETERS, and EXPORT_D_PARAMETERS in
        // place of EXPORT_PARAMETERS. Three of these four presses are checked with isDriverLocked.
        List<CommonHeaderButton.Type> mpAllDisabled = Arrays.asList(CommonHeaderButton.Type.RESOLVE_PARAMETERS,
                CommonHeaderButton.Type.IMPORT_PARAMETERS, CommonHeaderButton.Type.EXPORT_D_PARAMETERS, CommonHeaderButton.Type.DETAILS_PARAMETERS);
        return Arrays.asList(createButton(CommonHeaderButton.Type.RESOLVE_PARAMETERS, mpAllDisabled),
                createButton(CommonHeaderButton.Type.IMPORT_PARAMETERS, mpAllDisabled),
                createButton(CommonHeaderButton.Type.EXPORT_D_PARAMETERS, mpAllDisabled),
                createButton(CommonHeaderButton.Type.DETAILS_PARAMETERS, true));
    }

    @Override
    void close() {
        // Null checks are needed because the constructor may fail, or be the session-only one,
        // before discovery or timeline is set; super.close() runs last.
        if (discovery != null)
            discovery.close();
        if (timeline != null)
            timeline.unregister(timelineListener);
        super.close();
    }

    /**
     * Renders the message and buttons for every non-ok state and for each busy-message variant at
     * 0 percent, dumps them and clears the items. Any Throwable, such as a missing key or a bad
     * format, is printed rather than thrown.
     */
    public void printMessages() {
        try {
            // test all messages for strings and errors in formatting
            // status messages
            for (UIState state : UIState.values()) {
                if (!state.isOk()) {
                    polledInfoItems.addInfo(getErrorMessage(state), getStatusButtons(state));
                }
            }
            polledInfoItems.addInfo(getBusyMessage(Phase.NORMAL, UIStateDetail.NONE, 0), getStatusButtons(UIState.BUSY));
            polledInfoItems.addInfo(getBusyMessage(Phase.UPLOAD, UIStateDetail.NONE, 0), getStatusButtons(UIState.BUSY));
            polledInfoItems.addInfo(getBusyMessage(Phase.DOWNLOAD, UIStateDetail.NONE, 0), getStatusButtons(UIState.BUSY));
            polledInfoItems.addInfo(getBusyMessage(Phase.DOWNLOAD, UIStateDetail.ALL, 0), getStatusButtons(UIState.BUSY));
            polledInfoItems.addInfo(getBusyMessage(Phase.DOWNLOAD, UIStateDetail.STAGE, 0), getStatusButtons(UIState.BUSY));
            polledInfoItems.addInfo(getBusyMessage(Phase.DOWNLOAD, UIStateDetail.INSTALL, 0), getStatusButtons(UIState.BUSY));
            polledInfoItems.addInfo(getBusyMessage(Phase.DEEP_SCAN, UIStateDetail.NONE, 0), getStatusButtons(UIState.BUSY));

            dumpResults(polledInfoItems);
            polledInfoItems.clearInfo();
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
