package com.callazo.green.web.ccn.tables;

import com.callazo.green.ccn.tables.CcnColumn;
import com.callazo.green.ccn.tables.CcnRow;
import com.callazo.green.ccn.tables.CcnTableContainer;
import com.callazo.green.ccn.tables.formats.CcnFormat;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.CcnException;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.CcnUITable;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;

/**
 * This class is used for providing specific column access to a row of a CCN table.
 */
public abstract class CcnTableCell {
    private static final CJTrace trace = new CJTrace(CcnTableCell.class);

    /**
     * Constants defining the column names.
     */
    public static final String DESCRIPTION = "description";
    public static final String VALUE = "value";
    public static final String UNITS = "units";
    public static final String STATUS = "status";
    public static final String FORCE_VALUE = "forcevalue";
    public static final String FORCE_LEVEL = "forcelevel";
    public static final String NAME = "name";
    public static final String URL = "url";
    public static final String FORCED = "forced";
    public static final String TIME = "time";
    public static final String DATE = "date";

    protected CcnRow row;
    protected PropertyResource pr;

    /**
     * Restricted access constructor.
     *
     * @param row   The row of the table from which to access data
     * @param pr    PropertyResource for handling strings from property files
     */
    protected CcnTableCell(CcnRow row, PropertyResource pr)
    {
        this.row = row;
        this.pr = pr;
    }

    /**
     * Fetch the row of the table which is associated with this cell.
     *
     * @return The row of this cell.
     */
    public CcnRow getRow() {
        return row;
    }

    /**
     * The size to which we are supposed to set the input box when rendering.
     *
     * @return The size of the cell input box, or null if no size specification is required.
     */
    public abstract String getSize();

    /**
     * This is a factory method for creating instances of this class. We parse the name in
     * a specific way, see below. It will request the appropriate row/column combination.
     *
     * @param assoc The association that is trying to provide this data.
     * @param tableWrapper The table that we are getting data from.
     * @param pr The property resource for accessing data in property files.
     *
     * @return A CcnTableCell for the column and row named by the association's expression.
     */
    public static CcnTableCell getCell(Association assoc, CcnUITable tableWrapper, PropertyResource pr)
    {
        SingleValuedAssociation sva = (SingleValuedAssociation) assoc;
        CcnTableContainer table = tableWrapper.getTable();

        // the expression contains the column name, followed by '_', followed by
        // the row number (0 based)
        String expression = sva.getExpression();
        // An expression "value_3" gives column "value" and row index 3. Without '_' the index is
        // -1, so the whole expression is parsed as the row number.
        int index = expression.indexOf("_");
        int rowIndex = Integer.parseInt(expression.substring(index + 1));
        // A row index outside the table's rows throws instead of returning null.
        CcnRow row = (CcnRow) table.getRows().get(rowIndex);

        // the column name is between the beginning and the '_'
        String columnName = expression.substring(0, index);

        if(trace.verbose)
            trace.info("getting cell for column = " + columnName + "and row #" +
                    rowIndex);

        // columns backed by the row get a real cell, all others an imaginary one
        CcnColumn col = getColumn(columnName);
        // Only names that getColumn knows become real cells; any other name, valid or not, becomes
        // an imaginary cell.
        if (col != null) {
            return new CcnRealTableCell(row, col, pr);
        } else {
            return new CcnImaginaryTableCell(row, columnName);
        }
    }

    // this is a short static method for handling column conversion
    private static CcnColumn getColumn(String colName)
    {
        CcnColumn result = null;

        // Matching ignores case, so "Value_0" and "value_0" give the same column.
        if(DESCRIPTION.equalsIgnoreCase(colName)) {
            result = CcnColumn.DESCRIPTION;
        } else if(VALUE.equalsIgnoreCase(colName)) {
            result = CcnColumn.VALUE;
        } else if(UNITS.equalsIgnoreCase(colName)) {
            result = CcnColumn.UNITS;
        } else if(STATUS.equalsIgnoreCase(colName)) {
            result = CcnColumn.STATUS;
        } else if(FORCE_LEVEL.equalsIgnoreCase(colName)) {
            result = CcnColumn.FORCE_LEVEL;
        } else if(NAME.equalsIgnoreCase(colName)) {
            result = CcnColumn.NAME;
        } else if(URL.equalsIgnoreCase(colName)) {
            result = CcnColumn.URL;
        } else if (DATE.equalsIgnoreCase(colName)) {
            result = CcnColumn.DATE;
        } else if (TIME.equalsIgnoreCase(colName)) {
            result = CcnColumn.TIME;
        }

        return result;
    }

    /**
     * When the format has a set definition path, the value becomes "1" for any nonzero integer and
     * "0" for zero. A value that is not an integer gives null. Without a path the value is
     * returned as is.
     */
    protected String processValue(String colValue) {
        String setDefPath = null;
        CcnFormat format = row.getFormat();
        try {
            // A CJDataValueException leaves the path null, so the value passes through unchanged.
            setDefPath = format.getSetDefPath();
        } catch (CJDataValueException e) {
            // do nothing
        }
        if (setDefPath != null) {
            try {
                int colValueInt = Integer.parseInt(colValue);
                if (colValueInt != 0) {
                    colValue = "1";
                } else {
                    colValue = "0";
                }
            } catch (NumberFormatException e) {
                colValue = null;
            }
        }

        return colValue;
    }

    /**
     * Get the value of the cell from the row object.
     *
     * @return  A string representation of the value of the cell.
     *
     * @throws CcnException A CcnException occurred while getting the data.
     */
    public abstract String get() throws CcnException;

    /**
     * Set the value of the cell in the row object.
     *
     * @param val The string representation of the value to set.
     *
     * @throws CcnException A CcnException occurred while setting the data.
     */
    public abstract void set(String val) throws CcnException;

    /**
     * Set up the type of data which this cell represents.
     *
     * @param assoc   The association with which this cell came.
     */
    public abstract void setupAssociation(SingleValuedAssociation assoc);

    /**
     * Get the name of the column for this cell.  This is used internally for trace output.
     *
     * @return The name of the column which this cell came from.
     */
    public abstract String getColumnName();
}
