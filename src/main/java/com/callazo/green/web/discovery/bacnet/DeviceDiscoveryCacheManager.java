/*
 * Keeps a per-session cache of the latest discovery data for each device, keyed by device dbid,
 * and turns it into display states and localized log messages. The constructor registers the
 * instance as a global discovery listener, so changed() feeds the cache and the process-message
 * list until close() unregisters it. A display state comes from a manual override if one is set,
 * or else from the cached data, and for equipment it is then narrowed by getMismatchState and
 * getDownloadState. The stateCache lock guards both state maps, and processMessages has its own
 * lock; changed() takes that lock inside the stateCache lock, and no method takes them the other
 * way round.
 */
package com.callazo.green.web.discovery.bacnet;

import com.callazo.green.commbase.api.CJCommUtility;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.download.DownloadTaskMasker;
import com.callazo.green.core.download.api.TaskSet;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.discovery.bacnet.DeviceData;
import com.callazo.green.discovery.bacnet.Discovery;
import com.callazo.green.discovery.bacnet.DiscoveryFactory;
import com.callazo.green.discovery.bacnet.DiscoveryState;
import com.callazo.green.discovery.bacnet.progress.DiscoveryInfo;
import com.callazo.green.discovery.bacnet.progress.DiscoveryObserver;
import com.callazo.green.discovery.bacnet.progress.DiscoveryProblem;
import com.callazo.green.discovery.bacnet.progress.NetworkConflictInfo;
import com.callazo.green.discovery.bacnet.progress.Phase;
import com.callazo.green.discovery.bacnet.progress.ProblemReporter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class DeviceDiscoveryCacheManager implements DiscoveryObserver
{

    /**
     * When set, a mismatch on the device's driver is reported on the device's controller equipment and
     * counts toward its download state.
     */
    @SuppressWarnings("CanBeFinal")
    protected static boolean DONT_SHOW_DRIVER = true;

    private static final CJTrace trace = new CJTrace(DeviceDiscoveryCacheManager.class);

    public static final String KEY = "DeviceDiscoveryCacheManager";

    /**
     * Turns reports into network-level process messages without a device dbid: problems become
     * ERROR with their specifics, and info becomes BUSY with the network number as argument; a
     * lookup that gives null adds nothing.
     */
    private ProblemReporter globalReporter = new ProblemReporter() {
        @Override
        public void report(DiscoveryProblem problem) {
            String message = networkMessagesText.lookup(problem.getProblemType(), problem.getSpecifics());
            addProcessMessage(problem.getServerNetwork(), UIState.ERROR, message);
        }

        @Override
        public void reportInfo(DiscoveryInfo info) {
            String message = networkMessagesText.lookup(info.getMsg(), String.valueOf(info.getNetwork()));
            addProcessMessage(info.getNetwork(), UIState.BUSY, message);
        }
    };

    /**
     * Latest accepted DeviceData per device dbid; only checkAndAddToCache, called from changed(),
     * writes it, and close() clears it.
     */
    private Hashtable<Long, DeviceData> stateCache = new Hashtable<Long, DeviceData>();
    /**
     * Manual states from setOverride; one hides the cached state until a null override or until
     * changed() accepts data for that device past the quick-mismatch check.
     */
    private Hashtable<Long, UIState> overrideStateCache = new Hashtable<Long, UIState>();
    private List<ProcessMessageBean> processMessages = new ArrayList<ProcessMessageBean>();

    PropertyResource staticText;
    PropertyResource networkMessagesText;
    /**
     * Null when opening failed, in which case getDeviceIdentifier falls through to the net:unknown
     * form.
     */
    private CoreDataSession cds;

    public DeviceDiscoveryCacheManager(UserSession session) {
        staticText = new PropertyResource(session.getOperator().getUserLocale(), "StaticText");
        networkMessagesText = new PropertyResource(session.getOperator().getUserLocale(), "network-messages");
        // Registered before cds is assigned, so a change handled before then gets the net:unknown
        // identifier.
        registerListener();
        // Data session used to look up nodes for display names.
        try {
            cds = CoreDataSession.open(session);
        } catch (Throwable t) {
            //ignore
        }
    }

    private void registerListener() {
        DiscoveryFactory.instance().getDiscoveryManager().registerGlobalListener(this);
    }

    private void unregisterListener() {
        DiscoveryFactory.instance().getDiscoveryManager().unregisterGlobalListener(this);
    }

    public ProblemReporter getProblemReporter() {
        return globalReporter;
    }

    /**
     * Unregisters, closes the data session if one was opened, then empties all three collections
     * without taking their locks.
     */
    public void close() {
        unregisterListener();
        if (cds != null) {
            cds.close();
        }
        stateCache.clear();
        overrideStateCache.clear();
        processMessages.clear();
    }

    public void setOverride(CoreHWDevice device, UIState state) {
        // The stateCache lock also guards overrideStateCache, so getCachedState(Long) reads both
        // maps consistently.
        synchronized (stateCache) {
            if (trace.detail)
                trace.info("Cache state overridden to " + state + " for " + device.getDbid() + " " + device.getDisplayName());
            // A null state removes the override so the cached state shows again.
            if (state == null) {
                overrideStateCache.remove(device.getDbid());
            } else {
                overrideStateCache.put(device.getDbid(), state);
            }
        }
    }

    public UIState getCachedState(CoreHWDevice device) {
        UIState state = getCachedState(device.getDbidObject());
        return state;
    }

    /**
     * Example: a cached device state of NEEDS_RESOLVE_EQUIP_PARAMS with a driver-category
     * equipment whose dbid is mismatched gives NEEDS_RESOLVE_DRIVER_PARAMS, while a controller
     * with no mismatches and no schedule download gives CONFIRMED.
     */
    public UIState getCachedState(CoreEquipmentNode equipment) {
        try {
            CoreHWDevice device = (CoreHWDevice) equipment.findMyDevice();
            UIState state = getCachedState(device.getDbidObject());
            // Without cached data (only an override, or nothing) the state cannot be narrowed and
            // is returned as is; the two narrowing methods rely on the data being non-null. An
            // override is narrowed like any other state when data exists.
            if (getCachedData(device) == null) {
                return state;
            }
            // The device-level mismatch and download states are narrowed down to what applies to this equipment.
            if (state == UIState.NEEDS_RESOLVE_EQUIP_PARAMS) {
                state = getMismatchState(equipment, device);
            } else if (state == UIState.NEEDS_RESOLVE_DRIVER_PARAMS) {
                state = getMismatchState(equipment, device);
            }
            // getMismatchState never returns NEEDS_DOWNLOAD_PARAMS, so only a device state of
            // NEEDS_DOWNLOAD_PARAMS reaches getDownloadState and a mismatch result is never
            // narrowed twice.
            if (state == UIState.NEEDS_DOWNLOAD_PARAMS) {
                state = getDownloadState(equipment, device);
            }
            return state;
        } catch (CoreNotFoundException e) {
            // findMyDevice found no device for this equipment.
            return UIState.UNKNOWN;
        }

    }

    /**
     * Empty set when nothing is cached; otherwise a read-only view, so later changes to the data's
     * own set show through.
     */
    public Set<Long> getMismatchedEquipments(CoreHWDevice device){
        DeviceData data = getCachedData(device);
        if (data == null){
            return Collections.<Long>emptySet();
        }
        return Collections.unmodifiableSet(data.getMismatchedEquipments());
    }
    /**
     * Resolves the mismatch state (NEEDS_RESOLVE_EQUIP_PARAMS or NEEDS_RESOLVE_DRIVER_PARAMS) for the given equipment.
     *
     * @param equipment that the user is looking at
     * @param device    that is the parent of the equipment.
     */
    private UIState getMismatchState(CoreEquipmentNode equipment, CoreHWDevice device) {
        // Non-null, because the only caller checks the cached data before calling.
        DeviceData data = getCachedData(device);

        // 8192: controller equipment category
        if (equipment.isInCategory(8192)) {
            if (data.getMismatchedEquipments().contains(equipment.getDbidObject())) {
                return UIState.NEEDS_RESOLVE_EQUIP_PARAMS;
            } else if (DONT_SHOW_DRIVER && isDriverInMismatchedList(device, data)) {
                return UIState.NEEDS_RESOLVE_DRIVER_PARAMS;
            } else if (data.isScheduleDownloadNeeded()) {
                return UIState.NEEDS_DOWNLOAD_SCHEDS;
            }

            // END OF CONTROLLER CASE
        // 1048576: driver equipment category
        } else if (equipment.isInCategory(1048576)) {
            if (data.getMismatchedEquipments().contains(equipment.getDbidObject())) {
                return UIState.NEEDS_RESOLVE_DRIVER_PARAMS;
            } else if (data.isScheduleDownloadNeeded()) {
                return UIState.NEEDS_DOWNLOAD_SCHEDS;
            }
        }
        // no mismatch applies to this equipment
        return UIState.CONFIRMED;
    }

    // narrows NEEDS_DOWNLOAD_PARAMS down to what applies to the given equipment
    private UIState getDownloadState(CoreEquipmentNode equipment, CoreHWDevice device) throws CoreNotFoundException {
        // Same order as the controller branch of getMismatchState but for any category: the
        // equipment's own mismatch, or with DONT_SHOW_DRIVER the driver's, keeps
        // NEEDS_DOWNLOAD_PARAMS; otherwise a pending schedule download, else CONFIRMED.
        DeviceData data = getCachedData((CoreHWDevice) equipment.findMyDevice());
        if (data.getMismatchedEquipments().contains(equipment.getDbidObject())) {
            return UIState.NEEDS_DOWNLOAD_PARAMS;
        } else if (DONT_SHOW_DRIVER && isDriverInMismatchedList(device, data)) {
            return UIState.NEEDS_DOWNLOAD_PARAMS;
        } else if (data.isScheduleDownloadNeeded()) {
            return UIState.NEEDS_DOWNLOAD_SCHEDS;
        }
        // nothing needs downloading for this equipment
        return UIState.CONFIRMED;
    }

    private boolean isDriverInMismatchedList(CoreHWDevice device, DeviceData data) {
        // True when the dbid of the device's driver is among the mismatched equipment dbids.
        return data.getMismatchedEquipments().contains(device.getDriver().getDbidObject());
    }


    /**
     * Gives the same localized line changed() logs for the cached data, or null when nothing is
     * cached or the state has no log message; the message is built outside the lock.
     */
    public String getCachedStateDetails(CoreHWDevice device) {
        DeviceData data = getCachedData(device);
        if (data != null) {
            return buildFoundMessage(data, networkMessagesText);
        }
        return null;
    }

    public DeviceData getCachedData(CoreHWDevice device) {
        synchronized (stateCache) {
            return stateCache.get(device.getDbidObject());
        }
    }

    /**
     * Override first, then the state derived from cached data, else UNKNOWN, with both maps read
     * under one lock.
     */
    protected UIState getCachedState(Long dbid) {
        synchronized (stateCache) {
            UIState state = overrideStateCache.get(dbid);
            if (state != null) return state;
            DeviceData data = stateCache.get(dbid);
            if (data != null) {
                return UIState.getUIState(data);
            }
            return UIState.UNKNOWN;
        }
    }

    public void clearProcessMessages() {
        synchronized (processMessages) {
            processMessages.clear();
        }
    }

    /**
     * Drops messages for the given dbid or for any given network; networks must not be null. The
     * iterator's remove lets the list shrink while looping.
     */
    public void clearProcessMessages(Set<Integer> networks, long dbid) {
        synchronized (processMessages) {
            Iterator<ProcessMessageBean> iterator = processMessages.iterator();
            while (iterator.hasNext()) {
                ProcessMessageBean messageBean = iterator.next();
                if (messageBean.getDbid() == dbid || networks.contains(messageBean.getNetworkNumber())) {
                    iterator.remove();
                }
            }
        }
    }

    public List<ProcessMessageBean> getProcessMessages() {
        synchronized (processMessages) {
            // Returns a copy so callers can iterate without the lock while new messages keep
            // arriving.
            return new ArrayList<ProcessMessageBean>(processMessages);
        }
    }

    /**
     * Same match as clearProcessMessages: the dbid or any of the networks.
     */
    public List<ProcessMessageBean> getProcessMessages(Set<Integer> networks, long dbid) {
        synchronized (processMessages) {
            ArrayList<ProcessMessageBean> list = new ArrayList<ProcessMessageBean>();
            for (ProcessMessageBean msg : processMessages) {
                if (msg.getDbid() == dbid || networks.contains(msg.getNetworkNumber())) {
                    list.add(msg);
                }
            }
            return list;
        }
    }

    /**
     * Adds a network message that is not tied to a device dbid; device messages from changed() carry their dbid.
     */
    private void addProcessMessage(int networkNumber, UIState state, String message) {
        synchronized (processMessages) {
            if (message != null) {
                ProcessMessageBean bean = new ProcessMessageBean(networkNumber, state, new Date(), message);
                processMessages.add(bean);
            }
        }
    }

    /**
     * Messages from changed() keep the dbid, so the filtered get and clear methods can match them
     * by device as well as network.
     */
    private void addProcessMessage(int networkNumber, long dbid, UIState state, String message) {
        synchronized (processMessages) {
            if (message != null) {
                ProcessMessageBean bean = new ProcessMessageBean(networkNumber, dbid, state, new Date(), message);
                processMessages.add(bean);
            }
        }
    }

    @Override
    public void changed(DeviceData bean) {
        synchronized (stateCache) {
            if (trace.verbose) {
                trace.info("Cache received change: " + bean.getDbid() + " " + bean);
            }
            Long dbidObject = bean.getDbid();
            DeviceData current = stateCache.get(dbidObject);
            if (current != null) {
                // Progress is copied onto the cached entry before the rejection check, so even a
                // rejected update refreshes the percent.
                current.setPercent(bean.getPercent());
            }

            // a quick status mismatch must not replace a more detailed memory mismatch already in the cache
            if (UIState.isQuickStatusMismatch(bean)) {
                if ((current != null) && (current.getCoreState() == DiscoveryState.MISMATCH_MEMORY)) {
                    if (trace.detail) {
                        trace.info("Cache rejected change because a more detailed version exists in cache " + current.getDbid() + " " + current);
                    }
                    // Returning here also leaves any override in place.
                    return;

                }
            }

            // a new state clears any override for this device
            overrideStateCache.remove(bean.getDbid());

            // Only a changed cache is logged, with state and message from the new data; a null
            // message adds nothing.
            if (checkAndAddToCache(dbidObject, current, bean)) {
                String message = buildFoundMessage(bean, networkMessagesText);
                addProcessMessage(bean.getNet(), bean.getDbid(), UIState.getUIState(bean), message);
                if (trace.detail)
                    trace.info("Cached change: " + bean.getDbid() + " " + bean);
            }
        }
    }

    /**
     * Stores the new state unless it equals the cached one. An EXISTING state only replaces a cached entry when that
     * entry is NO_COMM. Returns true if the cache was changed.
     */
    private boolean checkAndAddToCache(Long dbidObject, DeviceData oldState, DeviceData newState) {
        // Worked cases: cached NO_COMM with a new EXISTING is replaced; cached MISMATCH_MEMORY
        // with a new EXISTING is kept and gives false; with nothing cached, an EXISTING goes on to
        // the equality check; a new state that is not EXISTING replaces the entry unless equal.
        final boolean newIsExisting = newState.getCoreState() == DiscoveryState.EXISTING;

        // special case, a controller with no communications state is replaced with one with comm and existing.
        final boolean specialCase_ReadComment = (null != oldState)
                && (oldState.getCoreState() == DiscoveryState.NO_COMM)
                && newIsExisting;

        final boolean replaceable = !newIsExisting || specialCase_ReadComment;
        if ((oldState != null) && !replaceable) {
            return false;
        } else if (newState.equals(oldState)) {
            return false;
        } else {
            stateCache.remove(dbidObject);
            stateCache.put(dbidObject, newState);
            return true;
        }
    }

    @Override
    public void phased(Phase from, Phase to, Discovery finder) {
        // phase changes are not logged
    }

    /**
     * Keys are controller_status_log_ plus the state key, with the device identifier as first
     * argument, except ERROR, whose key comes from the conflict list or the data's error type.
     */
    private String buildFoundMessage(DeviceData bean, PropertyResource resource) {
        UIState state = UIState.getUIState(bean);
        String key = state.getKey();
        // States without a key or marked verbose give no message, so changed() and
        // getCachedStateDetails log nothing for them.
        if (key == null || state.isVerbose()) {
            return null;
        }
        if (state == UIState.ERROR) {
            // network conflicts give a more specific message
            int i = bean.getNetworkConflicts().size();
            // Each conflict goes on its own line of the second argument.
            if (i > 0) {
                StringBuffer sb = new StringBuffer();
                for (NetworkConflictInfo conflict : bean.getNetworkConflicts()) {
                    sb.append(conflict.toString());
                    sb.append("\n");
                }
                return resource.lookup("controller_status_log_network_conflicts", new String[]{getDeviceIdentifier(bean), sb.toString()});
            } else {
                return resource.lookup(bean.getErrorType(), new String[]{getDeviceIdentifier(bean), bean.getErrorDetail()});
            }
        } // missing files also reports the error detail
        else if (state == UIState.MISSING_FILES) {
            return resource.lookup("controller_status_log_" + key, new String[]{getDeviceIdentifier(bean), bean.getErrorDetail()});
        } else if (state == UIState.DOWNLOAD_FAILED) {
            // The raw task set string is itself looked up as a key to get its display text.
            String taskString = resource.lookup(bean.getDownloadTaskSet());
            return resource.lookup("controller_status_log_" + key, new String[]{getDeviceIdentifier(bean), taskString, bean.getErrorDetail()});
        } else if ((state == UIState.NO_UPLOAD_PERMISSION) || (state == UIState.NO_DOWNLOAD_PERMISSION)) {
            return resource.lookup("controller_status_log_" + key, new String[]{getDeviceIdentifier(bean), bean.getErrorDetail()});
        } else if (state == UIState.DOWNLOADING) {
            // Picks a key variant by task kind, e.g. the state key plus the INSTALL suffix while
            // an install runs.
            String keySuffix = getDownloadTaskKeySuffix(bean);
            return resource.lookup("controller_status_log_" + key + keySuffix, getDeviceIdentifier(bean));
        } else {
            return resource.lookup("controller_status_log_" + key, getDeviceIdentifier(bean));
        }
    }

    /**
     * Returns the message key suffix for the download tasks in progress; memory downloads use no suffix.
     */
    private String getDownloadTaskKeySuffix(DeviceData bean) {
        String taskString = bean.getDownloadTaskSet();
        TaskSet tasks = TaskSet.NONE;
        // A null task string leaves TaskSet.NONE.
        if (taskString != null) {
            DownloadTaskMasker masker = new DownloadTaskMasker(taskString);
            tasks = masker.toTaskSet();
        }
        // Checked in this order, so a task set with both memory and install uses no suffix.
        if (tasks.isMemory()) return "";
        if (tasks.isInstall()) return UIStateDetail.INSTALL.getKeySuffix();
        if (tasks.isFiles()) return UIStateDetail.STAGE.getKeySuffix();
        return ""; //default
    }

    /**
     * Uses the start key of the phase being entered when it can be cancelled, otherwise the
     * complete key of the phase being left when that one can be, each with the network number;
     * null when neither can.
     */
    public String buildPhaseMessage(Phase from, Phase to, Discovery finder, PropertyResource resource) {
        int net = finder.getNet();
        if (to.isCancellable()) {
            return resource.lookup(to.getStartKey(), String.valueOf(net));
        } else if (from.isCancellable()) {
            return resource.lookup(from.getCompleteKey(), String.valueOf(net));
        }
        return null;
    }


    private String getDeviceIdentifier(DeviceData bean) {
        /*  Uses the node's display name when it can be found, otherwise a router/device label with the rotary
            address, followed by "(network:address)".
         */
        try {
            if (bean.getMacAddress() != null) {
                int net = bean.getNet();
                String address = CJCommUtility.createSimpleMacAddressString(bean.getMacAddress(), bean.getMediaType());
                // Example: net 5 and address string 12 give " (5:12)", so a node named AHU-1 shows
                // as "AHU-1 (5:12)".
                String id = " (" + net + ":" + address + ")";
                try {
                    // With no data session nothing is returned here, and the method ends with the
                    // net:unknown form.
                    if (cds != null) {
                        CoreNode node = cds.getNode(bean.getDbid());
                        return node.getDisplayName() + id;
                    }
                } catch (Throwable t) {   //NOSONAR
                    // Any failure finding or naming the node falls back to the localized Router or
                    // Device label plus the rotary address.
                    if (bean.isRouter()) {
                        return staticText.lookup("Router") + " " + bean.getRotaryAddress() + id;
                    } else {
                        return staticText.lookup("Device") + " " + bean.getRotaryAddress() + id;
                    }
                }
            }
        } catch (CJException ignored) {
        }
        // Reached when the MAC address is null, when there is no data session, or after a
        // CJException; e.g. net 5 gives "5:unknown".
        return bean.getNet() + ":unknown";

    }


}
