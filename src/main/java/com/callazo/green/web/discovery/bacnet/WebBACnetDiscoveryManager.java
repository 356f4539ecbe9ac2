/*
 * Acts as the per-browser-session controller behind a BACnet discovery page. Most actions turn row
 * ids from the page into DataEntry rows through BacnetDiscoveryData, pass them to a
 * WebBacnetDiscovery instance, and answer with XML payloads. The constructor connects the
 * discovery object to a listener. Unless the mode is progress_only, it also builds the table data
 * source and attaches it to that listener. Long operations report through a ProgressDataSource
 * that is reset to zero before the work and refreshed from the discovery's ProgressManager
 * afterwards. getChangedData gathers pending table and progress changes and is the shared return
 * path of most actions.
 */
package com.callazo.green.web.discovery.bacnet;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.utility.DeviceNodeHelper;
import com.callazo.green.discovery.bacnet.DeviceAddress;
import com.callazo.green.discovery.bacnet.DiscoveryException;
import com.callazo.green.web.ajax.payload.SimpleXmlStringPayload;
import com.callazo.green.web.cjx.data.AbstractDataSourceCallbackException;
import com.callazo.green.web.cjx.transaction.XmlChangeSet;
import com.callazo.green.web.commonheader.Mismatch;
import com.callazo.green.web.commonheader.MismatchDetailsAction;
import com.callazo.green.web.commonheader.ParameterDetails;
import com.callazo.green.web.data.DataAccessLayer;
import com.callazo.green.web.data.DataEntry;
import com.callazo.green.web.data.ProgressDataSource;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;
import com.callazo.green.web.util.ProgressManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class WebBACnetDiscoveryManager {
    private static final CJTrace trace = new CJTrace(WebBACnetDiscoveryManager.class);

    /**
     * progress_only builds no table data source, so discoveryData stays null. bacnet_settings
     * selects the advanced column set and always filters to hardware rows; bacnet_discovery uses
     * the discovery columns.
     */
    public static enum DisplayMode {
        progress_only,
        bacnet_discovery,
        bacnet_settings

    }

    public static boolean USE_MOCK_OBJECTS = false;

    private WebBrowserSession wbs;
    WebBacnetDiscovery discovery;
    private BacnetDiscoveryData discoveryData;
    /**
     * Created at field initialisation so it already exists when the constructor hands it to
     * WebBacnetDiscovery; it only receives its data source later, once discoveryData has been
     * built.
     */
    BacnetDiscoveryDataListener discoveryDataListener = new BacnetDiscoveryDataListener();
    private ProgressDataSource progressData;
    /**
     * Only a default; the constructor always overwrites it with the mode passed in.
     */
    DisplayMode mode = DisplayMode.bacnet_discovery;

    public WebBACnetDiscoveryManager(WebBrowserSession wbs, DisplayMode mode) {
        this.wbs = wbs;
        this.mode = mode;
        // The discovery object must be built first, because its data access layer is what the
        // table data source reads from.
        discovery = new WebBacnetDiscovery(wbs, wbs.getCurrentLocation(), discoveryDataListener);
        DataAccessLayer layer = discovery.getDataAccess();
        // In progress_only mode discoveryData remains null. Methods that use it without a null
        // check, such as setDetails, resetDetails, getMismatchDetails and startCurrentTasks,
        // therefore need one of the other two modes.
        if (mode != DisplayMode.progress_only) {
            BacnetDiscoveryData.Display display = getDisplayFilter(false);
            BacnetDiscoveryData.ColumnDisplay page = BacnetDiscoveryData.ColumnDisplay.discovery;
            if (mode == DisplayMode.bacnet_settings) {
                page = BacnetDiscoveryData.ColumnDisplay.advanced;
            }
            this.discoveryData = new BacnetDiscoveryData(layer, wbs.getOperator().getUserLocale(), display, page);
            discoveryDataListener.setDataSource(discoveryData);
        }
        // Built in every mode, so updateProgress and getChangedData always find a progress source
        // after construction.
        this.progressData = new ProgressDataSource("progress", false);
    }

    public void setDetails(boolean details) {
        discoveryData.setDisplayFilter(getDisplayFilter(details));
    }

    /**
     * Same filter change as setDetails, but also returns the refreshed table as a single payload
     * so the page can redraw at once.
     */
    public List<SimpleXmlStringPayload> resetDetails(boolean details) {
        discoveryData.setDisplayFilter(getDisplayFilter(details));
        return createPayLoad(discoveryData.refreshDisplay());
    }

    /**
     * Only bacnet_discovery with details=true yields All. For example, bacnet_discovery with
     * details=false gives All_Hardware, and bacnet_settings gives All_Hardware whatever details
     * is.
     */
    private BacnetDiscoveryData.Display getDisplayFilter(boolean details) {
        BacnetDiscoveryData.Display display = BacnetDiscoveryData.Display.All;
        if (mode == DisplayMode.bacnet_settings || !details) {
            display = BacnetDiscoveryData.Display.All_Hardware;
        }
        return display;
    }

    /**
     * Resets progress, then runs the device search. It returns an empty list on success, or one
     * ERROR_MESSAGE payload whose text comes from the network-messages resource in the user's
     * locale and is XML-escaped by CJIO.xml.
     */
    public List<SimpleXmlStringPayload> locateDevices() {
        progressData.setProgress(0, "", "");
        List<SimpleXmlStringPayload> payloads = new ArrayList<>();
        try {
            discovery.locateDevices();
            // Checked only after the search returned normally, so a search that did not throw can
            // still yield the missing-child-network message.
            if (discovery.isNetworkMissing()) {
                //set error
                PropertyResource resource = new PropertyResource(wbs.getOperator().getUserLocale(), "network-messages");
                payloads.add(new SimpleXmlStringPayload("<ERROR_MESSAGE>" + CJIO.xml(resource.lookup("Find_Devices_Is_Missing_Child_Network")) + "</ERROR_MESSAGE>"));
            }
        } catch (DiscoveryException e) {
            PropertyResource resource = new PropertyResource(wbs.getOperator().getUserLocale(), "network-messages");
            payloads.add(new SimpleXmlStringPayload("<ERROR_MESSAGE>" + CJIO.xml(resource.lookup("Discovery_Invalid_Connection")) + "</ERROR_MESSAGE>"));
        }

        return payloads;
    }

    /**
     * Same search and error handling as locateDevices, without the missing-network check.
     */
    public List<SimpleXmlStringPayload> locateAllDevices() {
        progressData.setProgress(0, "", "");
        List<SimpleXmlStringPayload> payloads = new ArrayList<>();
        try {
            discovery.locateDevices();
        } catch (DiscoveryException e) {
            PropertyResource resource = new PropertyResource(wbs.getOperator().getUserLocale(), "network-messages");
            payloads.add(new SimpleXmlStringPayload("<ERROR_MESSAGE>" + CJIO.xml(resource.lookup("Discovery_Invalid_Connection")) + "</ERROR_MESSAGE>"));
        }

        return payloads;
    }

    /**
     * Builds the first full snapshot for the page: the table contents after a quick status check,
     * then the progress state. With no table data source only the progress payload is returned.
     */
    public List<SimpleXmlStringPayload> initializeData() {
        List<SimpleXmlStringPayload> list = new ArrayList<>();
        if (discoveryData != null) {
            try {
                discoveryData.getInitialDevices(discovery.getLocation());
            } catch (CJException e) {
                // If loading for the discovery location throws CJException, the load is retried
                // with a null location so the table is still filled.
                discoveryData.getInitialDevices(null);
            }
            discovery.checkQuickStatus(discoveryData.getAllDataEntries(), false);
            list.add(new SimpleXmlStringPayload(discoveryData.getDataString()));
        }
        // Locks the same monitor as the progress block in getChangedData, so a snapshot and a
        // change poll cannot interleave their progress updates.
        synchronized (this) {
            if (progressData != null) {
                updateProgress();
                list.add(new SimpleXmlStringPayload(progressData.getDataString()));
            }
        }
        return list;
    }

    public void setSort(String[] sortOrder) {
        discoveryData.setSort(sortOrder);
    }

    /**
     * Sorts with the order last given to setSort. Without a data source the list stays empty, and
     * createPayLoads then returns an empty list.
     */
    public List<SimpleXmlStringPayload> sortData() {
        List<String> list = new ArrayList<>();
        if (discoveryData != null) {
            list.add(discoveryData.sortDevices());
        }
        return createPayLoads(list);
    }

    /**
     * Returns an Active_Task_Not_Modifiable error payload when the discovery refuses the
     * cancellation, and an empty immutable list when it accepts it.
     */
    public List<SimpleXmlStringPayload> cancelProcess() {
        if (!discovery.cancelProcess(wbs)) {
            PropertyResource resource = new PropertyResource(wbs.getOperator().getUserLocale(), "network-messages");
            List<SimpleXmlStringPayload> payloads = new ArrayList<>();
            payloads.add(new SimpleXmlStringPayload("<ERROR_MESSAGE>" + CJIO.xml(resource.lookup("Active_Task_Not_Modifiable")) + "</ERROR_MESSAGE>"));
            return payloads;
        }
        return Collections.emptyList();
    }

    /**
     * Always returns an empty list. The progress set by updateProgress stays in progressData and
     * reaches the page through the next getChangedData poll, which collects and clears it.
     */
    public List<SimpleXmlStringPayload> checkStatus(List<String> deviceRowIds) {
        if (discoveryData != null) {
            List<DataEntry> rowsEntries = discoveryData.getDataEntriesFromRows(deviceRowIds);
            progressData.setProgress(0, "", "");
            discovery.checkDeepStatus(rowsEntries);
            updateProgress();
        }
        return Collections.emptyList();
    }

    /**
     * Produces one msg element per selected row. The three parameter states are rendered by
     * ParameterDetails. All other states go to MismatchDetailsAction, which also gets the row's
     * device address.
     */
    public List<SimpleXmlStringPayload> getMismatchDetails(List<String> deviceRowIds) {
        List<DataEntry> entries = discoveryData.getDataEntriesFromRows(deviceRowIds);
        List<String> mismatchDetails = new ArrayList<>();
        for (DataEntry entry : entries) {
            try {
                UIState state = (UIState) entry.getAttribute(DiscoveryDataAttribute.State.attr());
                List<Mismatch> mismatches = discovery.getMismatchDetails(entry);

                CoreNode node = getNode(entry);
                if (state == UIState.NEEDS_RESOLVE_EQUIP_PARAMS || state == UIState.NEEDS_RESOLVE_DRIVER_PARAMS || state == UIState.NEEDS_DOWNLOAD_PARAMS) {
                    mismatchDetails.add("<msg>" + CJIO.xml(new ParameterDetails(wbs, node, mismatches).createMessageHtml()) + "</msg>");
                } else {
                    DeviceAddress address = (DeviceAddress) entry.getAttribute(DiscoveryDataAttribute.DeviceAddress.attr());
                    MismatchDetailsAction mismatchAction = new MismatchDetailsAction(wbs, node, address, mismatches);
                    mismatchDetails.add("<msg>" + CJIO.xml(mismatchAction.createMessageHtml()) + "</msg>");
                }
            } catch (Exception e) {
                // Any failure for one row becomes that row's message text, so the remaining rows
                // are still reported.
                mismatchDetails.add("<msg>" + CJIO.xml(e.getMessage()) + "</msg>");
            }
        }
        return createPayLoads(mismatchDetails);
    }

    private CoreNode getNode(DataEntry entry) throws CoreNotFoundException {
        return (CoreNode) entry.getAttribute(DiscoveryDataAttribute.CoreNode.attr());
    }

    /**
     * Each row gets the option and a row refresh. A row whose update throws CJException is logged
     * and skipped, while the others carry on.
     */
    public void setDownloadOptions(List<String> deviceRowIds, CoreHWDevice.DownloadOptionSetting option) {
        if (discoveryData != null) {
            List<DataEntry> rowsEntries = discoveryData.getDataEntriesFromRows(deviceRowIds);
            for (DataEntry entry : rowsEntries) {
                try {
                    entry.setAttribute(DiscoveryDataAttribute.DownloadOption.attr(), option);
                    discoveryData.updateRow(entry);
                } catch (CJException e) {
                    trace.error("Failed to set the download option on " + entry.getPath(), e);
                }
            }
            // One commit after the loop persists every row that was updated successfully.
            discovery.getDataAccess().commit();
        }
    }

    /**
     * Memory operations share a pattern: reset progress to zero, start the operation on the
     * selected rows, copy the current progress back, then return pending changes. Import uses
     * uploadMemory.
     */
    public List<SimpleXmlStringPayload> importDevices(List<String> deviceRowIds) {
        if (discoveryData != null) {
            List<DataEntry> rowsEntries = discoveryData.getDataEntriesFromRows(deviceRowIds);
            progressData.setProgress(0, "", "");
            discovery.uploadMemory(rowsEntries);
            updateProgress();
        }
        return getChangedData();
    }

    public List<SimpleXmlStringPayload> downloadDevices(List<String> deviceRowIds) {
        if (discoveryData != null) {
            List<DataEntry> rowsEntries = discoveryData.getDataEntriesFromRows(deviceRowIds);
            progressData.setProgress(0, "", "");
            discovery.downloadMemory(rowsEntries);
            updateProgress();
        }
        return getChangedData();
    }

    public List<SimpleXmlStringPayload> downloadExisting(List<String> deviceRowIds) {
        if (discoveryData != null) {
            progressData.setProgress(0, "", "");
            List<DataEntry> rowsEntries = discoveryData.getDataEntriesFromRows(deviceRowIds);
            discovery.downloadExisting(rowsEntries);
            updateProgress();
        }
        return getChangedData();
    }

    public List<SimpleXmlStringPayload> downloadFirmware(List<String> deviceRowIds) {
        if (discoveryData != null) {
            progressData.setProgress(0, "", "");
            List<DataEntry> rowsEntries = discoveryData.getDataEntriesFromRows(deviceRowIds);
            discovery.downloadFirmware(rowsEntries);
            updateProgress();
        }
        return getChangedData();
    }

    public List<SimpleXmlStringPayload> downloadFiles(List<String> deviceRowIds) {
        if (discoveryData != null) {
            progressData.setProgress(0, "", "");
            List<DataEntry> rowsEntries = discoveryData.getDataEntriesFromRows(deviceRowIds);
            discovery.downloadFiles(rowsEntries);
            updateProgress();
        }
        return getChangedData();
    }

    public List<SimpleXmlStringPayload> downloadInstall(List<String> deviceRowIds) {
        if (discoveryData != null) {
            progressData.setProgress(0, "", "");
            List<DataEntry> rowsEntries = discoveryData.getDataEntriesFromRows(deviceRowIds);
            discovery.downloadInstall(rowsEntries);
            updateProgress();
        }
        return getChangedData();
    }

    public List<SimpleXmlStringPayload> downloadMemoryOnly(List<String> deviceRowIds) {
        if (discoveryData != null) {
            progressData.setProgress(0, "", "");
            List<DataEntry> rowsEntries = discoveryData.getDataEntriesFromRows(deviceRowIds);
            discovery.downloadMemoryOnly(rowsEntries);
            updateProgress();
        }
        return getChangedData();
    }

    /**
     * Groups the selected devices by their latest driver definition and replaces drivers one group
     * at a time. For example, rows A and B with latest X plus row C with latest Y give two
     * replaceDrivers calls. A group that throws CJException is skipped without notice.
     */
    public List<SimpleXmlStringPayload> setDriverToNewest(List<String> deviceRowIds) {
        if (discoveryData != null) {
            Map<String, List<CoreHWDevice>> deviceByNewDriver = getDevicesByNewestDriverApplicable(deviceRowIds);
            DeviceNodeHelper deviceHelper = new DeviceNodeHelper(null);
            for (Map.Entry<String, List<CoreHWDevice>> entry : deviceByNewDriver.entrySet()) {
                try {
                    deviceHelper.replaceDrivers(entry.getValue(), entry.getKey());
                } catch (CJException e) {
                }
            }
        }
        // The commit and row refresh happen after the null check, followed by a refresh of every
        // selected row so getChangedData reports the new drivers.
        discovery.getDataAccess().commit();
        discoveryData.getDataEntriesFromRows(deviceRowIds).forEach(entry -> discoveryData.updateRow(entry));
        return getChangedData();
    }

    /**
     * Same grouping and commit as setDriverToNewest, but stages the newest driver through
     * setStagedDrivers instead of replacing it.
     */
    public List<SimpleXmlStringPayload> setStagedDriverToNewest(List<String> deviceRowIds) {
        if (discoveryData != null) {
            Map<String, List<CoreHWDevice>> deviceByNewDriver = getDevicesByNewestDriverApplicable(deviceRowIds);
            DeviceNodeHelper deviceHelper = new DeviceNodeHelper(null);
            for (Map.Entry<String, List<CoreHWDevice>> entry : deviceByNewDriver.entrySet()) {
                try {
                    deviceHelper.setStagedDrivers(entry.getValue(), entry.getKey());
                } catch (CJException e) {
                }
            }
        }
        discovery.getDataAccess().commit();
        discoveryData.getDataEntriesFromRows(deviceRowIds).forEach(entry -> discoveryData.updateRow(entry));
        return getChangedData();
    }

    @NotNull
    private Map<String, List<CoreHWDevice>> getDevicesByNewestDriverApplicable(List<String> deviceRowIds) {
        Map<String, List<CoreHWDevice>> deviceByNewDriver = new HashMap<>();
        for (String rowId : deviceRowIds) {
            try {
                DataEntry entry = discoveryData.getEntryForRow(rowId);
                CoreNode eqOrDriver = (CoreNode) entry.getAttribute(DiscoveryDataAttribute.CoreNode.attr());
                CoreHWDevice device = (CoreHWDevice) eqOrDriver.findMyDevice();
                String latestDriverDefinition = device.getLatestDriverDefinition();
                List<CoreHWDevice> devices = deviceByNewDriver.computeIfAbsent(latestDriverDefinition, (i) -> new ArrayList<>());
                devices.add(device);
            } catch (CJException e) {
            }
        }
        return deviceByNewDriver;
    }

    public List<SimpleXmlStringPayload> downloadParams(List<String> deviceRowIds) {
        return downloadParams(deviceRowIds, false);
    }

    public List<SimpleXmlStringPayload> downloadParamsDoAll(List<String> deviceRowIds) {
        if (discoveryData != null) {
            List<DataEntry> rowsEntries = discoveryData.getDataEntriesFromRows(deviceRowIds);
            discovery.downloadParamsDoAll(rowsEntries);
        }
        return getChangedData();
    }

    /**
     * Unlike the memory operations, the parameter operations do not reset progress first; progress
     * is still refreshed when getChangedData runs.
     */
    public List<SimpleXmlStringPayload> downloadParams(List<String> deviceRowIds, boolean forceparameters) {
        if (discoveryData != null) {
            List<DataEntry> rowsEntries = discoveryData.getDataEntriesFromRows(deviceRowIds);
            discovery.downloadParams(rowsEntries, forceparameters);
        }
        return getChangedData();
    }

    public List<SimpleXmlStringPayload> downloadBbmd(List<String> deviceRowIds) {
        if (discoveryData != null) {
            List<DataEntry> rowsEntries = discoveryData.getDataEntriesFromRows(deviceRowIds);
            discovery.downloadBbmd(rowsEntries);
        }
        return getChangedData();
    }

    public List<SimpleXmlStringPayload> resolveParams(List<String> deviceRowIds) {
        if (discoveryData != null) {
            List<DataEntry> rowsEntries = discoveryData.getDataEntriesFromRows(deviceRowIds);
            discovery.resolveParams(rowsEntries);
        }
        return getChangedData();
    }

    public List<SimpleXmlStringPayload> uploadParams(List<String> deviceRowIds) {
        return uploadParams(deviceRowIds, false);
    }

    public List<SimpleXmlStringPayload> uploadParamsDoAll(List<String> deviceRowIds) {
        return uploadParams(deviceRowIds, true);
    }

    /**
     * doAll is false for uploadParams and true for uploadParamsDoAll; both go through this single
     * path.
     */
    private List<SimpleXmlStringPayload> uploadParams(List<String> deviceRowIds, boolean doAll) {
        if (discoveryData != null) {
            List<DataEntry> rowsEntries = discoveryData.getDataEntriesFromRows(deviceRowIds);
            discovery.uploadParams(rowsEntries, doAll);
        }
        return getChangedData();
    }

    public List<SimpleXmlStringPayload> downloadSchedules(List<String> deviceRowIds) {
        if (discoveryData != null) {
            List<DataEntry> rowsEntries = discoveryData.getDataEntriesFromRows(deviceRowIds);
            discovery.downloadScheds(rowsEntries);
        }
        return getChangedData();
    }

    /**
     * Starts the existing downloads on the selected rows, with no progress reset.
     */
    public List<SimpleXmlStringPayload> startCurrentTasks(List<String> deviceRowIds) {
        List<DataEntry> rowsEntries = discoveryData.getDataEntriesFromRows(deviceRowIds);
        discovery.downloadExisting(rowsEntries);
        return getChangedData();
    }

    /**
     * Returns nothing; removed rows appear in the page only through a later getChangedData poll.
     */
    public void deleteDevice(List<String> deviceRowIds) {
        if (discoveryData != null) {
            List<DataEntry> entries = discoveryData.getDataEntriesFromRows(deviceRowIds);
            discovery.delete(entries);
        }
    }

    /**
     * Handles rows one at a time, so a row whose lookup or deletion throws CJException is skipped
     * silently and the rest are still processed.
     */
    public void deletePrograms(List<String> deviceRowIds) {
        if (discoveryData != null) {
            for (String deviceRowId : deviceRowIds) {
                try {
                    DataEntry entry = discoveryData.getEntryForRow(deviceRowId);
                    discovery.deleteControlPrograms(entry);
                } catch (CJException e) {
                }
            }
        }
    }

    /**
     * Returns at most two payloads: table changes, and progress changes. Each is added only when
     * it holds at least one change. Progress is refreshed and then cleared under the object's
     * lock, so each progress change is sent once.
     */
    public List<SimpleXmlStringPayload> getChangedData() {
        List<SimpleXmlStringPayload> list = new ArrayList<>();
        if (discoveryData != null) {
            XmlChangeSet deviceChanges = discoveryData.getDeviceChanges();
            if (deviceChanges.numberOfChanges() > 0) {
                list.add(new SimpleXmlStringPayload(deviceChanges.toString()));
            }
        }
        if (progressData != null) {
            synchronized (this) {
                updateProgress();
                XmlChangeSet progressChanges = progressData.getChangesAndClear();
                if (progressChanges.numberOfChanges() > 0) {
                    list.add(new SimpleXmlStringPayload(progressChanges.toString()));
                }
            }
        }
        return list;
    }

    /**
     * Clears the discovery messages and the error flag, so the next progress update sends
     * error=false to the page.
     */
    public List<SimpleXmlStringPayload> clearLogs() {
        discovery.clearMessages();
        discovery.getProgress().setErrorExists(false);
        return Collections.EMPTY_LIST;
    }

    /**
     * Copies the table's imported and unimported counts into the progress source when a table
     * exists. It then copies the error flag, percentage, message and phase text from the
     * discovery's ProgressManager.
     */
    private void updateProgress() {
        if (progressData == null)
            return;
        // device counts are only available when a discovery data source exists
        if (discoveryData != null) {
            BacnetDiscoveryData.DataCount counts = discoveryData.getDeviceCounts();
            progressData.setImportedDeviceCount(counts.imported);
            progressData.setDeviceCount(counts.unimported);
        }
        ProgressManager progress = discovery.getProgress();
        progressData.setError(progress.isErrorExists());
        progressData.setProgress(progress.getPercentage(), progress.getMsg(), progress.getPhaseText());
    }

    /**
     * Forwards edits made in the page to the table data source; without one the changes are
     * ignored.
     */
    public void applyChanges(XmlChangeSet changes) throws AbstractDataSourceCallbackException {
        if (discoveryData != null) {
            discoveryData.applyChanges(changes);
        }
    }

    /**
     * Closes the discovery and the table data source, then clears the session reference that
     * isClosed uses as the closed flag. Methods that read wbs need it to be non-null, so they must
     * not be called after close.
     */
    public void close() {
        discovery.close();
        if (discoveryData != null)
            discoveryData.close();
        wbs = null;
    }

    public boolean isClosed() {
        return wbs == null;
    }

    public List<SimpleXmlStringPayload> createPayLoad(String message) {
        List<SimpleXmlStringPayload> payloads = new ArrayList<>();
        payloads.add(new SimpleXmlStringPayload(message));
        return payloads;
    }

    /**
     * An empty input returns the shared immutable empty list rather than a new list; otherwise
     * each message is wrapped in order.
     */
    public List<SimpleXmlStringPayload> createPayLoads(List<String> messages) {
        if (messages.size() == 0) {
            return Collections.emptyList();
        }
        List<SimpleXmlStringPayload> payloads = new ArrayList<>();
        for (String message : messages) {
            payloads.add(new SimpleXmlStringPayload(message));
        }
        return payloads;
    }
}
