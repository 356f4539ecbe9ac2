/*
 * Replaces the driver's language table nodes. The old nodes of type 503 are deleted, then each
 * device table is uploaded and written as a numbered list node that holds its strings as children.
 */
package com.callazo.green.ccn.tables.scan;

import com.callazo.green.comm.ccn.CcnLangTextTable;
import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;

import java.util.Iterator;
import java.util.List;

class LanguageTableScanStep extends TableScanManager.TableScanStep
{
    LanguageTableScanStep(TableScanContext context)
    {
           super("Discovering Language Tables", context);
    }

    void deleteExistingTables() throws CoreDatabaseException
    {
        // Every driver child of type 503 is removed, whatever its reference name.
        List children = context.getDriver().getChildrenByType((short) 503);
        Iterator iter = children.iterator();
        while(iter.hasNext())
        {
            CoreNode node = (CoreNode)iter.next();
            node.delete();
        }
    }

    void createTables() throws CJException
    {
        // j is the key for the next list node. createTable returns it incremented, so tables get
        // keys 1, 2, 3 in list order.
        int j = 1;
        long startTime = System.currentTimeMillis();
        for (Object table : tables)
        {
            CcnLangTextTable lt = (CcnLangTextTable)table;
            lt.uploadTable();
            j = createTable(j, lt);
        }
        context.printOutTimestamp(startTime, " to create (db) " + tables.size() + " language tables");

    }

    private int createTable(int j, CcnLangTextTable lt) throws CJException
    {
        context.traceGeneral("Creating language table node " + j);

        CoreNode listNode = context.getDriver().createChild((short) 503, "langTable_" + j);
        listNode.setIntAttribute(CoreNode.KEY, j);
        j++;
        listNode.setValueString(lt.getName());
        int i = 0;
        // At most 240 positions are read, and reading stops at the first empty string, so
        // afterwards i is the number of strings written. For example, texts at positions 0-4
        // followed by an empty one at 5 leave i at 5.
        for (i = 0; i < 240; i++)
        {
            String value = lt.getTextAtPosition(i);
            if (value.length() == 0)
                break;
            CoreNode stringNode = listNode.createChild((short) 407, "string_"+i);
            stringNode.setIntAttribute(CoreNode.KEY, i);
            stringNode.setValueString(value);
        }
        context.traceDetail("Completed adding " + i + " strings to the list node " +
                listNode + ".");
        context.log("Created language list " + listNode.getReferenceName() + " with " + i + " entries.");

        return j;
    }

    void getTablesOutOfDevice() throws CJException
    {
        tables = context.getLanguageTables();
    }

}
