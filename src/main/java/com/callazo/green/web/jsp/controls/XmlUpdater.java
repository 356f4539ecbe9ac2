/*
 * Turns the changes recorded on a data source into JavaScript that replays them on the page's
 * table primitives. Adds send the row's XML, deletes remove a node by id, and updates set each
 * changed cell. Changes nested under a row are handled by recursing into that row's nested table.
 * generateUpdateCode locks the data source while it reads the changes, writes them out and clears
 * them. After any change is written, it tells the top-level table's listeners once.
 */
package com.callazo.green.web.jsp.controls;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJIO;
import com.callazo.green.web.cjx.AbstractDataSource;
import com.callazo.green.web.cjx.data.HierarchicalDatasetRow;
import com.callazo.green.web.cjx.data.HierarchicalDatasetTable;
import com.callazo.green.web.cjx.transaction.OperationAdd;
import com.callazo.green.web.cjx.transaction.OperationDelete;
import com.callazo.green.web.cjx.transaction.OperationUpdate;
import com.callazo.green.web.cjx.transaction.XmlChange;
import com.callazo.green.web.cjx.transaction.XmlChangeSet;
import com.callazo.green.web.cjx.transaction.XmlChangeValue;
import com.callazo.green.web.coreaccess.Association;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;

public class XmlUpdater extends AbstractUpdater
{
    public void generateUpdateCode(Association assoc, Writer writer) throws CJDataValueException
    {
        // If the binder is not an AbstractDataSource, no output is produced and no changes are
        // cleared.
        if (assoc.getValueBinder() instanceof AbstractDataSource)
        {
            AbstractDataSource dataSource = (AbstractDataSource)assoc.getValueBinder();
            // Code that also synchronizes on this data source cannot record or clear changes
            // between getChanges and clearChanges, so such changes are neither lost nor emitted
            // twice.
            synchronized(dataSource)
            {
                XmlChangeSet changes = dataSource.getChanges();
                try
                {
                    if (processChanges(changes, dataSource.getDatasourceHds().getCurrentTable(), writer))
                    {
                        // Notify listeners of the top-level table once something has changed
                        writer.write("window.PrimitiveBase.findPrimitive('");
                        writer.write(dataSource.getDatasourceHds().getCurrentTable().getId());
                        writer.write("').notifyListeners(null, false);\n");
                    }
                }
                catch (IOException ex)
                {
                    throw new CJDataValueException("Could not write to the writer provided: " + ex);
                }
                // Reached only after a successful write; if an IOException is thrown, the changes
                // stay recorded for the next call.
                dataSource.clearChanges();
            }
        }
    }

    /**
     * Returns true when this set has at least one change at its own level. The results of nested
     * calls are discarded, because a nested set is visited only beneath a parent change, which has
     * already set the flag.
     */
    public boolean processChanges(XmlChangeSet changesToApplyToHds, HierarchicalDatasetTable table, Writer writer) throws IOException
    {
        // Example: table id t1 gives window.PrimitiveBase.findPrimitive('t1'), the expression
        // passed to the helpers as their tableId argument.
        String primString = "window.PrimitiveBase.findPrimitive('" + table.getId() + "')";
        boolean somethingChanged = false;
        // Replay the changes to the GUI on the DHTML layer
        Iterator changesToApplyIterator = changesToApplyToHds.getLinearChangeListIterator();
        while(changesToApplyIterator.hasNext())
        {
            somethingChanged = true;
            XmlChange change = (XmlChange) changesToApplyIterator.next();
            // The row is looked up in the current table, so a deleted row may come back null; the
            // delete call therefore takes the row id from the change itself.
            HierarchicalDatasetRow affectedRow = table.findHdsRow(change.getId());
            // A change of any other type emits nothing but still counts as a change, since the
            // flag was already set above.
            if (change instanceof OperationAdd)
               add((OperationAdd)change, primString, affectedRow, writer);
            else if (change instanceof OperationDelete)
                delete((OperationDelete)change, primString, affectedRow, writer);
            else if (change instanceof OperationUpdate)
                update((OperationUpdate)change, primString, affectedRow, writer);

            // When the row cannot be found, as after a delete, its nested change sets are skipped.
            if (change.hasNestedChanges() && affectedRow != null)
            {
                XmlChangeSet[] nestedChangeSet = change.getLinearTableList();
                for (int i = 0; i < nestedChangeSet.length; i++)
                {
                    XmlChangeSet xmlChangeSet = nestedChangeSet[i];
                    // Each nested set is matched to the row's nested table by the set's table id,
                    // so its statements address that nested primitive.
                    processChanges(xmlChangeSet, affectedRow.findNestedTable(xmlChangeSet.getTableId()), writer);
                }
            }
        }
        return somethingChanged;
    }

    /**
     * The row must be present in the current table. Example: row r1 gives the primitive expression
     * followed by .addNodeXml('r1', null,'<escaped row XML>'); and the XML passes through CJIO.js.
     */
    private void add(OperationAdd change, String tableId, HierarchicalDatasetRow row, Writer writer) throws IOException
    {
        writer.write(tableId);
        writer.write(".addNodeXml('" + row.getId() + "', null,'");
        writer.write(CJIO.js(row.asXmlString()));
        writer.write("');\n");
    }

    /**
     * The id comes from the change rather than the row, so a delete works after the row has left
     * the table.
     */
    private void delete(OperationDelete change, String tableId, HierarchicalDatasetRow row, Writer writer) throws IOException
    {
        writer.write(tableId);
        writer.write(".deleteNode('");
        writer.write(String.valueOf(change.getId()));
        writer.write("', null, true, true);\n");
    }

    /**
     * Writes one setNodeValue statement per changed cell, in array order. Example: row r1, cell
     * c1, value x gives the primitive expression followed by .setNodeValue('r1','c1','x', null,
     * true, true); and a null value is written unquoted as null.
     */
    private void update(OperationUpdate change, String tableId, HierarchicalDatasetRow row, Writer writer) throws IOException
    {
        XmlChangeValue[] updatedCells = change.getLinearValueList();
        for (int i = 0; i < updatedCells.length; i++)
        {
            writer.write(tableId);
            writer.write(".setNodeValue('");
            writer.write(row.getId());
            writer.write("','");
            writer.write(updatedCells[i].getPrimitiveId());
            writer.write("',");
            String value = updatedCells[i].getPrimitiveValue();
            if (value == null)
            {
                writer.write("null");
            }
            else
            {
                writer.write("'");
                writer.write(CJIO.js(value));
                writer.write("'");
            }
            writer.write(", null, true, true);\n");
        }
    }

    /**
     * Identity: values from the page reach the core unchanged.
     */
    public String formatValueForCore(String value) throws CJDataValueException
    {
        return value;
    }
}
