package com.callazo.green.comm.ccn;

import com.callazo.green.commbase.Buffer.Endian;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJException;

import java.util.ArrayList;

import java.util.List;

/**
 * Discovery on a CCN network through a connection's client service: the devices on a bus, the
 * identification (device table) of a device, and the lists of its tables (standard, extended,
 * menu, language and those a backup needs), reporting progress to a
 * {@link CcnTableDiscoveryObserver}.
 * <p>
 * The device table is block {@link #DEVICE_BLOCK} of table type 0 (a chosen layout): the block
 * header names the device, then come its model code (8), description (24), model number (16),
 * software version (2), primary baud rate (4) and flags (1 gateway, 2 router). The tables are
 * listed in the device's table directory (see {@link CcnServiceHelper}).
 */
public class CcnDiscoveryHelper
{
    /** Block of table type 0 holding the device table. */
    public static final int DEVICE_BLOCK = 0;

    private final CcnClientRequestProcessor service;
    private final CcnServiceHelper serviceHelper;

    public CcnDiscoveryHelper(CcnClientRequestProcessor service)
    {
        this.service = service;
        // Shares the same service, so table reads go through the same connection.
        this.serviceHelper = new CcnServiceHelper(service);
    }

    public CcnClientRequestProcessor getService()
    {
        return service;
    }

    public CcnServiceHelper getCcnServiceHelper()
    {
        return serviceHelper;
    }

    /** Reads the identification of the device (0,0 is the gateway itself). */
    public CcnDeviceTable readDeviceTable(int bus, int element) throws CJException
    {
        // Any error of the request itself passes up unchanged; only decoding errors are wrapped
        // below.
        CcnBuffer buffer = service.getClientHelper().readTableBlock(bus, element, CcnServiceHelper.DIRECTORY_TYPE, DEVICE_BLOCK, 0, null);
        try
        {
            // Skip the reply status and the 4 bytes before the name. Fields are read in layout
            // order, so moving one read shifts every field after it.
            buffer.readBytes(CcnClientHelper.REPLY_STATUS_LENGTH + 4);
            String name = CcnClientHelper.decodeText(buffer, CcnClientHelper.NAME_LENGTH);
            String uniqueId = CcnClientHelper.decodeText(buffer, 8);
            String description = CcnClientHelper.decodeText(buffer, 24);
            String modelNumber = CcnClientHelper.decodeText(buffer, 16);
            int version = buffer.decodeShort();
            int baud = (int) buffer.readUnsBytesIntoLong(4, Endian.Big);
            // Bit 0 is gateway, bit 1 router; e.g. 3 marks a device that is both.
            int flags = buffer.decodeByte();
            return new CcnDeviceTable(bus, element, uniqueId, name, description, modelNumber, version, baud,
                    (flags & 1) != 0, (flags & 2) != 0);
        }
        catch (CommException e)
        {
            // Wrapped as CcnException, so getDeviceList treats a malformed table like an absent
            // device.
            throw new CcnException("Malformed device table of CCN device " + bus + "," + element + ": " + e.getMessage(), e);
        }
    }

    /**
     * Returns the device tables of the devices answering on the bus between the two elements
     * (both included); elements that do not answer are left out.
     */
    public List getDeviceList(int bus, int startElement, int endElement) throws CJException
    {
        List<CcnDeviceTable> devices = new ArrayList<CcnDeviceTable>();
        // One request per element, in order; a start above the end gives an empty list.
        for (int element = startElement; element <= endElement; element++)
        {
            try
            {
                // Only CcnException is taken as no device; any other CJException ends the whole
                // scan.
                devices.add(readDeviceTable(bus, element));
            }
            catch (CcnException e)
            {
                // no device at this element
            }
        }
        return devices;
    }

    /**
     * Returns up to maxNumber tables of the device of the given type (0 for all), other than its
     * language and extended data format tables.
     */
    public List getTableList(int bus, int element, int types, int maxNumber, CcnTableDiscoveryObserver observer) throws CJException
    {
        List<CcnTable> tables = new ArrayList<CcnTable>();
        for (CcnTable table : listTables(bus, element, observer))
        {
            // Checked before the filter, so only kept tables count toward maxNumber; maxNumber 0
            // or less gives an empty list.
            if (tables.size() >= maxNumber)
                break;
            if (!(table instanceof CcnExtDataFormatTable) && !(table instanceof CcnLangTextTable) && (types == 0 || table.getType() == types))
                tables.add(table);
        }
        // The result may be shorter if the observer cancels.
        return report(tables, observer);
    }

    /** Returns the extended data format tables of the device (of the given type, 0 for all). */
    public List getExtendedTableList(int bus, int element, int types, CcnTableDiscoveryObserver observer) throws CJException
    {
        List<CcnTable> tables = new ArrayList<CcnTable>();
        for (CcnTable table : listTables(bus, element, observer))
            if (table instanceof CcnExtDataFormatTable && (types == 0 || table.getType() == types))
                tables.add(table);
        return report(tables, observer);
    }

    public List getMenuTableList(int bus, int element, CcnTableDiscoveryObserver observer) throws CJException
    {
        List<CcnTable> tables = new ArrayList<CcnTable>();
        for (CcnTable table : listTables(bus, element, observer))
            if (table instanceof CcnMenuTable)
                tables.add(table);
        return report(tables, observer);
    }

    public List getLanguageTableList(int bus, int element, int types, CcnTableDiscoveryObserver observer) throws CJException
    {
        List<CcnTable> tables = new ArrayList<CcnTable>();
        for (CcnTable table : listTables(bus, element, observer))
            if (table instanceof CcnLangTextTable && (types == 0 || table.getType() == types))
                tables.add(table);
        return report(tables, observer);
    }

    /** Returns the tables of the device a backup saves: all but menu, language and extended data format tables. */
    public List<CcnTable> getBackupTableList(CcnAddress address, CcnTableDiscoveryObserver observer) throws CJException
    {
        List<CcnTable> tables = new ArrayList<CcnTable>();
        // Unlike getTableList, menu tables are left out and there is no type filter or limit.
        for (CcnTable table : listTables(address.getBus(), address.getElement(), observer))
            if (!(table instanceof CcnExtDataFormatTable) && !(table instanceof CcnLangTextTable) && !(table instanceof CcnMenuTable))
                tables.add(table);
        return report(tables, observer);
    }

    /** Returns the named table of the device. */
    public CcnTable getTable(CcnAddress address, String name) throws CJException
    {
        return serviceHelper.getTable(address.getBus(), address.getElement(), name);
    }

    public CcnTable getPOCInstanceTable(CcnAddress address, String pocName, String dataName) throws CJException
    {
        return serviceHelper.getPOCInstanceTable(address.getBus(), address.getElement(), pocName, dataName);
    }

    /**
     * Reads the device's table directory, telling the observer (which may be null) what is read
     * and when it fails.
     */
    private List<CcnTable> listTables(int bus, int element, CcnTableDiscoveryObserver observer) throws CJException
    {
        // E.g. "<type in lowercase hex>,tables of 1,5", with no 0x prefix.
        if (observer != null)
            observer.attempt(Integer.toHexString(CcnServiceHelper.DIRECTORY_TYPE) + ",tables of " + bus + "," + element);
        try
        {
            return serviceHelper.readTables(bus, element);
        }
        catch (CcnException e)
        {
            // Only CcnException is reported as failed; other CJExceptions pass without telling the
            // observer.
            if (observer != null)
                observer.failed(new CcnAddress(bus, element), e.getMessage());
            // Rethrown so the caller still sees the failure after the observer was told.
            throw e;
        }
    }

    /**
     * Tells the observer (which may be null) of each table found, until it cancels.
     */
    private static <T extends CcnTable> List<T> report(List<T> tables, CcnTableDiscoveryObserver observer) throws CJException
    {
        // Without an observer the list is returned as is, never cut short.
        if (observer == null)
            return tables;
        List<T> reported = new ArrayList<T>();
        for (T table : tables)
        {
            // Checked before each table, so the result holds exactly the tables the observer was
            // told of.
            if (observer.hasCancelled())
                break;
            observer.update(table.getName());
            reported.add(table);
        }
        return reported;
    }
}
