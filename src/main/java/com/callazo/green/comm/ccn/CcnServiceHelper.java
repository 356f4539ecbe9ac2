package com.callazo.green.comm.ccn;

import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJException;

import java.util.ArrayList;
import java.util.List;

/**
 * Table and variable access to CCN devices through a connection's client service: tables by type
 * and instance or by name, POC data tables, table blocks, and forcing and releasing variables.
 * <p>
 * The tables of a device are listed in its table directory, block {@link #DIRECTORY_BLOCK} of
 * table type 0 (a chosen layout): for each table its type (2), instance, flags (1 POC definition,
 * 2 extended data format table) and name (8).
 */
public class CcnServiceHelper
{
    /** Table type of the directory and of the device table. */
    public static final int DIRECTORY_TYPE = 0;
    /** Block of table type 0 listing the tables. */
    public static final int DIRECTORY_BLOCK = 1;
    /** Directory flag of a POC definition table. */
    public static final int FLAG_POC_DEFINITION = 1;
    /** Directory flag of an extended data format table. */
    public static final int FLAG_EXTENDED_FORMAT = 2;

    private final CcnClientRequestProcessor service;

    public CcnServiceHelper(CcnClientRequestProcessor service)
    {
        this.service = service;
    }

    public CcnClientRequestProcessor getService()
    {
        return service;
    }

    /**
     * Reads the table directory of the device: its tables, each as the class that handles its
     * type.
     */
    List<CcnTable> readTables(int bus, int element) throws CJException
    {
        // The directory is read with instance 0 and no table name.
        CcnBuffer buffer = service.getClientHelper().readTableBlock(bus, element, DIRECTORY_TYPE, DIRECTORY_BLOCK, 0, null);
        List<CcnTable> tables = new ArrayList<CcnTable>();
        try
        {
            // The reply status bytes are skipped; the first block header byte is the entry count.
            buffer.readBytes(CcnClientHelper.REPLY_STATUS_LENGTH);
            int count = buffer.decodeByte();
            // One header byte, the count, was already read, so one less is skipped.
            buffer.readBytes(CcnClientHelper.BLOCK_HEADER_LENGTH - 1);
            for (int i = 0; i < count; i++)
            {
                // Fields are read in fixed order: type (2), instance, flags, name. A count of 0
                // gives an empty list.
                int type = buffer.decodeShort();
                int instance = buffer.decodeByte();
                int flags = buffer.decodeByte();
                String name = CcnClientHelper.decodeText(buffer, CcnClientHelper.NAME_LENGTH);
                // Every listed table starts with its definitions in DEFINITION_BLOCK.
                tables.add(createTable(new CcnHeader(type, instance, name, CcnTable.DEFINITION_BLOCK), flags, bus, element));
            }
        }
        catch (CommException e)
        {
            // One malformed entry fails the whole directory; no partial list is returned.
            throw new CcnException("Malformed table directory of CCN device " + bus + "," + element + ": " + e.getMessage(), e);
        }
        return tables;
    }

    private CcnTable createTable(CcnHeader header, int flags, int bus, int element)
    {
        // The POC flag is checked first, so flags 3 make a POC definition table. The type decides
        // only when neither flag is set.
        if ((flags & FLAG_POC_DEFINITION) != 0)
            return new CcnPocDefTable(service, header, bus, element, header.getInstance());
        if ((flags & FLAG_EXTENDED_FORMAT) != 0)
            return new CcnExtDataFormatTable(service, header, bus, element, header.getInstance());
        switch (header.getType())
        {
            case CcnTable.TYPE_TIME:
                return new CcnTimeTable(service, header, bus, element, header.getInstance());
            case CcnTable.TYPE_MENU:
                return new CcnMenuTable(service, header, bus, element, header.getInstance());
            case CcnTable.TYPE_LANGUAGE_TEXT:
                return new CcnLangTextTable(service, header, bus, element, header.getInstance());
            default:
                return new CcnTable(service, header, bus, element, header.getInstance());
        }
    }

    /**
     * Returns the table of the given type and instance of the device, as the class that handles
     * that type.
     * @throws NackException if the device has no such table
     */
    public CcnTable getTable(int bus, int element, int type, int instance) throws CJException
    {
        // POC data tables are listed in their definition table, not in the directory, so this loop
        // could never find one.
        if (CcnTable.isPOCInstanceType(type))
            throw new CcnException("Table type " + type + " is a POC data table; use getPOCInstanceTable");
        // The directory is read again on every call, and the first match is returned.
        for (CcnTable table : readTables(bus, element))
        {
            if (table.getType() == type && table.getInstance() == instance)
                return table;
        }
        throw new NackException("CCN device " + bus + "," + element + " has no table of type " + type + " instance " + instance);
    }

    /**
     * Returns the table of the device with the given name.
     * @throws NackException if the device has no such table
     */
    public CcnTable getTable(int bus, int element, String name) throws CJException
    {
        for (CcnTable table : readTables(bus, element))
        {
            // The given name is trimmed but the table's name is not, and case is ignored.
            if (table.getName().equalsIgnoreCase(name.trim()))
                return table;
        }
        throw new NackException("CCN device " + bus + "," + element + " has no table " + name);
    }

    /**
     * Returns a data table of a POC definition table.
     * @throws NackException if the definition has no such data table
     */
    public CcnTable getPOCInstanceTable(int bus, int element, int pocType, int pocInstance, int type, int instance, int blockNumber) throws CJException
    {
        // The definition is looked up by type and instance; if it is absent, getTable throws
        // NackException.
        CcnTable definition = getTable(bus, element, pocType, pocInstance);
        if (!(definition instanceof CcnPocDefTable))
            throw new CcnException("Table " + definition.getName() + " is not a POC definition table");
        for (Object o : ((CcnPocDefTable) definition).getDataTables())
        {
            CcnPocDataTable data = (CcnPocDataTable) o;
            // Type, instance and data block number must all match.
            if (data.getType() == type && data.getInstance() == instance && data.getDataBlockNumber() == blockNumber)
                return data;
        }
        throw new NackException("POC table " + definition.getName() + " has no data table of type " + type + " instance " + instance);
    }

    /**
     * Returns the named data table of the named POC definition table.
     * @throws NackException if there is no such data table
     */
    public CcnTable getPOCInstanceTable(int bus, int element, String pocName, String dataName) throws CJException
    {
        CcnTable definition = getTable(bus, element, pocName);
        if (!(definition instanceof CcnPocDefTable))
            throw new CcnException("Table " + pocName + " is not a POC definition table");
        for (Object o : ((CcnPocDefTable) definition).getDataTables())
        {
            CcnPocDataTable data = (CcnPocDataTable) o;
            // The first data table whose name matches, ignoring case, wins.
            if (data.getName().equalsIgnoreCase(dataName.trim()))
                return data;
        }
        throw new NackException("POC table " + pocName + " has no data table " + dataName);
    }

    /** Reads one block of a table. */
    public CcnBlock readTableBlockByType(int bus, int element, int type, int block, int instance) throws CJException
    {
        // The block is read by type and instance, with no table name.
        return new CcnBlock(service.getClientHelper().readTableBlock(bus, element, type, block, instance, null));
    }

    /** Reads one block of the named table. */
    public CcnBlock readTableBlockByName(int bus, int element, String tableName, int type, int block) throws CJException
    {
        // The block is read by name, with instance 0.
        return new CcnBlock(service.getClientHelper().readTableBlock(bus, element, type, block, 0, tableName));
    }

    public void writeTableBlock(int bus, int element, int type, int blockNumber, int instance, CcnBlock block) throws CJException
    {
        service.getClientHelper().writeTableBlock(bus, element, type, blockNumber, instance, block);
    }

    /** Forces a variable, given by its number, to the value at the force level. */
    public void writeVariableByNumber(int bus, int element, int varNumber, float value, int forceLevel) throws CJException
    {
        service.getClientHelper().forceVariable(bus, element, varNumber, value, forceLevel);
    }

    /** Forces a variable, given by its name, to the value at the force level. */
    public void writeVariableByName(int bus, int element, String name, float value, int forceLevel) throws CJException
    {
        service.getClientHelper().forceVariable(bus, element, name, value, forceLevel);
    }

    /** Releases the force of the level on a variable, given by its number. */
    public void autoVariableByNumber(int bus, int element, int varNumber, int forceLevel) throws CJException
    {
        service.getClientHelper().autoVariable(bus, element, varNumber, forceLevel);
    }

    /** Releases the force of the level on a variable, given by its name. */
    public void autoVariableByName(int bus, int element, String name, int forceLevel) throws CJException
    {
        service.getClientHelper().autoVariable(bus, element, name, forceLevel);
    }
}
