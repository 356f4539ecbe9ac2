package com.callazo.green.comm.ccn;

import com.callazo.green.common.CJException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A POC definition table: it holds no points of its own, its data is in its data tables
 * ({@link CcnPocDataTable}). Listing the data tables from the device is refused (the block layout
 * is not known); data tables given with {@link #setDataTables} are returned.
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
        dataTables = new ArrayList<CcnPocDataTable>(tables);
    }

    /**
     * Returns the data tables of the definition (a modifiable copy).
     */
    public synchronized List getDataTables() throws CJException
    {
        if (dataTables == null)
            throw CcnClientHelper.unknownFormat("POC data table list decoding");
        return new ArrayList(dataTables);
    }

    /**
     * Returns the data table of the given type and instance, or null.
     */
    public CcnPocDataTable getDataTable(int type, int instance) throws CJException
    {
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
        return Collections.emptyList();
    }
}
