/*
 * Reads one cell of a table owned by a DataTableHolder and serves its string form as a read-only
 * single value. parseCellRef sets the table, column and row reference, and setAllowedTypes picks
 * the type cells are converted to. getValue then finds the holder among the associator's bindings
 * by table name, re-reads the cell only when the holder's table time changes, and caches the
 * result. Any failure while reading sets a sticky invalid flag; after that the cached value is
 * returned unchanged and no more reads are tried.
 */
package com.callazo.green.web.coreaccess.valuebinders.colormap;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.datatable.engine.Cell;
import com.callazo.green.datatable.engine.CellState;
import com.callazo.green.datatable.engine.Column;
import com.callazo.green.datatable.engine.ColumnNotFoundException;
import com.callazo.green.datatable.engine.Row;
import com.callazo.green.datatable.engine.Table;
import com.callazo.green.datatable.util.ValueConversionException;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;
import com.callazo.green.web.coreaccess.valuebinders.NoCoreNodeValueBinder;
import com.callazo.green.web.coreaccess.valuebinders.ValueBinder;

import java.util.Enumeration;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * ValueBinder for getting the cell value from a Data Table.
 */
public class DataTableCellValueBinder extends ValueBinder implements NoCoreNodeValueBinder {
    private short dataType;
    /**
     * Type each cell is converted to before toString; stays Double unless setAllowedTypes picks
     * another.
     */
    private Class targetDataClass = Double.class;
    private String tableName;
    private String rowString;
    private String columnString;
    private DataTableHolder tableHolder;
    /**
     * Once set, getLatestValue returns at once on every later call, so the binder stops reading
     * for good.
     */
    private boolean isInvalid = false;
    private String latestValue = null;
    /**
     * Holder table time this binder last read; equal times mean the cached latestValue is still
     * current.
     */
    private long lastTableTimeInMillis = 0;
    private PrimitiveAssociator primitiveAssociator;

    /**
     * With this constructor the holder is looked up lazily through the associator's associations
     * on the first read.
     */
    public DataTableCellValueBinder(PrimitiveAssociator associator) {
        primitiveAssociator = associator;
    }

    /**
     * Reads values from a table that is already known.
     *
     * @param tableHolder object which has the Table
     */
    DataTableCellValueBinder(DataTableHolder tableHolder) {
        // The holder is fixed here, so findTableHolder never consults the associator, which stays
        // null.
        this.tableHolder = tableHolder;
    }

    public DataTableCellValueBinder parseCellRef(String valGQL) throws CoreExpressionException {
        // Reset so the next getValue re-reads the cell under the new reference even if the table
        // has not changed.
        lastTableTimeInMillis = 0;
        //Split into table/column/row
        String[] strings = valGQL.split(",");
        if (strings.length < 2 || strings.length > 3)
            throw new CoreExpressionException("'" + valGQL + "' invalid - syntax is 'table,column[,row]'");
        tableName = strings[0];
        columnString = strings[1];
        // For example "Orders,Total" reads row 1 and "Orders,Total,-1" reads the last row, while
        // "Orders" or "a,b,c,d" are rejected above.
        if (strings.length == 3)
            rowString = strings[2];
        else
            rowString = "1";//default to first row
        return this;
    }

    private void findTableHolder() {
        if (tableHolder != null)//got it already
            return;
        // Scans every association without stopping early, so when several holders share the table
        // name the last one found is kept.
        Enumeration associations = primitiveAssociator.getAssociations();
        while (associations.hasMoreElements()) {
            Association a = (Association) associations.nextElement();
            ValueBinder ab = a.getValueBinder();
            if (ab instanceof DataTableHolder) {
                DataTableHolder testHolder = (DataTableHolder) ab;
                if (tableName.equals(testHolder.getTableName())) {
                    tableHolder = testHolder;
                }
            }

        }
    }

    private void getLatestValue() {
        if (isInvalid)
            return;
        findTableHolder();
        // No holder with that name yet: latestValue is left as is and the lookup is tried again on
        // the next call.
        if (tableHolder == null)
            return;
        // A holder whose time is still 0 matches the initial 0 here, so nothing is read until the
        // holder has loaded a table.
        if (lastTableTimeInMillis == tableHolder.getLastTableTimeInMillis())
            return;//table hasn't changed
        lastTableTimeInMillis = tableHolder.getLastTableTimeInMillis();
        try {
            extractLatestValueFromTable();
        } catch (Exception e) {
            isInvalid = true;
        }

    }

    private void extractLatestValueFromTable() throws ColumnNotFoundException {
        Table t = tableHolder.getLastTable();
        Column c = t.findColumn(columnString);
        Row row = findRow(t);
        // Row not found: the previous latestValue is kept and the binder stays valid.
        if (row == null)
            return;
        Cell cell = row.getCell(c);
        // A missing cell, or one not Valid, also leaves the previous value untouched; a value that
        // cannot be converted to targetDataClass becomes null.
        if (cell != null && cell.getState() == CellState.Valid) {
            Object o = null;
            try {
                o = cell.getCellValueAsType(targetDataClass);
            } catch (ValueConversionException ignored) {
            }
            if (o != null)
                latestValue = o.toString();//just toString all values
            else
                latestValue = null;
        }
    }

    private Row findRow(Table t) {
        try {
            // A row string like "Status=Open" selects by column value; the '=' must not be first,
            // so "=Open" takes the number path, fails to parse and gives no row.
            if (rowString.indexOf('=') > 0)
                return findRowByValue(t);
            else
                return findRowByNumber(t);
        } catch (Exception e) {
            // Number parse errors, out-of-range indexes and a missing match all end here as no
            // row, without marking the binder invalid.
            return null;
        }
    }

    private Row findRowByValue(Table t) throws ColumnNotFoundException, CJException {
        String[] v = rowString.split("=");
        // Both "a=b=c" and "a=" fail this check, the latter because split drops the trailing empty
        // part.
        if (v.length != 2) {
            isInvalid = true;//bail and don't try to keep on
            return null;
        }
        String col = v[0];
        String val = v[1];
        Column targetC = t.findColumn(col);
        // The first row whose cell string matches, ignoring case, is returned.
        for (Row row : t.getRows()) {
            Cell cell = row.getCell(targetC);
            if (cell == null || cell.getState() != CellState.Valid)
                continue;
            Object o = cell.getValue();
            if (o == null)
                continue;
            if (val.equalsIgnoreCase(o.toString())) //compares string forms of the values
                return row;
        }
        throw new CJException("No matching row found");
    }

    private Row findRowByNumber(Table t) throws CJException, NumberFormatException, IndexOutOfBoundsException {
        List<Row> rows = t.getRows();
        int i = Integer.parseInt(rowString);
        // Negative numbers count from the end: with 5 rows, -1 gives index 4 and -5 gives index 0,
        // while row 0 gives index -1, which throws and so yields no row.
        if (i < 0)
            i = rows.size() + i;
        else
            i = i - 1;//1 based rows - so subtract one to get zero based
        return rows.get(i);
    }

    public DataTableCellValueBinder setAllowedTypes(Set<String> typeSet) {
        // Boolean takes precedence over number and number over string; an empty or unknown set
        // falls back to numeric.
        if (typeSet.contains("PrimitiveBoolean")) {
            dataType = 1;//boolean value type
            targetDataClass = Boolean.class;
        } else if (typeSet.contains("PrimitiveNumber")) {
            dataType = 6;//numeric value type
            targetDataClass = Double.class;
        } else if (typeSet.contains("PrimitiveString")) {
            dataType = 8;//string value type
            targetDataClass = String.class;
        } else {
            dataType = 6;//numeric value type
            targetDataClass = Double.class;
        }
        return this;
    }

    @Override
    public void setupAssociation(Association a) {
        // Publishes the chosen type and marks the value read-only, in line with setValue, which
        // always throws.
        SingleValuedAssociation association = (SingleValuedAssociation) a;
        association.setValueType(dataType);
        association.setReadOnly();
    }

    @Override
    public boolean hasChanged(Association a, boolean update) {
        SingleValuedAssociation association = (SingleValuedAssociation) a;
        // Compares the association's stored last and latest values null-safely; if reading them
        // fails, no change is reported.
        try {
            String lastValue = association.getLastValue();
            String latestValue = association.getLatestValue();
            return ! Objects.equals(latestValue, lastValue);
        } catch (CoreExpressionException e) {
            return false;
        }
    }

    @Override
    public void setValue(Association assoc, String value) throws CJException {
        throw new UnsupportedOperationException("Cannot set table cell");//cannot write to cells
    }

    @Override
    public String getValue(Association a) throws CoreExpressionException {
        // Refreshes the cache when needed, then returns the cached string, which may be null.
        getLatestValue();
        return latestValue;
    }
}
