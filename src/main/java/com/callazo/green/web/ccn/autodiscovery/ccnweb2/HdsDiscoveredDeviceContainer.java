/*
 * Keeps a per-user table of devices found by discovery, with one row per device id, and turns it
 * into XML for the browser. Rows are built from the shared column schema, filled from a
 * CcnDiscoveredDevice bean, and then added, reloaded, given a new state or marked for deletion.
 * Every such change flags its cells and row, so getChangesAndClear can sort, send only what
 * changed, and then reset the flags. Each public method locks on the dataset. The private helpers
 * run inside that lock when the public methods call them.
 */
package com.callazo.green.web.ccn.autodiscovery.ccnweb2;

import com.callazo.green.ccn.discovery.CcnDiscoveredDevice;
import com.callazo.green.comm.ccn.CcnAddress;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.Feature;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.common.StringWithNumbersComparator;
import com.callazo.green.core.data.CoreBACnetEquipmentNode;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.pagebuilders.Icon;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.web.ajax.payload.SimpleXmlDocumentPayload;
import com.callazo.green.web.ajax.payload.SimpleXmlStringPayload;
import com.callazo.green.web.cjx.CellNotFoundException;
import com.callazo.green.web.cjx.data.HierarchicalDataset;
import com.callazo.green.web.cjx.data.HierarchicalDatasetDescriptor;
import com.callazo.green.web.cjx.data.HierarchicalDatasetRow;
import com.callazo.green.web.cjx.data.QueryParameters;

import java.util.Comparator;
import java.util.Locale;

public class HdsDiscoveredDeviceContainer
{
    /**
     * Used only in loadRow, and only when verbose tracing is on.
     */
    private static final CJTrace trace = new CJTrace(HdsDiscoveredDeviceContainer.class);

    /**
     * The one dataset that holds the template and all device rows. It is also the monitor that
     * every public method synchronizes on.
     */
    private HierarchicalDataset   discoveredDeviceDataSet;
    /**
     * Supplies the localized text that retrieveDisplayPath returns when a device has no location.
     */
    private PropertyResource      staticText;
    private UserSession           userSession;

    /**
     * Each constant's name is a cell id in the dataset. The order of cells in a row is set by the
     * append chains in the constructor and buildRow, not by this enum: DownloadError is declared
     * seventh here but appended last.
     */
    public enum ColId
    {
        InError,
        DeviceName,
        IsRouter,
        BusAddress,
        State,
        StateHtml,
        DownloadError,
        DatabaseModelNumber,
        FieldModelNumber,
        GeoLocationDisplayPath,
        EquDef,
        EquipTypeIcon,
        IsGenericEquipment,
        ModelName,
        Description,
        IntegratorName
        ;

        /**
         * Returns the constant's name, because the enum does not override toString.
         */
        public String eval()
        {
            return toString();
        }
    }

    /**
     * Sets up an empty, ascending-sorted dataset with sorters and a template row. Rows are added
     * later through addRow.
     */
    public HdsDiscoveredDeviceContainer(UserSession userSession)
    {
        this.userSession = userSession;
        this.staticText = new PropertyResource(userSession.getOperator().getUserLocale(), "StaticText");

        discoveredDeviceDataSet = new HierarchicalDataset();
        // Resets the dataset before its id and options are set, so setup starts from a blank
        // state.
        discoveredDeviceDataSet.reset();
        discoveredDeviceDataSet.setId("devices");
        discoveredDeviceDataSet.setRecurse(false);

        final Locale operatorLocale = userSession.getOperator().getUserLocale();
        // A single locale-aware comparator is shared by every text column that can be sorted.
        Comparator stringComparator = new StringWithNumbersComparator(operatorLocale);
        discoveredDeviceDataSet.getCurrentTable().setCurrentSortOrderAscending();

        // prime with known sorters
        discoveredDeviceDataSet.getCurrentTable().addSorter(ColId.DeviceName.eval(), stringComparator);
        discoveredDeviceDataSet.getCurrentTable().addSorter(ColId.DatabaseModelNumber.eval(), stringComparator);
        // The State cell holds the enum name written by updateState, so it gets its own comparator
        // instead of plain string order. InError, IsRouter, FieldModelNumber, EquDef,
        // EquipTypeIcon, IsGenericEquipment, Description and DownloadError get no sorter.
        discoveredDeviceDataSet.getCurrentTable().addSorter(ColId.State.eval(), new DeviceStatusComparator());
        discoveredDeviceDataSet.getCurrentTable().addSorter(ColId.StateHtml.eval(), stringComparator);
        discoveredDeviceDataSet.getCurrentTable().addSorter(ColId.BusAddress.eval(), stringComparator);
        discoveredDeviceDataSet.getCurrentTable().addSorter(ColId.GeoLocationDisplayPath.eval(), stringComparator);
        discoveredDeviceDataSet.getCurrentTable().addSorter(ColId.ModelName.eval(), stringComparator);
        discoveredDeviceDataSet.getCurrentTable().addSorter(ColId.IntegratorName.eval(), stringComparator);

        // The template row, "defaultClone", which every data row points to through setCloneId in
        // buildRow. Its cells and their order must match buildRow's. Adding a column means
        // changing the enum and both append chains.
        HierarchicalDatasetRow hdr = discoveredDeviceDataSet.createRow("defaultClone");
        hdr
            .append(discoveredDeviceDataSet.createCell(ColId.InError.eval()))
            .append(discoveredDeviceDataSet.createCell(ColId.DeviceName.eval()))
            .append(discoveredDeviceDataSet.createCell(ColId.IsRouter.eval()))
            .append(discoveredDeviceDataSet.createCell(ColId.BusAddress.eval()))
            .append(discoveredDeviceDataSet.createCell(ColId.State.eval()))
            .append(discoveredDeviceDataSet.createCell(ColId.StateHtml.eval()))
            .append(discoveredDeviceDataSet.createCell(ColId.DatabaseModelNumber.eval()))
            .append(discoveredDeviceDataSet.createCell(ColId.FieldModelNumber.eval()))
            .append(discoveredDeviceDataSet.createCell(ColId.GeoLocationDisplayPath.eval()))
            .append(discoveredDeviceDataSet.createCell(ColId.EquDef.eval()))
            .append(discoveredDeviceDataSet.createCell(ColId.EquipTypeIcon.eval()))
            .append(discoveredDeviceDataSet.createCell(ColId.IsGenericEquipment.eval()))
            .append(discoveredDeviceDataSet.createCell(ColId.ModelName.eval()))
            .append(discoveredDeviceDataSet.createCell(ColId.Description.eval()))
            .append(discoveredDeviceDataSet.createCell(ColId.IntegratorName.eval()))
            .append(discoveredDeviceDataSet.createCell(ColId.DownloadError.eval()));

        // Registered as a clone rather than appended as data, so it is kept apart from the device
        // rows.
        discoveredDeviceDataSet.appendClone(hdr);
    }

    /**
     * Construct a HdsRow according to the schema in this dataset. Note that no auxiliary data (such as sorters and
     * update-action) are set.
     *
     * @param id The dataset row id for the constructed row.
     *
     * @return The constructed HdsRow.
     */
    private HierarchicalDatasetRow buildRow(String id)
    {
        // The new row has every schema cell but no values yet. addRow fills it through loadRow
        // before appending it.
        final HierarchicalDatasetRow hdr = discoveredDeviceDataSet.createRow(id);
        hdr
            .append(discoveredDeviceDataSet.createCell(ColId.InError.eval()))
            .append(discoveredDeviceDataSet.createCell(ColId.DeviceName.eval()))
            .append(discoveredDeviceDataSet.createCell(ColId.IsRouter.eval()))
            .append(discoveredDeviceDataSet.createCell(ColId.BusAddress.eval()))
            .append(discoveredDeviceDataSet.createCell(ColId.State.eval()))
            .append(discoveredDeviceDataSet.createCell(ColId.StateHtml.eval()))
            .append(discoveredDeviceDataSet.createCell(ColId.DatabaseModelNumber.eval()))
            .append(discoveredDeviceDataSet.createCell(ColId.FieldModelNumber.eval()))
            .append(discoveredDeviceDataSet.createCell(ColId.GeoLocationDisplayPath.eval()))
            .append(discoveredDeviceDataSet.createCell(ColId.EquDef.eval()))
            .append(discoveredDeviceDataSet.createCell(ColId.EquipTypeIcon.eval()))
            .append(discoveredDeviceDataSet.createCell(ColId.IsGenericEquipment.eval()))
            .append(discoveredDeviceDataSet.createCell(ColId.ModelName.eval()))
            .append(discoveredDeviceDataSet.createCell(ColId.Description.eval()))
            .append(discoveredDeviceDataSet.createCell(ColId.IntegratorName.eval()))
            .append(discoveredDeviceDataSet.createCell(ColId.DownloadError.eval()))
            .setDelayed(false)
            .setCloneId("defaultClone");
        return hdr;
    }

    /**
     * Load a HdsRow with data from a given Discovered device bean.
     *
     * @param hdr The HdsRow to load.
     * @param deviceData The appropriate data for the row.
     */
    private void loadRow(final HierarchicalDatasetRow hdr, final CcnDiscoveredDevice deviceData)
    {
        // Defaults for the case where the device has no equipment node in the current location's
        // session.
        String iconUrl = null;
        UICcnDiscoveryState state = UICcnDiscoveryState.UNKNOWN;
        try
        {
            final CoreDataSession cds = userSession.getCurrentLocation().getSession();
            final CoreBACnetEquipmentNode equipNode = deviceData.getEquipmentNode(cds);
            iconUrl = Icon.getIconUrl(equipNode);
            state = UICcnDiscoveryState.mapUIState(deviceData, equipNode);
        }
        catch (CoreNotFoundException e)
        {
            // Example: a device whose equipment node is not found gets the default icon, and its
            // state stays UNKNOWN.
            iconUrl = Icon.getDefaultIconUrl();
        }

        try
        {
            // Every cell is flagged as changed, so a reload sends the full row in the next change
            // set. InError is always written as "false" here.
            hdr.getCell(ColId.InError.eval()).setValue(String.valueOf(false)).setChanged(true);
            hdr.getCell(ColId.DeviceName.eval()).setValue(deviceData.getEqDisplayName()).setChanged(true);
            hdr.getCell(ColId.IsRouter.eval()).setValue(String.valueOf(deviceData.isRouter())).setChanged(true);
            hdr.getCell(ColId.BusAddress.eval()).setValue(deviceData.getCcnAddress().getUIString()).setChanged(true);
            // Writes both State and StateHtml and flags the whole row as changed.
            updateState(hdr, state, deviceData.getDownloadPercent());
            hdr.getCell(ColId.DatabaseModelNumber.eval()).setValue(deviceData.getModel()).setChanged(true);
            hdr.getCell(ColId.FieldModelNumber.eval()).setValue(deviceData.getFieldModel()).setChanged(true);
            // Looks up the equipment node a second time, this time to build the location path.
            hdr.getCell(ColId.GeoLocationDisplayPath.eval()).setValue(retrieveDisplayPath(deviceData)).setChanged(true);
            hdr.getCell(ColId.EquDef.eval()).setValue(deviceData.getEquDef()).setChanged(true);
            hdr.getCell(ColId.EquipTypeIcon.eval()).setValue(iconUrl).setChanged(true);
            hdr.getCell(ColId.IsGenericEquipment.eval()).setValue(Boolean.valueOf(deviceData.isGeneric()).toString().toLowerCase()).setChanged(true);
            hdr.getCell(ColId.ModelName.eval()).setValue(deviceData.getModelName()).setChanged(true);
            hdr.getCell(ColId.Description.eval()).setValue(deviceData.getDescription()).setChanged(true);

            // When the feature is off, the IntegratorName cell is not written and keeps its
            // earlier value, which is empty on a new row. A null integrator address is written as
            // an empty string.
            if (Feature.ExternalDevices.isSupported())
            {
                CcnAddress downloadAddress = deviceData.getIntegratorAddress();
                String val = "";
                if (downloadAddress != null)
                    val = downloadAddress.getUIString();

                hdr.getCell(ColId.IntegratorName.eval()).setValue(val).setChanged(true);
            }
            // If any cell lookup fails, the remaining cells in this block are skipped and the row
            // is left half-updated.
            hdr.getCell(ColId.DownloadError.eval()).setValue(deviceData.getDownloadError()).setChanged(true);
        }
        catch (CellNotFoundException e)
        {
            if (trace.verbose)
                trace.error(e.getMessage(), e);
        }
    }

    /**
     * Adds or refreshes the row for deviceId. An unknown id gets a new row that is filled, marked
     * ADD and appended. A known id is reloaded in place through replaceRow, which takes the same
     * monitor again. Java monitors are reentrant, so this does not block.
     */
    public void addRow(final String deviceId, final CcnDiscoveredDevice deviceBean)
    {
        synchronized (discoveredDeviceDataSet)
        {
            HierarchicalDatasetRow hdr = null;
            if ((hdr = getRowById(deviceId)) == null)
            {
                hdr = buildRow(deviceId);

                loadRow(hdr, deviceBean);

                hdr.setAction(HierarchicalDatasetDescriptor.ADD);
                hdr.setChanged(true);
                discoveredDeviceDataSet.append(hdr);
            }
            else // duplicate addition request: apply as replacement instead
            {
                // a row still marked for deletion is added back
                if (hdr.getAction() == HierarchicalDatasetDescriptor.DELETE)
                    hdr.setAction(HierarchicalDatasetDescriptor.ADD);
                replaceRow(deviceId, deviceBean);
            }
        }
    }

    /**
     * Expects a row for deviceId to exist already, as addRow makes sure it does. The row's action
     * is not changed here.
     */
    public void replaceRow(final String deviceId, final CcnDiscoveredDevice deviceBean)
    {
        synchronized (discoveredDeviceDataSet)
        {
            HierarchicalDatasetRow currentRow = getRowById(deviceId);
            loadRow(currentRow, deviceBean);
            currentRow.setChanged(true);
        }
    }

    /**
     * Does the same as replaceRow but looks up the row directly in the current table. It also
     * expects the row to exist and leaves its action alone.
     */
    public void changeRow(final String deviceId, final CcnDiscoveredDevice deviceBean)
    {
        synchronized (discoveredDeviceDataSet)
        {
            HierarchicalDatasetRow existingRow = discoveredDeviceDataSet.getCurrentTable().findHdsRow(deviceId);
            loadRow(existingRow, deviceBean);
            existingRow.setChanged(true);
        }
    }

    /**
     * An unknown deviceId is ignored without any error.
     */
    public void updateState(final String deviceId, final UICcnDiscoveryState state, final int percentComplete)
    {
        synchronized (discoveredDeviceDataSet)
        {
            HierarchicalDatasetRow existingRow = discoveredDeviceDataSet.getCurrentTable().findHdsRow(deviceId);
            if (existingRow != null)
            {
                updateState(existingRow, state, percentComplete);
            }
        }
    }

    /**
     * Example: DOWNLOADING at 40 gives generateProgressHtml("TableCtrl-col-State", 40). Any other
     * state gets the static markup. A missing cell is swallowed silently, and the row is not
     * flagged in that case.
     */
    private void updateState(HierarchicalDatasetRow row, final UICcnDiscoveryState state, int percentComplete)
    {
        try
        {
            row.getCell(ColId.State.eval()).setValue(state.name()).setChanged(true);
            CcnDiscoveryStateHtml stateGenerator = new CcnDiscoveryStateHtml(state, userSession.getOperator().getUserLocale());
            if (state == UICcnDiscoveryState.DOWNLOADING)
                row.getCell(ColId.StateHtml.eval()).setValue(stateGenerator.generateProgressHtml("TableCtrl-col-" + ColId.State.name(), percentComplete)).setChanged(true);
            else
                row.getCell(ColId.StateHtml.eval()).setValue(stateGenerator.generateHtml("TableCtrl-col-" + ColId.State.name())).setChanged(true);
            row.setChanged(true);
        }
        catch (CellNotFoundException e)
        {
        }
    }

    /**
     * Does not take the row out. It marks the row DELETE and flags it, so the next change set
     * tells the client to drop it. The row stays in the table, so addRow can still revive it.
     * Returns false if the id is not found.
     */
    public boolean deleteRow(final String deviceId)
    {
        synchronized (discoveredDeviceDataSet)
        {
            HierarchicalDatasetRow existingRow = discoveredDeviceDataSet.getCurrentTable().findHdsRow(deviceId);
            if (existingRow != null)
            {
                existingRow.setAction(HierarchicalDatasetDescriptor.DELETE);
                existingRow.setChanged(true);
                return true;
            }
            return false;
        }
    }

    /**
     * Re-sorts using whatever sort is currently set on the table.
     */
    public void sort()
    {
        synchronized (discoveredDeviceDataSet)
        {
            discoveredDeviceDataSet.getCurrentTable().sort();
        }
    }

    /**
     * Applies the requested sort first, then re-sorts the rows with it.
     */
    public void sort(final QueryParameters sortParams)
    {
        synchronized (discoveredDeviceDataSet)
        {
            discoveredDeviceDataSet.getCurrentTable().addCurrentSort(sortParams);
            discoveredDeviceDataSet.getCurrentTable().sort();
        }
    }

    public void clearChangeFlags()
    {
        synchronized (discoveredDeviceDataSet)
        {
            discoveredDeviceDataSet.clearChanges();
        }
    }

    /**
     * Serializes the whole dataset, not just the changes, and leaves the change flags as they are.
     */
    public SimpleXmlStringPayload asPayload()
    {
        SimpleXmlStringPayload payload = null;
        synchronized (discoveredDeviceDataSet)
        {
            payload = new SimpleXmlStringPayload(discoveredDeviceDataSet.asPrettyXml());
        }
        return payload;
    }

    public SimpleXmlDocumentPayload asDocumentPayload()
    {
        SimpleXmlDocumentPayload payload = null;
        synchronized (discoveredDeviceDataSet)
        {
            payload = new SimpleXmlDocumentPayload(discoveredDeviceDataSet.getDoc());
        }
        return payload;
    }

    /**
     * Prepare the changes and send back along with sort. First perform the sort, then stream the changes (including
     * the sort). Clear the change flags on the changes.
     *
     * @return The payload holding the changes.
     */
    public SimpleXmlStringPayload getChangesAndClear()
    {
        SimpleXmlStringPayload payload = null;

        synchronized (discoveredDeviceDataSet)
        {
            // Sorts first so the new order is part of the change set. Flags are cleared last, so
            // the next call carries only later changes. Holding the lock across all three steps
            // means no change can slip in between serializing and clearing.
            sort();
            payload = new SimpleXmlStringPayload(discoveredDeviceDataSet.getChanges().toString());
            clearChangeFlags();
        }
        return payload;
    }

    /**
     * Returns null when the id is unknown, which is how addRow tells a new device from a repeated
     * one. The returned row is used outside the lock.
     */
    public HierarchicalDatasetRow getRowById(final String deviceId)
    {
        synchronized (discoveredDeviceDataSet)
        {
            return discoveredDeviceDataSet.getCurrentTable().findHdsRow(deviceId);
        }
    }

    /**
     * Retrieve the display path for the discovered device. Check if it is assigned or not. If not assigned, return a
     * language specific value indicating so.
     *
     * @param discoveredDevice The device for which the display path is being isolated.
     *
     * @return The display path, or a language specific value: 'Unassigned'.
     */
    private String retrieveDisplayPath(CcnDiscoveredDevice discoveredDevice)
    {
        try
        {
            final CoreDataSession session = userSession.getCurrentLocation().getSession();
            // The parent node's display path is read at unlimited depth and prefixed with "/ ".
            // For example, a parent path P gives "/ P".
            return "/ " + discoveredDevice.getEquipmentNode(session).getParent().getDisplayPath(Integer.MAX_VALUE);
        }
        catch (CJException e)
        {
        }
        // Reached when a CJException is thrown while the node or its path is being looked up.
        return staticText.lookup("Unassigned");
    }

    public int rowCount()
    {
        synchronized (discoveredDeviceDataSet)
        {
            return discoveredDeviceDataSet.getCurrentTable().rowCount();
        }
    }
}
