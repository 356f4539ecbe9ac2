/*
 * Reads the device's extended tables. For each instance it finds the matching standard table node
 * under the driver, clears that node's old decision children and writes one decision child for
 * each non-empty 4-byte group in the instance's buffer. getTablesOutOfDevice fills the inherited
 * tables list, and createTables then walks it. findTable depends on the tabletype_ category nodes
 * that StandardTableScanStep creates, so a missing base table is traced and skipped instead of
 * ending the scan.
 */
package com.callazo.green.ccn.tables.scan;

import com.callazo.green.comm.ccn.CcnBlock;
import com.callazo.green.comm.ccn.CcnBuffer;
import com.callazo.green.comm.ccn.CcnExtDataFormatTable;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import java.util.List;

class ExtendedTableScanStep extends TableScanManager.TableScanStep
{
    ExtendedTableScanStep(TableScanContext context)
    {
        super("Discovering Extended CCN tables", context);
    }

    /**
     * Nothing is removed here. Old decision nodes are deleted table by table inside
     * createTableEntry, just before the new ones are written.
     */
    void deleteExistingTables()
    {
    }

    void createTables() throws CJException
    {
        long startTime = System.currentTimeMillis();

        for (Object table : tables)
        {
            CcnExtDataFormatTable dt = (CcnExtDataFormatTable)table;
            dt.uploadTable();
            createTable(dt);
        }
        context.printOutTimestamp(startTime, " to create (db) " + tables.size() + " extended tables");
    }

    private void createTable(CcnExtDataFormatTable dt) throws CoreDatabaseException, CommException
    {
        List instances = dt.getInstanceList();
        // An instance number is the list index plus one, so null or non-block entries are skipped
        // but still use up their number. A CoreNotFoundException for one instance is traced, and
        // the loop goes on to the next instance.
        for (int i = 0; i < instances.size(); i++)
        {
            try
            {
                Object db = instances.get(i);
                if (db != null && db instanceof CcnBlock)
                {
                    CcnBlock block = (CcnBlock)db;
                    createTableEntry(i, dt, block);
                }
            }
            catch (CoreNotFoundException e)
            {
                context.traceError("Extended table of type=" + dt.getType() + " does not have a corresponding data table of instance " + (i + 1) + ".", e);
            }
        }
    }

    private void createTableEntry(int i, CcnExtDataFormatTable dt, CcnBlock block) throws CoreDatabaseException, CommException
    {
        int instance = i + 1;
        int type = dt.getType();
        context.traceGeneral("Looking for existing table (" + (type - 0x70) + "," + instance + ").");

        // The extended type is shifted down by 0x70 to get the base table type. For example, type
        // 0x81 looks for a table of type 0x11, which getTypeId places in category tabletype_1.
        CoreNode tableNode = findTable(context.getDriver(), type - 0x70, instance);

        context.traceDetail("Deleting existing extended table entries under this table " + tableNode);
        deleteExistingExtendedTables(tableNode);
        CcnBuffer buf = block.getBuffer();
        int decisionNumber = 0;
        // Each pass consumes 4 bytes. decisionNumber also advances for skipped groups, so the
        // number matches the group's position in the buffer. For example, groups A, 00..., B
        // produce decision_0 and decision_2.
        while (buf.hasMore() && buf.getBufferSize() >= 4)
        {
            byte[] directors = buf.readBytes(4);
            if (directors[0] == 0x0)
            {
                // no decision at this step
                decisionNumber++;
                continue;
            }
            CoreNode decision = tableNode.createChild((short) 406, "decision_" + decisionNumber);
            decision.setIntAttribute(CoreNode.KEY, decisionNumber);
            String value = CJIO.byteArrayToString(directors);
            decision.setValueString(value);
            decisionNumber++;
        }
    }

    void getTablesOutOfDevice() throws CJException
    {
        tables = context.getExtendedTables();
    }

    /**
     * Maps the type to its category id with getTypeId, then scans that category node's children
     * for one whose INSTANCE_NUMBER and TABLE_TYPE both match. The first match wins, and if none
     * matches a CoreNotFoundException is thrown.
     */
    private CoreNode findTable(CoreNode driver, int type, int instance) throws CoreNotFoundException
    {
        int catid = getTypeId(type);
        CoreNode categoryNode = driver.getChild("tabletype_"+catid);
        List children = categoryNode.getChildren();
        for (Object child : children)
        {
            CoreNode table = (CoreNode) child;
            if (table.getIntAttribute(CoreNode.INSTANCE_NUMBER) == instance &&
                    table.getIntAttribute(CoreNode.TABLE_TYPE) == type)
                return table;
        }
        throw new CoreNotFoundException("Can't find table under " + categoryNode +
                " of instance " + instance + " and type " + type);
    }

    private void deleteExistingExtendedTables(CoreNode tableNode) throws CoreDatabaseException
    {
        List children = tableNode.getChildrenByType((short) 406);
        for (Object aChildren : children)
        {
            CoreNode node = (CoreNode) aChildren;
            node.delete();
        }
    }
}
