/*
 * Serves the two table columns that have no CcnColumn, "forced" and "forcevalue", by deriving them
 * from the row's force level and value. CcnTableCell.getCell creates this class for every column
 * name that getColumn does not map. Column names are compared without regard to case. For any
 * other name, get and set throw CcnException and setupAssociation leaves the association
 * unchanged.
 */
package com.callazo.green.web.ccn.tables;

import com.callazo.green.ccn.tables.CcnColumn;
import com.callazo.green.ccn.tables.CcnRow;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.CcnException;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;

public class CcnImaginaryTableCell extends CcnTableCell {
    private static final CJTrace trace = new CJTrace(CcnImaginaryTableCell.class);

    /**
     * Kept as it appears in the association's expression; every comparison ignores case.
     */
    String columnName;

    protected CcnImaginaryTableCell(CcnRow row, String columnName) {
        // No PropertyResource is passed, since neither column needs a units lookup, so pr stays
        // null here.
        super(row, null);

        this.columnName = columnName;
    }


    /**
     * FORCED is derived from the force level, where "0" and "-1" (released) mean not forced;
     * any other level reads as forced.
     */
    public String get() throws CcnException {
        if (FORCED.equalsIgnoreCase(columnName)) {
            String forceLevel = row.get(CcnColumn.FORCE_LEVEL);
            if (forceLevel.equalsIgnoreCase("0") || forceLevel.equalsIgnoreCase("-1")) {
                return "false";
            } else {
                return "true";
            }
        } else if (FORCE_VALUE.equalsIgnoreCase(columnName)) {
            if (trace.verbose) {
                trace.info("getting " + columnName);
            }
            String colValue = row.get(CcnColumn.VALUE);
            // For data type 2, only the last length characters are kept, and a length of 0 or less
            // counts as 1. For example, length 3 turns "00000123" into "123".
            if (row.getFormat().getDataType() == 2) {
                int length = Math.max(row.getFormat().getLength(), 1);
                colValue = colValue.substring(colValue.length() - length);
            }
            // When the format has a set-definition path, processValue reduces the value to "1" or
            // "0".
            return processValue(colValue);
        } else {
            CcnException ex = new CcnException("Invalid Column");
            trace.error("", ex);
            throw ex;
        }
    }

    public String getColumnName() {
        return columnName;
    }

    public String getSize() {
        return null;
    }


    public void set(String val) throws CcnException {
        if (FORCED.equalsIgnoreCase(columnName)) {
            // Only "false" has an effect, releasing the row's force; any other value leaves the
            // row unchanged.
            if (val.equalsIgnoreCase("false")) {
                if (trace.verbose) {
                    trace.info("value is now 'false' for column = " + columnName + "; releasing force on row");
                }
                row.release();
            }
        } else if (FORCE_VALUE.equalsIgnoreCase(columnName)) {
            if (row.getFormat().getDataType() == 2) {
                // Pads a data-type-2 value to 8 characters before writing, the counterpart of the
                // trimming done in get.
                val = CJIO.padNumToLength(val, 8);
            }
            row.set(CcnColumn.VALUE, val);
        } else {
            CcnException ex = new CcnException("Invalid Column");
            trace.error("", ex);
            throw ex;
        }
    }

    /**
     * The "forced" column is a boolean; the "forcevalue" column takes the data type of the row's format.
     *
     * @param assoc The association whose value type is set.
     */
    public void setupAssociation(SingleValuedAssociation assoc) {
        if (FORCED.equalsIgnoreCase(columnName)) {
            if(trace.verbose)
                trace.info("Setting node type for association " + assoc.getExpression() + " to " + NodeType.toString((short) 401));
            assoc.setValueType((short) 1);
        } else if (FORCE_VALUE.equalsIgnoreCase(columnName)) {
            if(trace.verbose)
                trace.info("Setting node type for association " + assoc.getExpression() + " to " + row.getFormat().getDataType());
            assoc.setValueType(row.getFormat().getDataType());
        }
    }

}
