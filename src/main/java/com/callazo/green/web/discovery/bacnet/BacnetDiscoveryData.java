/*
 * Builds and maintains a sortable table of BACnet discovery rows (routers, devices and equipment)
 * for a web view. Each row is backed by a DataEntry id read through a DataAccessLayer. The
 * constructor picks a column handler set and sorters. getInitialDevices walks the tree under a
 * parent entry, descending through network and site nodes, and feeds each displayable entry to
 * updateRow. updateRow uses the Display filter to decide whether to show the entry itself, its
 * router or site parent, its referenced entries, or its equipment in place of the device. Clients
 * pull incremental changes with getDeviceChanges and push edits through applyChanges into the
 * DataSetListener, and most public methods lock on deviceData to guard the table and root.
 */
package com.callazo.green.web.discovery.bacnet;

import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.Feature;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.common.StringWithNumbersComparator;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.download.impl.NetworkStatus;
import com.callazo.green.discovery.bacnet.DeviceAddress;
import com.callazo.green.web.cjx.DataSetListener;
import com.callazo.green.web.cjx.data.AbstractDataSourceCallbackException;
import com.callazo.green.web.cjx.data.HierarchicalDatasetRow;
import com.callazo.green.web.cjx.data.HierarchicalDatasetTable;
import com.callazo.green.web.cjx.transaction.OperationAdd;
import com.callazo.green.web.cjx.transaction.OperationDelete;
import com.callazo.green.web.cjx.transaction.OperationUpdate;
import com.callazo.green.web.cjx.transaction.XmlChangeSet;
import com.callazo.green.web.cjx.transaction.XmlChangeValue;
import com.callazo.green.web.data.DataAccessLayer;
import com.callazo.green.web.data.DataAttribute;
import com.callazo.green.web.data.DataEntry;
import com.callazo.green.web.data.DataEntryDataSource;
import com.callazo.green.web.data.DataEntryNotFoundException;
import com.callazo.green.web.data.GenericContentHandler;
import com.callazo.green.web.util.Item;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.collections.Predicate;

/**
 * Rows only appear after getInitialDevices has run, because until initialized is set isMine
 * returns false and updateRowData removes rows instead of adding them.
 */
public class BacnetDiscoveryData {
    /**
     * All shows every displayable entry, equipment included; All_Hardware hides equipment but
     * still shows routers and devices (see isDisplayable).
     */
    public enum Display {All, All_Hardware}
    /**
     * Selects the column set: discovery lists state-oriented columns and sorts by State by
     * default, while advanced lists driver and addressing columns and sorts by DeviceName.
     */
    public enum ColumnDisplay {discovery, advanced}


    private final static CJTrace trace = new CJTrace(BacnetDiscoveryData.class);
    public final static String TABLE_NAME = "devices";

    /**
     * Attribute keys passed to dataAccess.register for every visible entry; the constructor fills
     * it with the display name and alternate icon keys.
     */
    HashSet rowAttributes;
    DataAccessLayer dataAccess;
    /**
     * Table data source mapping row ids to entry ids; it is also the monitor every synchronized
     * block in this class locks on.
     */
    DataEntryDataSource deviceData;

    /**
     * Entry whose subtree is shown, or null for the whole tree; getInitialDevices sets it and
     * refreshDisplay reloads from it.
     */
    DataEntry root;
    /**
     * Set by getInitialDevices before any row is added; isMine reads it to refuse rows before
     * loading.
     */
    boolean initialized;

    /**
     * Overwritten by the constructor, and later by setDisplayFilter.
     */
    Display display  = Display.All;

    ColumnDisplay columnDisplay =  ColumnDisplay.advanced;





    /**
     * Steps run in order: handlers chosen by columnDisplay, data source built with the edit
     * listener, ascending order set, every handler key given a number-aware string comparator,
     * State given DeviceStatusComparator, then the default sort applied. With a null columnDisplay
     * neither branch matches and the table has no handler columns.
     */
    public BacnetDiscoveryData(DataAccessLayer dataAccessLayer, Locale locale, Display display, ColumnDisplay columnDisplay) {
        this.display = display;
        this.columnDisplay = columnDisplay;
        List<GenericContentHandler> tableHandlers = new ArrayList<GenericContentHandler>();


        if(columnDisplay == ColumnDisplay.discovery){
            tableHandlers.addAll(getDiscoveryHandlers(locale));
        }
        else if(columnDisplay == ColumnDisplay.advanced){
            tableHandlers.addAll(getAdvancedHandlers(locale));
        }

        // The listener reads the deviceData and dataAccess fields only when its callbacks run, so
        // creating it before both fields are assigned is fine.
        DataSetListener changer = createDataSetListener();
        deviceData = new DataEntryDataSource(TABLE_NAME, changer, tableHandlers, true);
        deviceData.getTable().setCurrentSortOrderAscending();

        Comparator stringComparator = new StringWithNumbersComparator(locale);
        for(GenericContentHandler tableHandler : tableHandlers){
            deviceData.getTable().addSorter(tableHandler.getKey(), stringComparator);
        }
        deviceData.getTable().addSorter(DiscoveryDataAttribute.State.toString(), new DeviceStatusComparator());
        // State is the default sort key; the advanced view switches it to DeviceName.
        String [] defaultSort = {DiscoveryDataAttribute.State.toString()};
        if (columnDisplay == ColumnDisplay.advanced){
            defaultSort = new String[]{DiscoveryDataAttribute.DeviceName.toString()};
        }
        deviceData.getTable().setCurrentSort(defaultSort);
        rowAttributes = new HashSet();
        rowAttributes.add(CoreNode.DISPLAY_NAME);
        rowAttributes.add(CoreNode.ALT_ICON);

        // Assigned last; no step above reads dataAccess.
        dataAccess = dataAccessLayer;
    }

    /**
     * Only updates are accepted: addRowCallback returns null and deleteRowCallback returns false,
     * so clients cannot create or delete rows through the data set.
     */
    private DataSetListener createDataSetListener() {
        DataSetListener changer = new DataSetListener(){
            public HierarchicalDatasetRow addRowCallback(OperationAdd atomicAddTransaction, HierarchicalDatasetTable parentTable) {
                return null;
            }

            public void changesCompleteCallback(XmlChangeSet changesApplied, HierarchicalDatasetTable table) {
            }

            public boolean deleteRowCallback(OperationDelete atomicDeleteTransaction, HierarchicalDatasetRow currentRow) {
                return false;
            }

            // Maps the row to its entry id under the lock, loads the entry, writes each changed
            // value to the attribute named by its primitive id, commits through the entry's own
            // access layer, then refreshes the row through updateRow. For example, a change with
            // primitive id DeviceName sets DiscoveryDataAttribute.DeviceName.attr(), so primitive
            // ids must equal DiscoveryDataAttribute constant names.
            public boolean updateRowCallback(OperationUpdate atomicUpdateTransaction, HierarchicalDatasetRow currentRow) throws AbstractDataSourceCallbackException {
                Long entryId = null;
                synchronized(deviceData){
                    entryId = (Long)deviceData.getEntryIdForRow(currentRow.getId());
                }
                if(entryId == null) throw new AbstractDataSourceCallbackException("Could not find entry in device table for row " + currentRow.getId());
                try {
                    DataEntry entry = dataAccess.queryById(entryId);
                    CoreNode node = (CoreNode) entry.getAttribute(DiscoveryDataAttribute.CoreNode.attr());
                    // When a CoreNode backs the entry, a "Configuring System" audit transaction is
                    // started for the session's operator and attached to the node's session, and
                    // session auditing is switched off before the attributes are set.
                    if(node != null){
                        AuditLog auditlog = AuditLog.beginTransaction(node.getSession().getOperator(), node, "Configuring System");
                        node.getSession().setAuditLog(auditlog);
                        node.getSession().setAuditEnabled(false);
                    }
                    for(XmlChangeValue changeValue : atomicUpdateTransaction.getLinearValueList()){
                        DataAttribute attribute = DiscoveryDataAttribute.valueOf(changeValue.getPrimitiveId()).attr();
                        entry.setAttribute(attribute, changeValue.getPrimitiveValue());
                    }
                    entry.getDataAccessLayer().commit();
                    updateRow(entry);
                }
                catch(AbstractDataSourceCallbackException ae){
                    throw ae;
                }
                catch (CJException e) {
                    trace.error("Failed to set value in bacnet discovery table. Msg: " + e.getMessage(), e);
                    throw new AbstractDataSourceCallbackException(e.getMessage());
                }
                return true;
            }
        };
        return changer;
    }

    /**
     * Handler order defines column order. State appears twice, once as a raw value and once
     * rendered as HTML by StateHtmlContentHandler.
     */
    private List<GenericContentHandler> getDiscoveryHandlers(Locale locale){
        List<GenericContentHandler> tableHandlers = new ArrayList<GenericContentHandler>();

        tableHandlers.add(new GenericContentHandler(DiscoveryDataAttribute.State.attr()));
        tableHandlers.add(new StateHtmlContentHandler(locale));
        tableHandlers.add(new GenericContentHandler(DiscoveryDataAttribute.StateDetails.attr()));
        tableHandlers.add(new GenericContentHandler(DiscoveryDataAttribute.TypeIcon.attr()));

        tableHandlers.add(new GenericContentHandler(DiscoveryDataAttribute.DeviceName.attr()){
            @Override
            public Object getData(DataEntry entry, Item context) {
                // Non-equipment rows count as root level whenever the shown root is null, a site
                // or a top-level network, and then show their DisplayPath instead of their name
                // unless the SimpleNetTree feature is supported.
                if(!Feature.SimpleNetTree.isSupported() && isRootLevelDevice(entry)){
                    return entry.getAttribute(DiscoveryDataAttribute.DisplayPath.attr());
                }
                return super.getData(entry, context);
            }

            @Override
            public boolean isEditable(DataEntry entry) {
                // Only equipment rows that are not drivers can be renamed, and only when
                // IsChanging is present and false; a missing IsChanging value also makes the name
                // read-only.
                if(isDriver(entry)) return false;
                if(isEquipment(entry)){
                    if(entry.getAttribute(DiscoveryDataAttribute.IsChanging.attr()) != null) {
                        boolean isChanging = (Boolean) entry.getAttribute(DiscoveryDataAttribute.IsChanging.attr());
                        return !isChanging;
                    }
                }
                return false;
            }
        });

        tableHandlers.add(new GenericContentHandler(DiscoveryDataAttribute.ModelDescription.attr()));
        tableHandlers.add(new GenericContentHandler(DiscoveryDataAttribute.DialSetting.attr()));
        tableHandlers.add(new GenericContentHandler(DiscoveryDataAttribute.IsEquipment.attr()));
        tableHandlers.add(new GenericContentHandler(DiscoveryDataAttribute.CcnAddress.attr()));
        tableHandlers.add(new GenericContentHandler(DiscoveryDataAttribute.Address.attr()));
        tableHandlers.add(new GenericContentHandler(DiscoveryDataAttribute.ChildDeviceCount.attr()));
        tableHandlers.add(new GenericContentHandler(DiscoveryDataAttribute.Version.attr()));
        tableHandlers.add(new GenericContentHandler(DiscoveryDataAttribute.View.attr()));
        tableHandlers.add(new GenericContentHandler(DiscoveryDataAttribute.IsProgrammable.attr()));
        tableHandlers.add(new GenericContentHandler(DiscoveryDataAttribute.IsBelowProgramLimit.attr()));

        return tableHandlers;
    }

    /**
     * Advanced column set; the same DeviceName display rule applies, but its name column keeps the
     * base handler's editing behaviour.
     */
    private List<GenericContentHandler> getAdvancedHandlers(Locale locale){

        new PropertyResource(locale, "StaticText");

        List<GenericContentHandler>tableHandlers = new ArrayList<GenericContentHandler>();

        tableHandlers.add(new GenericContentHandler(DiscoveryDataAttribute.DeviceName.attr()){
            @Override
            public Object getData(DataEntry entry, Item context) {
                if(!Feature.SimpleNetTree.isSupported() && isRootLevelDevice(entry)){
                    return entry.getAttribute(DiscoveryDataAttribute.DisplayPath.attr());
                }
                return super.getData(entry, context);
            }

            });
        tableHandlers.add(new GenericContentHandler(DiscoveryDataAttribute.TypeIcon.attr()));
        tableHandlers.add(new GenericContentHandler(DiscoveryDataAttribute.Driver.attr()));
        tableHandlers.add(new GenericContentHandler(DiscoveryDataAttribute.Bacview.attr()));
        tableHandlers.add(new GenericContentHandler(DiscoveryDataAttribute.DeviceId.attr()){
            // Editable only for BacnetDeviceDataEntry rows whose network is not busy, whose id is
            // not auto-assigned and which are imported. The == comparisons match only the
            // Boolean.TRUE instance, so an equal but distinct Boolean object does not count.
            public boolean isEditable(DataEntry entry) {
                if(entry instanceof BacnetDeviceDataEntry) {
                    CoreNode location = (CoreNode) entry.getAttribute(DiscoveryDataAttribute.CoreNode.attr());
                    return !new NetworkStatus().isMyNetworkBusy(location) && Boolean.TRUE != entry.getAttribute(DiscoveryDataAttribute.DeviceId_IsAuto.attr()) && Boolean.TRUE == entry.getAttribute(DiscoveryDataAttribute.IsImported.attr());
                }
                return false;
            }
        });
        tableHandlers.add(new GenericContentHandler(DiscoveryDataAttribute.DeviceId_IsAuto.attr()){
            // The auto-id flag can only be toggled when the entry reports it supports auto ids and
            // its network is not busy.
            public boolean isEditable(DataEntry entry) {
                if(entry instanceof BacnetDeviceDataEntry && Boolean.TRUE == entry.getAttribute(DiscoveryDataAttribute.DeviceId_IsAutoSupported.attr())) {
                    CoreNode location = (CoreNode) entry.getAttribute(DiscoveryDataAttribute.CoreNode.attr());
                    return !new NetworkStatus().isMyNetworkBusy(location);
                }
                return false;
            }
        });
        tableHandlers.add(new GenericContentHandler(DiscoveryDataAttribute.DialSetting.attr()));
        tableHandlers.add(new GenericContentHandler(DiscoveryDataAttribute.DownloadOption.attr()){
            @Override
            public Object getData(DataEntry entry, Item context) {
                CoreHWDevice.DownloadOptionSetting setting = (CoreHWDevice.DownloadOptionSetting)super.getData(entry, context);
                if(setting != null){
                    return String.valueOf(setting == CoreHWDevice.DownloadOptionSetting.FULL_SOURCE);
                }
                else{
                    return "false";
                }
            }

            // Always refuses writes, so edits to this column through the table fail; callers must
            // set the DownloadOptionSetting on the entry directly.
            public void setData(DataEntry entry, Object value) throws CJException {
                throw new CJException("Set the value of DownloadOption directly on the data entry using the CoreHWDevice.DownloadOptionSetting. This handler is using the display name");
            }
        });
        tableHandlers.add(new GenericContentHandler(DiscoveryDataAttribute.ModelDescription.attr()));
        tableHandlers.add(new ConfigLinkContentHandler(DiscoveryDataAttribute.DriverConfig, locale));
        tableHandlers.add(new StateHtmlContentHandler(DiscoveryDataAttribute.DriverStatus, locale));
        tableHandlers.add(new GenericContentHandler(DiscoveryDataAttribute.DriverStaged.attr()));
        tableHandlers.add(new GenericContentHandler(DiscoveryDataAttribute.CcnAddress.attr()));
        tableHandlers.add(new GenericContentHandler(DiscoveryDataAttribute.Address.attr()));
        tableHandlers.add(new GenericContentHandler(DiscoveryDataAttribute.RouterToNetworks.attr()));
        tableHandlers.add(new GenericContentHandler(DiscoveryDataAttribute.Network.attr()));
        
        return tableHandlers;
    }

    /**
     * Equipment is never root level; for any other entry the answer depends only on the shown
     * root, not on where the entry itself sits.
     */
    private boolean isRootLevelDevice(DataEntry entry) {
        if(isEquipment(entry)) {
            return false;
        }
        return isAtRootLevel();
    }

    /**
     * Re-reads the parent by id so root is a fresh entry. If the query throws
     * DataEntryNotFoundException, root keeps its previous value. initialized is set before the
     * first updateRow so isMine accepts rows. Then the root's own row is added, the children of
     * parentEntry are loaded and the table is sorted once.
     */
    public void getInitialDevices(DataEntry parentEntry) {
        // Create list of devices
        synchronized(deviceData){
            try {
                if(parentEntry == null)
                    root = null;
                else
                    root = dataAccess.queryById(parentEntry.getId());
            }
            catch (DataEntryNotFoundException e) {
            }
            initialized = true;
            // Create entry for the root
            if(root != null)
                updateRow(root);
            loadExistingDevices(parentEntry);
            deviceData.getTable().sort();
        }
    }

    /**
     * Pending changes are discarded before the snapshot because the full XML already contains
     * them; the next getDeviceChanges then reports only later edits.
     */
    public String getDataString(){
        String s;
        synchronized(deviceData){
            deviceData.getDataSet().clearChanges();
            s = deviceData.getDataSet().asPrettyXml();
        }
        return s;
    }

    /**
     * Runs under the caller's lock. Network and site nodes are not shown themselves, but their
     * children are loaded recursively; every other child is passed to updateRow if isDisplayable
     * accepts it.
     */
    private void loadExistingDevices(DataEntry parentEntry) {
        try {
            List<DataEntry> children = dataAccess.getChildren(parentEntry);
            for(DataEntry dataEntry : children){
                // network nodes contains equipment/device nodes
                // test the child nodes of a network node
                if(isNetwork(dataEntry) || isSite(dataEntry)){
                    loadExistingDevices(dataEntry);
                }
                else {
                    // add the child node
                    if(isDisplayable(dataEntry))
                        updateRow(dataEntry);
                }
            }
        }
        catch(CoreDataSession.ZombieException e){
            // On a ZombieException the table is emptied by repeatedly removing the row at position
            // 0 until none remain.
            HierarchicalDatasetTable table = deviceData.getTable();
            while(table.rowCount() > 0){
                HierarchicalDatasetRow row = table.findHdsRowByPosition(0);
                row.remove();
            }
        }
    }

    /**
     * Sorts only when something changed, so reordering is included in the returned change set; the
     * change set is then taken and cleared in one step under the lock.
     */
    public XmlChangeSet getDeviceChanges(){
        XmlChangeSet changesAndClear;
        synchronized(deviceData){
            if(deviceData.getDataSet().hasChanges())
                deviceData.getTable().sort();
            changesAndClear = deviceData.getChangesAndClear();
        }
        return changesAndClear;
    }


    /**
     * Not synchronized; the new order takes effect at the next sort, for example in
     * getDeviceChanges or sortDevices.
     */
    public void setSort(String[] sortParams){
        deviceData.getTable().setCurrentSort(sortParams);
    }

    /**
     * Like getDataString, but re-sorts first so the snapshot uses the current sort settings.
     */
    public String sortDevices(){
        String s;
        synchronized(deviceData){
            deviceData.getDataSet().clearChanges();
            deviceData.getTable().sort();
            s = deviceData.getDataSet().asPrettyXml();
        }
        return s;
    }

    /**
     * Only stores the filter; existing rows are not re-evaluated until refreshDisplay or later
     * updates.
     */
    public void setDisplayFilter(Display display){
        this.display = display;
    }

    /**
     * Deletes every row and reloads from the current root; getInitialDevices re-enters the same
     * monitor, which Java allows for the owning thread.
     */
    public String refreshDisplay(){
        String dataString;
        synchronized(deviceData){
            deviceData.deleteAllRows();
            getInitialDevices(root);
            dataString = getDataString();
        }
        return dataString;
    }

    /**
     * The data set applies client edits and calls back into the listener, for example
     * updateRowCallback for each row update.
     */
    public void applyChanges(XmlChangeSet changes) throws AbstractDataSourceCallbackException {
        synchronized(deviceData){
            deviceData.getDataSet().applyChanges(changes);
        }
    }

    /**
     * Any CJException while loading the entry is treated as a deletion, and the row for that id is
     * removed.
     */
    public void updateRow(Long dbid){
        synchronized(deviceData){
            try {
                DataEntry entry = dataAccess.queryById(dbid);
                updateRow(entry);
            }
            catch(CJException e){
                // Entry doesn't exist anymore. remove
                removeRow(dbid);
                if(trace.verbose){
                    trace.info("Removed deleted row: " + dbid);
                }
            }
        }
    }

    /**
     * Row ids are copied before any update because updateRowData and removeRow can change row
     * positions. Each row is refreshed with updateRowData directly, skipping updateRow's
     * redirection to parents or children.
     */
    public void updateAll() {
        synchronized(deviceData){
            HierarchicalDatasetTable table = deviceData.getTable();
            int numRows = table.rowCount();
            List<String> rowIds = new ArrayList<String>();
            for(int k = 0; k < numRows; k++){
                HierarchicalDatasetRow row = table.findHdsRowByPosition(k);
                rowIds.add(row.getId());
            }
            for(String rowId : rowIds){
                try {
                    DataEntry entry = getEntryForRow(rowId);
                    updateRowData(entry);
                }
                catch(CJException je){
                    // Entry doesn't exist anymore. remove

                    Long entryId = (Long)deviceData.getEntryIdForRow(rowId);
                    // Rows with no mapped entry id are skipped, since there is nothing to
                    // unregister.
                    if(entryId == null) continue;
                    removeRow(entryId);
                    if(trace.verbose){
                        trace.info("Removed deleted row while updating all rows: " + rowId);
                    }
                }
            }
        }
    }

    /**
     * Checks run in a fixed order: networks are never shown, sites are never shown, drivers are
     * hidden when DONT_SHOW_DRIVER is set, and under All everything else is shown. Otherwise the
     * kind decides; for example, under All_Hardware a router or plain device returns true and
     * equipment returns false.
     */
    private boolean isDisplayable(DataEntry entry) {
        if(isNetwork(entry)){
           return isNetworkDisplayable();
        }

        if(isSite(entry)){
            return false;
        }

        if(DeviceDiscoveryCacheManager.DONT_SHOW_DRIVER && isDriver(entry)){
            return false;
        }

        if(display == Display.All) return true;

        if(isEquipment(entry)){
            return isEquipmentDisplayable();
        }
        else if(isRouter(entry)){
            return isRouterDisplayable();
        }
        else{
             return isDeviceDisplayable();
        }
    }

    private boolean isNetworkDisplayable() {
        // Network nodes are never displayed
        return false;
    }

    /**
     * True for both Display constants, so routers pass whenever display is set.
     */
    private boolean isRouterDisplayable() {
        return display == Display.All_Hardware || display == Display.All;
    }

    private boolean isDeviceDisplayable() {
        return display == Display.All_Hardware || display == Display.All;
    }

    /**
     * Equipment rows are shown only under All.
     */
    private boolean isEquipmentDisplayable() {
        return display == Display.All;
    }

    /**
     * Hidden entries are redirected. For example, equipment under All_Hardware is replaced by its
     * nearest router or site parent, and a router parent gets its own row. The driver check below
     * looks at entry after that replacement, then refreshes the driver node's parent by id.
     * Displayable entries use updateRowData, except under All where non-equipment and driver
     * entries go through updateMultiRowData.
     */
    public void updateRow(DataEntry entry) {
        synchronized(deviceData){
            if(!isDisplayable(entry)){
                // add in parent and upwards
                if(isRouterDisplayable() && !isRouter(entry)){
                    // A null or site parent means no router row can stand in for this entry, so
                    // nothing is shown.
                    entry = getRouterOrSiteParent(entry);
                    // The parentDevice may be null or a site node if the driver has been added/unimported
                    // Don't do anything.
                    if(entry == null) return;
                    if(!isSite(entry))
                        updateRow(entry);
                }
                else if(!isRouterDisplayable() && isRouter(entry)){
                    // update the child entries
                    List<DataEntry> entries = dataAccess.getVirtualReferences(entry);
                    for(DataEntry dataEntry : entries){
                        updateRow(dataEntry);
                    }
                }
                // If the driver is hidden, update its parent node
                if (isDriver(entry))
                {

                    CoreNode driver = (CoreNode) entry.getAttribute(DiscoveryDataAttribute.CoreNode.attr());
                    updateRow(driver.getParent().getDbidObject());
                }
                return;
            }

            if(isEquipmentDisplayable() && isEquipment(entry) && !isDriver(entry)){
                updateRowData(entry);
            }
            else if(!isEquipmentDisplayable()){
                updateRowData(entry);
            }
            else{
                updateMultiRowData(entry);
            }
        }
    }

    // Updates the data for this row (creates row if needed)
    private void updateRowData(DataEntry dataEntry) {
        if(isMine(dataEntry) && isDisplayable(dataEntry)){
            // disabled embedded routers are not shown
            if(isEmbeddedRouter(dataEntry) && !isEmbeddedRouterEnabled(dataEntry)){
                removeRow((Long)dataEntry.getId());
                if(trace.verbose){
                    trace.info("Removed disabled embedded router row: " + dataEntry.getId() + " - " + dataEntry.getPath());
                }
            }
            else if(deviceData.addRow(dataEntry)){
                register(dataEntry);
                if(trace.verbose){
                    trace.info("Added row: " + dataEntry.getId() + " - " + dataEntry.getPath() + " " + dataEntry.getAttribute(DiscoveryDataAttribute.State.attr()));
                }
            }
            else{
                if(trace.verbose){
                    trace.info("Updated row: " + dataEntry.getId() + " - " + dataEntry.getPath() + " " + dataEntry.getAttribute(DiscoveryDataAttribute.State.attr()));
                }
            }
        }
        else {
            removeRow((Long)dataEntry.getId());
        }
    }

    // This can only used if the Display option is "All" for the data set
    private void updateMultiRowData(DataEntry entry){
        // get the equipment
        List<DataEntry> entries = dataAccess.getVirtualReferences(entry);

        if(entries.size() == 0){
            if(!isDriver(entry))
                updateRowData(entry);
        }
        else if(entries.size() == 1){
            DataEntry eqEntry = entries.get(0);
            if(isDriver(eqEntry)){
                // single driver child: update the device row itself
                updateRowData(entry);
                if(trace.verbose){
                    trace.info("Update device row: " + entry.getId() + " - " + entry.getPath());
                }
            }
            else if(deviceData.hasEntry(entry)){
                // replace the visible row with its single child entry
                replaceRow(eqEntry, entry);
                if(trace.verbose){
                    trace.info("Replaced device row with its equipments row: " + entry.getId() + " - " + entry.getPath());
                }
            }
            else{
                // single non-driver child without a device row: show the child
                updateRowData(eqEntry);
            }
        }
        else{
            for(DataEntry dataEntry : entries){
                updateRowData(dataEntry);
            }
            // remove the device row if it exists
            removeRow((Long)entry.getId());
            if(trace.verbose){
                trace.info("Replaced device row with equipment rows: " + entry.getId() + " - " + entry.getPath());
            }
        }
    }

    // This is only called if the display option is All
    private void replaceRow(DataEntry dataEntry, DataEntry oldEntry){

        if(isMine(dataEntry) && isDisplayable(dataEntry)){

            if(deviceData.replaceRow(dataEntry, oldEntry)){
                dataAccess.unregister(oldEntry.getId(), oldEntry.getId());
                register(dataEntry);
            }

            if(deviceData.addRow(dataEntry)){
                register(dataEntry);
            }
        }
        else {
            removeRow((Long)dataEntry.getId());
        }

    }

    /**
     * Walks up from the entry's parent. Reaching the root id returns true; a router ancestor
     * returns false; running out of parents returns true only when no root is set. For example,
     * with root R, an entry directly under R is accepted, but one under a router X inside R is
     * not. With a null root, entries behind any router are likewise rejected.
     */
    private boolean isMine(DataEntry entry) {
        if(initialized){
            DataEntry parent = dataAccess.getParent(entry);
            Object rootId = null;
            if(root != null)
                rootId = root.getId();
            if(isRootDevice(entry))
                return true;

            // walk up until the root or a router is reached
            while(parent != null){
                boolean isRoot = parent.getId().equals(rootId);
                if(isRoot)
                    return true;
                if(isRouter(parent))
                    return false;

                parent = dataAccess.getParent(parent);
            }

            return root == null;
        }
        return false;
    }

    /**
     * The entry itself counts if it is a router or site. Returns null when neither is found up the
     * chain, and a virtual result is swapped for its model entry.
     */
    private DataEntry getRouterOrSiteParent(DataEntry entry){
        while(entry != null && !isRouter(entry)){
            if(isSite(entry)) break;
            entry = dataAccess.getParent(entry);
        }
        if(entry != null && entry.isVirtual()){
            entry = entry.getVirtualEntry();
        }
        return entry;
    }

    private boolean isEquipment(DataEntry entry){
        return Boolean.TRUE.equals(entry.getAttribute(DiscoveryDataAttribute.IsEquipment.attr()));
    }

    /**
     * Drivers are recognised only by the entry path ending in "/driver", not by an attribute.
     */
    private boolean isDriver(DataEntry entry){
        return entry.getPath().endsWith("/driver");
    }

    private boolean isDevice(DataEntry entry){
        return Boolean.TRUE.equals(entry.getAttribute(DiscoveryDataAttribute.IsController.attr()));
    }

    private boolean isRouter(DataEntry entry){
        return Boolean.TRUE.equals(entry.getAttribute(DiscoveryDataAttribute.IsRouter.attr()));
    }

    /**
     * Uses the node's own top-level flag when a CoreNetwork is attached; without one, only
     * BACnet/IP and BACnet/IPv6 media types count as top level.
     */
    private boolean isToplevelNetwork(DataEntry entry){
        CoreNetwork netNode = (CoreNetwork)entry.getAttribute(DiscoveryDataAttribute.CoreNode.attr());
        if(netNode == null){
            MediaType type = (MediaType)entry.getAttribute(DiscoveryDataAttribute.MediaType.attr());
            return MediaType.BACNET_IP.equals(type) || MediaType.BACNET_IPV6.equals(type);
        }
        else{
            return netNode.isTopLevelNetwork();
        }
    }

    private boolean isSite(DataEntry entry){
        return Boolean.TRUE.equals(entry.getAttribute(DiscoveryDataAttribute.IsSite.attr()));
    }

    private boolean isEmbeddedRouter(DataEntry entry){
        return Boolean.TRUE.equals(entry.getAttribute(DiscoveryDataAttribute.IsEmbeddedRouter.attr()));
    }

    private boolean isEmbeddedRouterEnabled(DataEntry entry){
        return Boolean.TRUE.equals(entry.getAttribute(DiscoveryDataAttribute.IsEmbeddedRouterEnabled.attr()));
    }

    private boolean isNetwork(DataEntry entry){
        return Boolean.TRUE.equals(entry.getAttribute(DiscoveryDataAttribute.IsNetwork.attr()));
    }

    /**
     * Virtual entries are compared through their model entry's id. With no root, only a null entry
     * matches, so no real entry is the root device.
     */
    private boolean isRootDevice(DataEntry entry){
        if(root == null){
            return entry == null;
        }
        else if(entry.isVirtual()){
            return entry.getVirtualEntry().getId().equals(root.getId());
        }
        else{
            return entry.getId().equals(root.getId());
        }
    }


    private boolean isRoot(DataEntry entry){
        if(root == null){
            return entry == null;
        }
        else{
            return entry.getId().equals(root.getId());
        }
    }


    /**
     * && binds tighter than ||: root level means no root, a site root, or a root that is both a
     * network and top level.
     */
    private boolean isAtRootLevel(){
        return root == null || isSite(root) || isNetwork(root) && isToplevelNetwork(root);
    }

    /**
     * The visible entry is always registered under its own id; for a virtual entry the model entry
     * is registered too, but only if it is not already registered.
     */
    private void register(DataEntry dataEntry) {
        // register the visible entry
        dataAccess.register((Long)dataEntry.getId(), dataEntry, rowAttributes, true);
        // register the model entry so it gets updated as changes occur
        if(dataEntry.isVirtual() && !dataAccess.registered(null, dataEntry.getVirtualEntry().getId()))
            dataAccess.register((Long)dataEntry.getVirtualEntry().getId(), dataEntry.getVirtualEntry(), rowAttributes, true);
    }

    /**
     * No-op when the id has no row; unregistering happens only after a row was actually deleted.
     */
    public void removeRow(Long dbid) {
        synchronized(deviceData){
            String rowId = deviceData.getRowId(dbid);
            if(rowId != null) {
                deviceData.deleteRow(rowId);
                dataAccess.unregister(dbid, dbid);
                if(trace.verbose){
                    trace.info("Removed row : " + dbid);
                }
            }
        }
    }

    public void close(){
        synchronized(deviceData){
            dataAccess.close();
        }
    }

    /**
     * The inner synchronized block re-locks the monitor already held and adds nothing. Throws
     * CJException when the row has no mapped entry id.
     */
    public DataEntry getEntryForRow(String rowId) throws CJException{
        synchronized(deviceData){
            Long entryId = null;
            synchronized(deviceData){
                entryId = (Long)deviceData.getEntryIdForRow(rowId);

            }
            if(entryId == null) throw new CJException("Could not find entry in device table for row " + rowId);
            return dataAccess.queryById(entryId);
        }
    }

    /**
     * Rows that fail to resolve are skipped without notice, so the result may be shorter than
     * rowIds while keeping their order.
     */
    public List<DataEntry> getDataEntriesFromRows(List<String>rowIds){
        synchronized(deviceData){
            List<DataEntry> ids = new ArrayList<DataEntry>();
            for(String rowId : rowIds){
                try {
                    DataEntry entry = getEntryForRow(rowId);
                    ids.add(entry);
                }
                catch(CJException je){
                }
            }
            return ids;
        }
    }

    /**
     * Collects row ids by position, so entries come back in the table's current sort order.
     */
    public List<DataEntry>getAllDataEntries(){
        synchronized(deviceData){
            HierarchicalDatasetTable table = deviceData.getTable();
            int numRows = table.rowCount();
            List<String> rowIds = new ArrayList<String>();
            for(int k = 0; k < numRows; k++){
                HierarchicalDatasetRow row = table.findHdsRowByPosition(k);
                rowIds.add(row.getId());
            }
            return getDataEntriesFromRows(rowIds);
        }
    }

    public List<DeviceAddress> getAllAddresses() {
        synchronized(deviceData){
            HierarchicalDatasetTable table = deviceData.getTable();
            int numRows = table.rowCount();
            List<String> rowIds = new ArrayList<String>();
            for(int k = 0; k < numRows; k++){
                HierarchicalDatasetRow row = table.findHdsRowByPosition(k);
                rowIds.add(row.getId());
            }
            return getAddressesFromRows(rowIds);
        }
    }

    /**
     * Null addresses and duplicates (by equals) are dropped, keeping the first occurrence's
     * position. The method takes no lock itself; each lookup in getAddressFromRow locks briefly.
     */
    public List<DeviceAddress> getAddressesFromRows(List<String> deviceRowIds) {
        List<DeviceAddress> addresses = new ArrayList<DeviceAddress>();
        for(String rowId : deviceRowIds){
            try {
                DeviceAddress deviceAddress = getAddressFromRow(rowId);
                if(deviceAddress != null && !addresses.contains(deviceAddress)){
                    addresses.add(deviceAddress);
                }
            }
            catch(CJException e){
                // ignore the address
            }
        }
        return addresses;
    }

    /**
     * The lock covers only the id lookup; the query and the attribute read run outside it.
     */
    private DeviceAddress getAddressFromRow(String rowId) throws CJException{
        Long entryId = null;
        synchronized(deviceData){
            entryId = (Long)deviceData.getEntryIdForRow(rowId);
        }
        if(entryId == null) throw new CJException("Could not find entry in device table for row " + rowId);
        DataEntry entry = dataAccess.queryById(entryId);
        return (DeviceAddress)entry.getAttribute(DiscoveryDataAttribute.DeviceAddress.attr());
    }


    /**
     * Counters filled by getDeviceCounts; the fields are package-private and have no accessors
     * here.
     */
    public static class DataCount{
        int imported = 0;
        int unimported = 0;
    }



    /**
     * Virtual rows are resolved to their model entry and deduplicated with a HashSet, so two rows
     * resolving to equal entries count once. Each distinct entry is counted as imported if the
     * IMPORTED predicate accepts it, otherwise as unimported.
     */
    public DataCount getDeviceCounts() {
        List<DataEntry> entries = getAllDataEntries();
        Set<DataEntry> devices = new HashSet<DataEntry>();
        DataCount counts = new DataCount();
        for(DataEntry entry : entries){
            if(entry.isVirtual())
                entry = entry.getVirtualEntry();
            if(devices.contains(entry)) {
                continue;
            }
            devices.add(entry);
            if(BacnetDiscoveryDataAccessLayer.IMPORTED.evaluate(entry)){
                counts.imported++;
            }
            else{
                counts.unimported++;
            }
        }
        return counts;
    }


    /**
     * Non-embedded routers always pass. An embedded router fails only when its enabled flag is
     * exactly Boolean.FALSE, so a missing flag counts as enabled, unlike isEmbeddedRouterEnabled,
     * which requires TRUE.
     */
    Predicate internalRouterEnabled = new Predicate(){
        public boolean evaluate(Object o) {
            DataEntry entry = (DataEntry)o;
            if(entry.getAttribute(DiscoveryDataAttribute.IsEmbeddedRouter.attr()) == Boolean.TRUE){
                return entry.getAttribute(DiscoveryDataAttribute.IsEmbeddedRouterEnabled.attr()) != Boolean.FALSE;
            }
            return true;
        }
    };


}
