package com.callazo.green.comm.ccn;

import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An extended data format table of a CCN device: its type is the type of the data table it
 * describes plus 0x70, and for each instance of that table (index i for instance i + 1) it holds a
 * block of 4-byte director entries (null where the instance has none). Its block 1 holds them (a
 * chosen layout): for each instance the number of entries and the entries.
 */
public class CcnExtDataFormatTable extends CcnTable
{
    /** Difference between this table's type and the type of the table it describes. */
    public static final int TYPE_OFFSET = 0x70;

    /**
     * Null until set or read; uploadTable reads from the device only while it is null.
     */
    private List<CcnBlock> instances;

    public CcnExtDataFormatTable(CcnClientRequestProcessor service, CcnHeader header, int bus, int element, int instance)
    {
        super(service, header, bus, element, instance);
    }

    public synchronized void setInstanceList(List<CcnBlock> blocks)
    {
        // Copied, so later changes to the caller's list do not show; setting it also stops
        // uploadTable from reading.
        instances = new ArrayList<CcnBlock>(blocks);
    }

    public synchronized void uploadTable() throws CJException
    {
        if (instances != null)
            return;
        // Number of instances, passed back by readBlock in count[0].
        int[] count = new int[1];
        CcnBuffer buffer = readBlock(DEFINITION_BLOCK, count);
        List<CcnBlock> read = new ArrayList<CcnBlock>();
        try
        {
            for (int i = 0; i < count[0]; i++)
            {
                int entries = buffer.decodeByte();
                // Four bytes per entry, e.g. 3 entries take 12 bytes. Zero entries give null, so
                // index i still stands for instance i + 1.
                read.add(entries == 0 ? null : new CcnBlock(new CcnBuffer(buffer.readBytes(entries * 4))));
            }
        }
        catch (CommException e)
        {
            throw new CcnException("Malformed extended data format table " + getName() + ": " + e.getMessage(), e);
        }
        // Assigned only after the whole block decodes, so a failed read leaves it null and a later
        // call reads again.
        instances = read;
    }

    /** Returns the director blocks by instance (index i is instance i + 1). */
    public synchronized List getInstanceList()
    {
        // Empty before upload; the view cannot be changed by the caller.
        return instances != null ? Collections.unmodifiableList(instances) : Collections.emptyList();
    }
}
