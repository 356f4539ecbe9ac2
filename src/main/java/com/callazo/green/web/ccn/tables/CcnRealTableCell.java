/*
 * Serves table columns that map to a CcnColumn by reading and writing that column of the row, with
 * adjustments for some columns. On read, description indentation is doubled, units text is
 * translated through the PropertyResource, a force level of "-1" is shown as "0", and a value is
 * trimmed for data type 2 and passed through processValue. On write, every column except
 * FORCE_LEVEL goes to the row, and a data-type-2 value is first padded to 8 characters.
 * getColumnName and setupAssociation switch on the same column to give a name and a value type.
 */
package com.callazo.green.web.ccn.tables;

import com.callazo.green.ccn.tables.CcnColumn;
import com.callazo.green.ccn.tables.CcnRow;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.CcnException;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CcnRealTableCell extends CcnTableCell {
    private static final CJTrace trace = new CJTrace(CcnRealTableCell.class);

    /**
     * The first non-space character's index is the number of leading spaces.
     */
    private static final Pattern nonSpace = Pattern.compile("[^ ]");

    CcnColumn col;


    protected CcnRealTableCell(CcnRow row, CcnColumn col, PropertyResource pr) {
        super(row, pr);

        this.col = col;
    }


    public String get() throws CcnException {
        String colValue = row.get(col);

        // Leading spaces are doubled: "  Fan" has numSpaces 2, so two more spaces are prepended,
        // giving four. A value made only of spaces has no match, so numSpaces stays 0 and the
        // value is unchanged.
        if (col == CcnColumn.DESCRIPTION && colValue.startsWith(" ")) {
            int numSpaces = 0;
            Matcher matcher = nonSpace.matcher(colValue);
            if (matcher.find()) {
                numSpaces = matcher.start();
            }
            for (int i = 0; i < numSpaces; i++) {
                colValue = " " + colValue;  // add back to preserve indent.
            }
        } else if (col == CcnColumn.UNITS) {
            // Replaces the raw units text with the property lookup for it.
            colValue = pr.lookup(colValue);
        } else if (col == CcnColumn.FORCE_LEVEL) {
            // A released force level of "-1" is shown as "0", the same reading the "forced" column
            // gives it.
            if (colValue.equalsIgnoreCase("-1")) {
                colValue = "0";
            }
        } else if (col == CcnColumn.VALUE) {
            if (row.getFormat().getDataType() == 2) {
                int length = Math.max(row.getFormat().getLength(), 1);
                // Keeps the last length characters, with length at least 1. For example, length 2
                // turns "00000045" into "45".
                colValue = colValue.substring(colValue.length() - length);
            }
            colValue = processValue(colValue);
        }

        if (trace.verbose) {
            trace.info("getting value " + colValue + "for column = " + getColumnName());
        }
        return colValue;
    }

    public String getSize() {
        // Only description and device name set a box size; every other column returns null.
        if (CcnColumn.DESCRIPTION == col) {
            return "24";
        } else if (CcnColumn.DEVICE_NAME == col) {
            return "8";
        }

        return null;
    }

    public String getColumnName() {
        String result = null;
        // DATE, TIME and DEVICE_NAME have no branch here, so their cells report a null name in
        // trace output.
        if (CcnColumn.DESCRIPTION == col) {
            result = DESCRIPTION;
        } else if (CcnColumn.VALUE == col) {
            result = VALUE;
        } else if (CcnColumn.UNITS == col) {
            result = UNITS;
        } else if (CcnColumn.STATUS == col) {
            result = STATUS;
        } else if (CcnColumn.FORCE_LEVEL == col) {
            result = FORCE_LEVEL;
        } else if (CcnColumn.NAME == col) {
            result = NAME;
        } else if (CcnColumn.URL == col) {
            result = URL;
        }

        return result;
    }


    public void set(String val) throws CcnException {
        if (trace.verbose) {
            trace.info("Setting value " + val + " to column " + getColumnName());
        }

        // the force level column is never written directly
        if (col != CcnColumn.FORCE_LEVEL) {

            if (col == CcnColumn.VALUE && row.getFormat().getDataType() == 2) {
                // Padding to 8 characters restores the fixed width that get trims off.
                val = CJIO.padNumToLength(val, 8);
            }

            row.set(col, val);
        }
    }


    public void setupAssociation(SingleValuedAssociation assoc) {
        // Only VALUE takes its type from the row's format; TIME and DATE get fixed codes, and
        // every other column gets code 8.
        if (CcnColumn.VALUE == col) {
            assoc.setValueType(row.getFormat().getDataType());
        } else if (CcnColumn.TIME == col) {
            assoc.setValueType((short) 11);
        } else if (CcnColumn.DATE == col) {
            assoc.setValueType((short) 10);

        } else {
            assoc.setValueType((short) 8);
        }
        if(trace.verbose)
            trace.info("Setting data type for association " + assoc.getExpression() + " to " + assoc.getValueType());

    }
}
