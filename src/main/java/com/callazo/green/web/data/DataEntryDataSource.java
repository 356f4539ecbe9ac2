/*
 * Keeps a hierarchical dataset table in step with a set of DataEntry objects, with one row per
 * entry id and one cell per content handler in handler-list order. Rows are created, refreshed,
 * re-pointed or marked deleted through addRow, updateRow, replaceRow and deleteRow, and each of
 * these flags the rows and cells it touches so getChangesAndClear can hand the accumulated change
 * set to the caller. Rows and entries are linked both ways: rowsByEntry maps entry id to row id,
 * and each row carries a RowMap holding its entry id. addMapping and removeMapping keep the two
 * links in step. In clone mode a read-only template row named "defaultClone" is built first, and
 * every added row refers to it.
 */
package com.callazo.green.web.data;

import com.callazo.green.common.CJTrace;
import com.callazo.green.web.cjx.CellNotFoundException;
import com.callazo.green.web.cjx.DataSetListener;
import com.callazo.green.web.cjx.data.HierarchicalDataset;
import com.callazo.green.web.cjx.data.HierarchicalDatasetCell;
import com.callazo.green.web.cjx.data.HierarchicalDatasetDescriptor;
import com.callazo.green.web.cjx.data.HierarchicalDatasetRow;
import com.callazo.green.web.cjx.data.HierarchicalDatasetTable;
import com.callazo.green.web.cjx.data.LinearHdsMapEntry;
import com.callazo.green.web.cjx.data.LinearMapEntryId;
import com.callazo.green.web.cjx.transaction.XmlChangeSet;
import com.callazo.green.web.cjx.xml.IdGenerator;
import com.callazo.green.web.trees.ContentHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Used to create hierarchical data sources.
 *
 * <p>
 * To add rows simply call addRow(entry) - the data source will map the entry to row ID and track when rows
 * are added/removed/updated.
 */
public class DataEntryDataSource
{
    private static final CJTrace trace = new CJTrace(DataEntryDataSource.class);
    /**
     * Column definitions: each row gets one cell per handler, keyed by the handler's key, in list
     * order; every constructor replaces this empty default with the caller's list.
     */
    List contentHandlers = new ArrayList();
    ContentHandler selectable;
    HierarchicalDataset dataSet;
    /**
     * Supplies the id of each row created by addRow; replaceRow keeps an existing row's id instead
     * of drawing a new one.
     */
    IdGenerator idGen = new IdGenerator("xp");

    /**
     * Maps DataEntry id to row id, so matching follows the id object's equals and hashCode, and
     * insertion order sets the order in which deleteAllRows visits rows.
     */
    private Map<Object, String> rowsByEntry = new LinkedHashMap<Object, String>();
    /**
     * When true, a template clone row is built at construction and each row added afterwards is
     * tied to it by clone id.
     */
    boolean clones = false;

    public DataEntryDataSource(HierarchicalDataset dataSet, List contentHandlers,
                               boolean clones)
    {
        this.contentHandlers = contentHandlers;
        this.dataSet = dataSet;
        this.clones = clones;
        if (this.clones)
            createCloneStructure();
    }

    public DataEntryDataSource(String id, List contentHandlers, boolean clones)
    {
        this(id, null, contentHandlers, clones);
    }

    /**
     * Builds a fresh dataset with the given id and listener and with recursion turned off; the
     * two-argument-less constructor above passes a null listener here.
     */
    public DataEntryDataSource(String id, DataSetListener listener, List contentHandlers, boolean clones)
    {
        this.contentHandlers = contentHandlers;
        dataSet = new HierarchicalDataset(listener);
        dataSet.setId(id);
        dataSet.setRecurse(false);
        this.clones = clones;
        if (this.clones)
            createCloneStructure();
    }

    /**
     * New handlers mean a new column set, so all rows and mappings are dropped and the clone
     * template is rebuilt from the new handlers.
     */
    public void setContentHandlers(List<ContentHandler> handlers)
    {
        contentHandlers = handlers;
        resetDataSet();
    }

    public void setSelectableHandler(ContentHandler selectable)
    {
        this.selectable = selectable;
    }

    /**
     * Clears the dataset and starts a new entry map, then builds the clone template row again.
     */
    public void resetDataSet()
    {
        dataSet.reset();
        rowsByEntry = new LinkedHashMap<Object, String>();
        createCloneStructure();
    }

    /**
     * Builds the "defaultClone" template row with one null, read-only cell per handler and appends
     * it to the table's clones. With an empty handler list the row gets no cells, and its changed
     * flag and ADD action are not set.
     */
    private void createCloneStructure()
    {
        HierarchicalDatasetRow newRow = getTable().createCloneRow("defaultClone");
        for (Iterator iterator = contentHandlers.iterator(); iterator.hasNext();)
        {
            ContentHandler contentHandler = (ContentHandler) iterator.next();
            HierarchicalDatasetCell cell = dataSet.createCell(contentHandler.getKey());
            cell.setValue(null);
            cell.setReadOnly(true);
            cell.setChanged(true);
            newRow.append(cell);
            newRow.setChanged(true);
            newRow.setAction(HierarchicalDatasetDescriptor.ADD);
        }
        getTable().appendClone(newRow);
    }

    boolean test = true;

    /**
     * Returns true only when a new row was created; for an entry id that is already mapped it
     * refreshes the existing row through updateRow and returns false.
     */
    public boolean addRow(DataEntry entry)
    {
        if (hasEntry(entry))
        {
            updateRow(entry);
            return false;
        }
        HierarchicalDatasetRow newRow = getTable().createRow(idGen.generateId());
        for (Iterator iterator = contentHandlers.iterator(); iterator.hasNext();)
        {
            ContentHandler contentHandler = (ContentHandler) iterator.next();
            HierarchicalDatasetCell cell = dataSet.createCell(contentHandler.getKey());
            // Cells hold text: a handler value is stored through toString, a null from the handler
            // leaves the cell value null, and an editable entry gives a writable cell.
            Object data = contentHandler.getData(entry, null);
            if (data == null)
                cell.setValue(null);
            else
                cell.setValue(data.toString());
            cell.setReadOnly(!contentHandler.isEditable(entry));
            cell.setChanged(true);
            newRow.append(cell);
        }
        test = !test;
        if (clones)
        {
            // Rows point at the template built by createCloneStructure only in clone mode.
            newRow.setCloneId("defaultClone");
        }
        newRow.setChanged(true);
        newRow.setAction(HierarchicalDatasetDescriptor.ADD);
        newRow.setDelayed(false);
        // Only a value equal to the String "true" makes the row selectable; with no selectable
        // handler the flag is left as the new row has it.
        if (selectable != null)
            newRow.setSelectable("true".equals(selectable.getData(entry, null)));
        // The mapping is recorded before the row is appended, so the row already carries its
        // RowMap when the dataset receives it.
        addMapping(newRow, entry);
        dataSet.append(newRow);
        if (trace.verbose)
            trace.info(getTable().getId() + " added row " + entry.getId() + " - " + entry.getPath());
        return true;
    }

    /**
     * Marks the row with a DELETE action and drops its entry mapping. The row is not taken out of
     * the table here, but hasEntry no longer reports its entry.
     */
    public boolean deleteRow(String rowId)
    {
        HierarchicalDatasetRow row = getTable().findHdsRow(rowId);
        if (row != null)
        {
            row.setChanged(true);
            row.setAction(HierarchicalDatasetDescriptor.DELETE);
            // removeMapping casts the row's mapping to RowMap, so the row must have been mapped by
            // addMapping.
            removeMapping(row);
            if (trace.verbose)
                trace.info(getTable().getId() + " deleted row with id " + rowId);
            return true;
        }
        return false;
    }

    /**
     * Same steps as the row-id form, but the row is found through the entry map. Java picks the
     * overload by the argument's static type, so an id typed as String goes to the row-id form.
     */
    public boolean deleteRow(Object entryId)
    {
        HierarchicalDatasetRow row = getRowForEntryId(entryId);
        if (row != null)
        {
            row.setChanged(true);
            row.setAction(HierarchicalDatasetDescriptor.DELETE);
            removeMapping(row);
            if (trace.verbose)
                trace.info(getTable().getId() + " deleted row with entry id " + entryId);
            return true;
        }
        return false;
    }

    public void deleteAllRows()
    {
        // The ids are copied first because each deleteRow removes from rowsByEntry, which would
        // break iteration over the live values view.
        final List<String> ids = new ArrayList<String>(rowsByEntry.values());
        for (String rowId : ids)
            deleteRow(rowId);
    }

    /**
     * Rewrites only cells whose value or read-only flag no longer matches the handler, so
     * unchanged cells stay out of the change set, while the row itself is flagged changed. Returns
     * false when the entry id has no row.
     */
    public boolean updateRow(DataEntry entry)
    {
        HierarchicalDatasetRow row = getRowForEntryId(entry.getId());
        if (row != null)
        {
            String tracedChanges = "";
            row.setChanged(true);
            if (selectable != null)
            {
                row.setSelectable("true".equals(selectable.getData(entry, null)));
                if (trace.verbose)
                    tracedChanges += " selectable=" + row.isSelectable();
            }
            for (Iterator iterator = contentHandlers.iterator(); iterator.hasNext();)
            {
                ContentHandler contentHandler = (ContentHandler) iterator.next();
                try
                {
                    // A handler whose key has no cell in this row raises CellNotFoundException and
                    // is skipped without changing anything.
                    final HierarchicalDatasetCell cell = row.getCell(contentHandler.getKey());
                    final Object value = contentHandler.getData(entry, null);
                    // Example: a read-only cell holding "a", with the handler now returning "a"
                    // for an editable entry, differs only in the flag, so the cell is rewritten
                    // and traced as " +key=a".
                    if (valuesAreDifferent(value, cell) || (cell.isReadOnly() != !contentHandler.isEditable(entry)))
                    {
                        if (trace.verbose)
                        {
                            // Equality here means the read-only flag is about to flip: "+" marks a
                            // cell becoming editable, "-" one becoming read-only, and a plain
                            // space means only the value changed.
                            if (cell.isReadOnly() == contentHandler.isEditable(entry))
                                tracedChanges += (contentHandler.isEditable(entry) ? " +" : " -");
                            else
                                tracedChanges += " ";
                            tracedChanges += contentHandler.getKey() + "=" + value;
                        }
                        if (value == null)
                            cell.setValue(null);
                        else
                            cell.setValue(value.toString());
                        cell.setReadOnly(!contentHandler.isEditable(entry));
                        cell.setChanged(true);
                    }
                }
                catch (CellNotFoundException e)
                {
                }
            }
            if (trace.verbose && tracedChanges.length() > 0)
                trace.info(getTable().getId() + " updated row values " + entry.getId() + " - " + entry.getPath() + "=" + tracedChanges);
            return true;
        }
        return false;
    }

    /**
     * Moves a row from oldEntry to entry while keeping the row id. If entry already has a row,
     * oldEntry's row is deleted, entry's row is refreshed and the result is false. If oldEntry has
     * no row, entry is added as a new row.
     */
    public boolean replaceRow(DataEntry entry, DataEntry oldEntry)
    {
        HierarchicalDatasetRow row = getRowForEntryId(entry.getId());
        if (row != null)
        {
            // The new entry's row already exists, so delete the old entry and refresh the existing row.
            deleteRow(oldEntry.getId());
            updateRow(entry);
            return false;
        }
        row = getRowForEntryId(oldEntry.getId());
        if (row == null)
            return addRow(entry);

        // Removing before adding re-keys rowsByEntry from the old id to the new one and replaces
        // the row's RowMap, so getEntryIdForRow then reports the new entry.
        removeMapping(row);
        addMapping(row, entry);
        if (trace.verbose)
            trace.info(getTable().getId() + " replaced data for row " + row.getId() + " " + oldEntry.getId() + ":" + oldEntry.getPath() + " with " + entry.getId() + ":" + entry.getPath());
        // The row is mapped at this point, so updateRow finds it and returns true.
        return updateRow(entry);
    }

    public HierarchicalDataset getDataSet()
    {
        return dataSet;
    }

    /**
     * The changes are read before the clear, so the returned set is taken from the state before
     * clearing.
     */
    public XmlChangeSet getChangesAndClear()
    {
        XmlChangeSet changes = dataSet.getChanges();
        dataSet.clearChanges();
        return changes;
    }

    /**
     * Every lookup and append in this class goes through here, so it acts on whichever table the
     * dataset reports as current at the time of the call.
     */
    public HierarchicalDatasetTable getTable()
    {
        return dataSet.getCurrentTable();
    }

    public boolean hasEntry(DataEntry entry)
    {
        return rowsByEntry.containsKey(entry.getId());
    }

    /**
     * Get the row id for an entry id.
     *
     * @param entryId a DataEntry id
     * @return the HDS row id equivalent.
     */
    public String getRowId(Object entryId)
    {
        return rowsByEntry.get(entryId);
    }

    /**
     * Get the entry id for an HDS row id.
     *
     * @param rowId a Hierarchical Data Set row id
     * @return the data entry id
     */
    public Object getEntryIdForRow(String rowId)
    {
        final HierarchicalDatasetRow row = getTable().findHdsRow(rowId);
        if (row != null)
            return ((RowMap)row.getDataSourceMapping()).getEntryId();
        return null;
    }

    private HierarchicalDatasetRow getRowForEntryId(Object entryId)
    {
        final String rowId = rowsByEntry.get(entryId);
        if (rowId != null)
            return getTable().findHdsRow(rowId);
        return null;
    }

    /**
     * Compares the handler's value with the cell's stored text, treating a cell flagged value-null
     * as null. Two nulls count as equal; otherwise the handler value's own equals decides.
     */
    private boolean valuesAreDifferent(Object value1, final HierarchicalDatasetCell cell)
    {
        String value2 = null;
        if (!cell.isValueNull())
            value2 = cell.getValue();
        if (value1 == null)
        {
            return value2 != null;
        }
        return !value1.equals(value2);
    }

    private boolean stringsAreDifferent(String str1, String str2)
    {
        if (str1 == null)
            return str2 != null;
        return !str1.equals(str2);
    }

    /**
     * Add a {@link LinearHdsMapEntry} for the given row that points at the given DataEntry.  Also update the
     * rowsByEntry map.
     *
     * @param row the row to update
     * @param entry the DataEntry for the map
     */
    private void addMapping(HierarchicalDatasetRow row, DataEntry entry)
    {
        final RowMap rm = new RowMap(new LinearMapEntryId(row.getId()), entry);
        row.setDataSourceMapping(rm);
        rowsByEntry.put(entry.getId(), row.getId());
    }

    private void removeMapping(HierarchicalDatasetRow row)
    {
        final RowMap rowMap = (RowMap) row.getDataSourceMapping();
        // Only the entry-id key is removed; the row keeps its RowMap.
        rowsByEntry.remove(rowMap.getEntryId());
    }

    /**
     * A LinearHdsMapEntry that keeps a reference to the DataEntry Id.
     */
    private static class RowMap extends LinearHdsMapEntry
    {
        Object id;

        public RowMap(LinearMapEntryId mapEntryId, DataEntry entry)
        {
            super(mapEntryId);
            id = entry.getId();
        }

        public Object getEntryId()
        {
            return id;
        }
    }
}
