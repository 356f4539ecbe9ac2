package com.callazo.green.comm.ccn;

import com.callazo.green.common.CJException;

/**
 * Table and variable access to CCN devices through a connection's client service: tables by type
 * and instance, table blocks, and forcing and releasing variables.
 * <p>
 * Operations whose messages the source tree does not show (lookups by name, POC tables, writes
 * and forces) are refused with a {@link CcnException}; see {@link CcnClientHelper}.
 */
public class CcnServiceHelper
{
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
     * Returns the table of the given type and instance of the device, as the class that handles
     * that type. The header is not read from the device, so the table has no name.
     */
    public CcnTable getTable(int bus, int element, int type, int instance) throws CJException
    {
        if (CcnTable.isPOCInstanceType(type))
            throw new CcnException("Table type " + type + " is a POC data table; use getPOCInstanceTable");
        CcnHeader header = new CcnHeader(type, instance, "", 0);
        switch (type)
        {
            case CcnTable.TYPE_TIME:
                return new CcnTimeTable(service, header, bus, element, instance);
            case CcnTable.TYPE_MENU:
                return new CcnMenuTable(service, header, bus, element, instance);
            case CcnTable.TYPE_LANGUAGE_TEXT:
                return new CcnLangTextTable(service, header, bus, element, instance);
            default:
                return new CcnTable(service, header, bus, element, instance);
        }
    }

    /**
     * Returns the table of the device with the given name. Refused: the table list cannot be read.
     */
    public CcnTable getTable(int bus, int element, String name) throws CJException
    {
        throw CcnClientHelper.unknownFormat("table lookup by name (" + name + ")");
    }

    /**
     * Returns a data table of a POC definition table. Refused: the table list cannot be read.
     */
    public CcnTable getPOCInstanceTable(int bus, int element, int pocType, int pocInstance, int type, int instance, int blockNumber) throws CJException
    {
        throw CcnClientHelper.unknownFormat("POC data table lookup");
    }

    /**
     * Returns the named data table of the named POC definition table. Refused: the table list
     * cannot be read.
     */
    public CcnTable getPOCInstanceTable(int bus, int element, String pocName, String dataName) throws CJException
    {
        throw CcnClientHelper.unknownFormat("POC data table lookup by name");
    }

    /** Reads one block of a table. */
    public CcnBlock readTableBlockByType(int bus, int element, int type, int block, int instance) throws CJException
    {
        return new CcnBlock(service.getClientHelper().readTableBlock(bus, element, type, block, instance, null));
    }

    /** Reads one block of the named table. Refused: reading by name is not known. */
    public CcnBlock readTableBlockByName(int bus, int element, String tableName, int type, int block) throws CJException
    {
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

    /** Forces a variable, given by its name. Refused: lookups by name are not known. */
    public void writeVariableByName(int bus, int element, String name, float value, int forceLevel) throws CJException
    {
        throw CcnClientHelper.unknownFormat("variable lookup by name (" + name + ")");
    }

    /** Releases the force of the level on a variable, given by its number. */
    public void autoVariableByNumber(int bus, int element, int varNumber, int forceLevel) throws CJException
    {
        service.getClientHelper().autoVariable(bus, element, varNumber, forceLevel);
    }

    /** Releases the force on a variable, given by its name. Refused: lookups by name are not known. */
    public void autoVariableByName(int bus, int element, String name, int forceLevel) throws CJException
    {
        throw CcnClientHelper.unknownFormat("variable lookup by name (" + name + ")");
    }
}
