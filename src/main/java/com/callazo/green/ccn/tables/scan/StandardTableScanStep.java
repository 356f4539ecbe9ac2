/*
 * Writes the device's ordinary tables into the driver's database tree. Tables are fetched and
 * sorted by category and then name, and every type 617 child of the driver is deleted. Each table
 * is then placed under a tabletype_<id> category node, which is reused or created on demand. POC
 * definition tables become group nodes holding one table node per data table, and other tables
 * become single table nodes.
 */
package com.callazo.green.ccn.tables.scan;

import com.callazo.green.comm.ccn.CcnPocDataTable;
import com.callazo.green.comm.ccn.CcnPocDefTable;
import com.callazo.green.comm.ccn.CcnTable;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

class StandardTableScanStep extends TableScanManager.TableScanStep
{
    private static final String TABLE_DEF = "/defs/master/carrier/table";
    private static final String TABLE_SECTION_DEF = "/defs/master/carrier/table_section_";
    private static final String POC_TABLE_GRP_DEF = "/defs/master/carrier/poc_table_grp";
    /**
     * Milliseconds spent fetching POC data tables, summed over makePocTableNode calls. Each new
     * step starts at zero.
     */
    private long   POCTableComm = 0;

    StandardTableScanStep(TableScanContext context)
    {
        super("Discovering normal CCN tables", context);
    }

    void deleteExistingTables() throws CoreDatabaseException
    {
        List children = context.getDriver().getChildrenByType((short) 617);
        Iterator iter = children.iterator();
        while(iter.hasNext())
        {
            CoreNode node = (CoreNode)iter.next();
            node.delete();
        }
    }

    void createTables() throws CJException
    {
        long startTime = System.currentTimeMillis();

        for (Object table1 : tables)
        {
            CcnTable table = (CcnTable) table1;
            createTable(table);
        }

        System.out.println(POCTableComm + "ms to load(Comm) POC tables while creating tables");
        context.printOutTimestamp(startTime, " to create (db) " + tables.size() + " tables");
    }

    private void createTable(CcnTable table) throws CJException
    {
        context.traceDetail("Working on: " + table.getName());
        CoreNode catNode = findOrMakeTableCategoryNode(table);
        if (table instanceof CcnPocDefTable)
            makePocTableNode(catNode, table);
        else
            makeTableNode(catNode, table);
    }
    void getTablesOutOfDevice() throws CJException
    {
        tables = context.getTables();
        // The comparator orders by getTypeId first, so type 0x15 (id 2) comes before type 0x10 (id
        // 3). Ties are ordered by table name.
        Collections.sort(tables, new TableScanManager.TableScanStep.TableNameComparator());
    }

    private CoreNode findOrMakeTableCategoryNode(CcnTable table) throws
            CJDataValueException, CoreExpressionException
    {
        // Types not listed in getTypeId map to id 0, which gives category tabletype_0 and
        // definition table_section_0. For example, type 0x13 gives id 4 and a definition path
        // ending in table_section_4.
        int catid = getTypeId(table.getType());
        if (context.getDriver().hasChild("tabletype_" + catid))
            return context.getDriver().getExpectedChild("tabletype_" + catid);
        else
        {
            CoreNode newCatNode = makeNode(context.getDriver(), TABLE_SECTION_DEF + catid, "tabletype_" + catid, null);
            // The category id also serves as the node's sort value, so categories are ordered by
            // id.
            newCatNode.setSort(catid);
            context.log("Created new table category " + newCatNode.getDisplayName());
            return newCatNode;
        }
    }

    private void makePocTableNode(CoreNode catNode, CcnTable table) throws CJException
    {
        long startTime = System.currentTimeMillis();
        List dataTables = ((CcnPocDefTable)table).getDataTables();
        POCTableComm += (System.currentTimeMillis() - startTime);
        // A definition with no data tables produces no node at all.
        if (dataTables.size() == 0)
            return;
        CcnPocDataTable anyTable = (CcnPocDataTable)dataTables.get(0);
        // Only the first data table's type is checked for the skip rule below.
        int dataTableType = anyTable.getDataTableType();
        // skip type 20 POC tables whose data tables are of type 1556
        if ((table.getType() == 20 && dataTableType == 1556))
            return;

        String refName = catNode.makeUniqueRefName("table_grp");

        CoreNode pocDef = makeNode(catNode, POC_TABLE_GRP_DEF, refName, table.getName());
        pocDef.setIntAttribute(CoreNode.INSTANCE_NUMBER, table.getInstance());
        pocDef.setIntAttribute(CoreNode.TABLE_TYPE, table.getType());

        context.log("Created table definition " + pocDef.getDisplayName());

        // Data tables are sorted with the same comparator before their nodes are created, so the
        // children follow category and then name.
        Collections.sort(dataTables, new TableScanManager.TableScanStep.TableNameComparator());
        Iterator iter = dataTables.iterator();
        while(iter.hasNext())
        {
            CcnPocDataTable childTable = (CcnPocDataTable) iter.next();
            makeTableNode(pocDef, childTable);
        }
    }

    private void makeTableNode(CoreNode catNode, CcnTable table) throws
            CJDataValueException, CoreExpressionException
    {
        String refName = catNode.makeUniqueRefName("table");
        CoreNode newTable = makeNode(catNode, TABLE_DEF, refName, table.getName());
        newTable.setIntAttribute(CoreNode.INSTANCE_NUMBER, table.getInstance());
        newTable.setIntAttribute(CoreNode.TABLE_TYPE, table.getType());
        if (table instanceof CcnPocDataTable)
        {
            // Only POC data tables carry a block number; plain tables get just instance and type.
            int blockNumber = ((CcnPocDataTable)table).getDataBlockNumber();
            newTable.setIntAttribute(CoreNode.BLOCK_NUMBER, blockNumber);

        }
        context.log("Created table " + newTable.getDisplayName());
    }
}
