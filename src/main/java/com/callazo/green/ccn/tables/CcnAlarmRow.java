package com.callazo.green.ccn.tables;

import com.callazo.green.ccn.tables.formats.CcnAlarmFormat;
import com.callazo.green.ccn.tables.formats.CcnFormat;
import com.callazo.green.comm.ccn.CcnAlarm;
import com.callazo.green.common.CcnException;

import java.util.List;

/**
 * Class for CCN alarm table rows.  This class handles retrieving
 * data out of the CCN API alarm objects.
 */
public class CcnAlarmRow implements CcnRow {
    private CcnAlarm alarm;
    private CcnTableContainer table;
    private String id;

    /**
     * Creates a new alarm row.
     * @param alarm the underlying ccn api alarm object
     * @param table the alarm table this row belongs to
     * @param id the row id to return
     */
    public CcnAlarmRow( CcnAlarm alarm,  CcnTableContainer table,  String id) {
        this.alarm = alarm;
        this.table = table;
        this.id = id;
    }

     /**
      * Any failure while reading the value, including a column that is not an alarm column, is
      * rethrown as a CcnException that names the column.
      */
     public String get(CcnColumn col) throws CcnException {
        try {
            return getAlarmColumn(col).getData(alarm, table.getCommTable());
        } catch (Exception e) {
            throw new CcnException("Error finding value for column " + col +
                    ". Reason: " + e.getMessage(), e);
        }

    }

    /**
     * Alarm rows are read-only; the limit, dependency and modification methods all throw instead
     * of returning a default.
     */
    public String getLowLimit() throws CcnException {
        throw new UnsupportedOperationException("Alarm tables do not have a low limit");
    }

    public String getHighLimit() throws CcnException {
        throw new UnsupportedOperationException("Alarm tables do not have a high limit");
    }

     public CcnFormat getFormat() {
        return new CcnAlarmFormat(alarm);
    }

     public boolean isEditable( CcnColumn col) {
        return false;
    }

     public boolean isForcible() {
        return false;
    }

     public boolean hasDependencies() {
        return false;
    }

     /**
      * Callers should check hasDependencies first, which is always false for alarm rows.
      */
     public List getDependencies() {
        throw new UnsupportedOperationException("Alarm tables do not have dependencies");
    }

     public String getId() {
        return id;
    }

     public void set( CcnColumn col,  String value) throws CcnException, NumberFormatException {
        throw new UnsupportedOperationException("Cannot modify alarm tables");
    }

    /**
     * Throws like set, so any cleanup path that calls release must not be used with alarm rows.
     */
    public void release() {
        throw new UnsupportedOperationException("Cannot modify alarm tables");
    }

    /**
     * Only AlarmColumn instances can read from an alarm; point columns are rejected with
     * IllegalArgumentException.
     */
    private CcnColumn.AlarmColumn getAlarmColumn( CcnColumn col) {
        if (col instanceof CcnColumn.AlarmColumn) {
            return (CcnColumn.AlarmColumn) col;
        }
        throw new IllegalArgumentException(col + " is not a valid column for an alarm table.");
    }
}
