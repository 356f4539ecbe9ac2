package com.callazo.green.comm.ccn;

import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A POC definition table: it holds no points of its own, its data is in its data tables
 * ({@link CcnPocDataTable}). Its block 1 lists them (a chosen layout): for each its type (2),
 * instance, the block holding its point definitions (its values are in the next block) and name
 * (8).
 */
public class CcnPocDefTable extends CcnTable
{
    private List<CcnPocDataTable> dataTables;

    public CcnPocDefTable(CcnClientRequestProcessor service, CcnHeader header, int bus, int element, int instance)
    {
        super(service, header, bus, element, instance);
    }

    @Override
    public boolean isPOCType()
    {
        return true;
    }

    public synchronized void setDataTables(List<CcnPocDataTable> tables)
    {
        // The list is copied, so later changes to the caller's list do not change the data tables.
        dataTables = new ArrayList<CcnPocDataTable>(tables);
    }

    /**
     * Returns the data tables of the definition (a modifiable copy).
     */
    public synchronized List getDataTables() throws CJException
    {
        // The list is read from the device once, on first use, unless setDataTables set it first.
        // Being synchronized, two callers cannot both load it.
        if (dataTables == null)
            dataTables = loadDataTables();
        // Each caller gets a copy and may change it without touching the kept list.
        return new ArrayList(dataTables);
    }

    private List<CcnPocDataTable> loadDataTables() throws CJException
    {
        // readBlock fills count[0], which bounds the loop below.
        int[] count = new int[1];
        CcnBuffer buffer = readBlock(DEFINITION_BLOCK, count);
        List<CcnPocDataTable> tables = new ArrayList<CcnPocDataTable>();
        try
        {
            for (int i = 0; i < count[0]; i++)
            {
                // Fields are read in fixed order: type (2), instance, block, then a name of
                // NAME_LENGTH. A change of order shifts every later entry.
                int type = buffer.decodeShort();
                int dataInstance = buffer.decodeByte();
                int block = buffer.decodeByte();
                String name = CcnClientHelper.decodeText(buffer, CcnClientHelper.NAME_LENGTH);
                // The listed block is both the header's block and the data block number.
                // Definitions are in that block, values in the next.
                tables.add(new CcnPocDataTable(this, new CcnHeader(type, dataInstance, name, block), block));
            }
        }
        catch (CommException e)
        {
            // One bad entry fails the whole list. dataTables stays null, so the next getDataTables
            // reads the block again.
            throw new CcnException("Malformed data table list of table " + getName() + ": " + e.getMessage(), e);
        }
        return tables;
    }

    /**
     * Returns the data table of the given type and instance, or null.
     */
    public CcnPocDataTable getDataTable(int type, int instance) throws CJException
    {
        // This loops over a copy and returns the first match.
        for (Object o : getDataTables())
        {
            CcnPocDataTable t = (CcnPocDataTable) o;
            if (t.getType() == type && t.getInstance() == instance)
                return t;
        }
        return null;
    }

    /** A definition table has no points. */
    @Override
    protected List loadPoints(Object[] directorBytes, Object[] langText, boolean useMetric)
    {
        // This is an immutable empty list.
        return Collections.emptyList();
    }
}
