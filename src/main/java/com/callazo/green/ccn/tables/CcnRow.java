package com.callazo.green.ccn.tables;

import com.callazo.green.ccn.tables.formats.CcnFormat;
import com.callazo.green.common.CcnException;

import java.util.List;

/**
 * One row of a CCN table as shown to users: a point, a schedule period or an alarm. Columns are
 * read and written as text; a row knows its format, its limits, which columns can be edited,
 * whether it can be forced, and the rows that depend on its value.
 */
public interface CcnRow
{
    /**
     * Returns the text of the column.
     * @throws CcnException if the column cannot be read or the row has no such column
     */
    String get(CcnColumn col) throws CcnException;

    /**
     * Sets the column to the text value.
     * @throws CcnException if the column cannot be written
     * @throws NumberFormatException if a numeric value is malformed
     */
    void set(CcnColumn col, String value) throws CcnException, NumberFormatException;

    /**
     * Limits are given as text, like column values, and reading them can throw just as reading a
     * column can.
     */
    String getLowLimit() throws CcnException;

    String getHighLimit() throws CcnException;

    CcnFormat getFormat();

    /**
     * Editability is decided per column, not per row.
     */
    boolean isEditable(CcnColumn col);

    /**
     * Whether the row's value can be forced.
     */
    boolean isForcible();

    /**
     * Tells whether other rows depend on this row's value; getDependencies lists those rows.
     */
    boolean hasDependencies();

    /** Returns the rows whose values depend on this row's value. */
    List getDependencies();

    /** Returns the id of the row in its table. */
    String getId();

    /** Releases what the row holds. */
    void release();
}
