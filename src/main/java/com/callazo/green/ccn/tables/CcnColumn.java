/*
 * Defines the fixed set of columns a CCN table can show, each as an anonymous subclass that knows
 * how to read, and sometimes write, its value. Point columns read from regular and schedule points
 * and offer setters. Alarm columns only read, from an alarm plus its owning comm table. Callers
 * dispatch on the subtype: CcnAlarmRow casts to AlarmColumn and wraps any exception thrown here in
 * a CcnException naming the column. The private constructor means only the nested classes can
 * extend CcnColumn.
 */
package com.callazo.green.ccn.tables;

import com.callazo.green.comm.ccn.CcnAlarm;
import com.callazo.green.comm.ccn.CcnPoint;
import com.callazo.green.comm.ccn.CcnSchedulePoint;
import com.callazo.green.comm.ccn.CcnTable;
import com.callazo.green.comm.ccn.CcnUnits;
import com.callazo.green.common.CJIO;

public abstract class CcnColumn{

    /**
     * Prefix for the keys returned by INDEXED_TEXT, followed by the alarm's indexed text number.
     */
    public static final String INDEXED_TEXT_KEY_BASE = "ccn_indexed_text_";

    // Point columns
    public static CcnColumn DESCRIPTION = new PointColumn("DESCRIPTION", false){
        // DESCRIPTION is readable on both point kinds but writable only on regular points; the
        // schedule setter below throws.
        String getData(CcnPoint point) throws Exception
        {
            return point.getDescription();
        }

        void setData(CcnPoint point, String value) throws Exception
        {
            point.setDescription(value);
        }

        String getScheduleData(CcnSchedulePoint point) throws Exception
        {
            return point.getDescription();
        }

        void setScheduleData(CcnSchedulePoint point, String value) throws Exception
        {
            throw new UnsupportedOperationException("Cannot set desciption on a CCN Schedule table.");
        }
    };

    /**
     * VALUE is the only column writable on both regular and schedule points; every other point
     * column rejects at least the schedule write.
     */
    public static CcnColumn VALUE      = new PointColumn("VALUE", false){
        String getData(CcnPoint point) throws Exception{
            return point.getValue();
        }

        void setData(CcnPoint point, String value) throws Exception{
            point.setValue(value);
        }

        String getScheduleData(CcnSchedulePoint point) throws Exception
        {
            return point.getValue();
        }

        void setScheduleData(CcnSchedulePoint point, String value) throws Exception
        {
            point.setValue(value);
        }
    };

    /**
     * Both getters turn the numeric unit code into a display-name key through CcnUnits.findUnits,
     * passing the negation of isSystemMetric. ALARM_UNITS instead always passes true.
     */
    public static CcnColumn UNITS      = new PointColumn("UNITS", true){
        String getData(CcnPoint point) throws Exception{
            int unit = point.getUnits();
            CcnUnits units = CcnUnits.findUnits(unit);
            return units.getDisplayNameKey(!point.isSystemMetric());
        }

        void setData(CcnPoint point, String value) {
            throw new UnsupportedOperationException("Cannot set units on a CCN table.");
        }

        String getScheduleData(CcnSchedulePoint point) throws Exception
        {
            int unit = point.getUnits();
            CcnUnits units = CcnUnits.findUnits(unit);
            return units.getDisplayNameKey(!point.isSystemMetric());
        }

        void setScheduleData(CcnSchedulePoint point, String value) throws Exception
        {
            throw new UnsupportedOperationException("Cannot set units on a CCN Schedule table.");
        }
    };

    /**
     * Schedule points report an empty status rather than throwing, so a schedule row still yields
     * a value for this column.
     */
    public static CcnColumn STATUS       = new PointColumn("STATUS", true){
        String getData(CcnPoint point){
            return point.getStatus();
        }

        void setData(CcnPoint point, String value) {
            throw new UnsupportedOperationException("Cannot set status on a CCN table.");
        }

        String getScheduleData(CcnSchedulePoint point) throws Exception
        {
            return "";
        }

        void setScheduleData(CcnSchedulePoint point, String value) throws Exception
        {
            throw new UnsupportedOperationException("Cannot set status on a CCN Schedule table.");
        }
    };

    /**
     * Regular points give the force level as decimal text, so 8 becomes "8"; schedule points
     * always report "-1".
     */
    public static CcnColumn FORCE_LEVEL       = new PointColumn("FORCE_LEVEL", true){
        String getData(CcnPoint point){
            return String.valueOf(point.getForceLevel());
        }

        void setData(CcnPoint point, String value) {
            throw new UnsupportedOperationException("Cannot set force level on a CCN table.");
        }

        String getScheduleData(CcnSchedulePoint point) throws Exception
        {
            return "-1";
        }

        void setScheduleData(CcnSchedulePoint point, String value) throws Exception
        {
            throw new UnsupportedOperationException("Cannot set force level on a CCN Schedule table.");
        }
    };

    /**
     * The name is read-only on both point kinds.
     */
    public static CcnColumn NAME       = new PointColumn("NAME", false){
        String getData(CcnPoint point) throws Exception{
            return point.getName();
        }

        void setData(CcnPoint point, String value) {
            throw new UnsupportedOperationException("Cannot set name on a CCN table.");
        }

        String getScheduleData(CcnSchedulePoint point) throws Exception
        {
            return point.getName();
        }

        void setScheduleData(CcnSchedulePoint point, String value) throws Exception
        {
            throw new UnsupportedOperationException("Cannot set name on a CCN Schedule table.");
        }
    };

    /**
     * Schedule points have no URL and yield an empty string; both setters throw.
     */
    public static CcnColumn URL = new PointColumn("URL", false){
        String getData(CcnPoint point) throws Exception{
            return point.getUrl();
        }

        void setData(CcnPoint point, String value) {
            throw new UnsupportedOperationException("Cannot set name on a CCN table.");
        }

        String getScheduleData(CcnSchedulePoint point) throws Exception
        {
            return "";
        }

        void setScheduleData(CcnSchedulePoint point, String value) throws Exception
        {
            throw new UnsupportedOperationException("Cannot set url on a CCN Schedule table.");
        }
    };



    // Alarm columns
    public static CcnColumn DEVICE_NAME = new AlarmColumn("DEVICE_NAME", false){
        // Alarm columns implement only getData. They take the alarm and its comm table, and none
        // of them can be set.
        String getData(CcnAlarm alarm,  CcnTable table){
            return alarm.getDeviceName();
        }
    };

    public static CcnColumn BUS         = new AlarmColumn("BUS", false){
        // Bus and element (the next column) come from the table, not the alarm, so every row of
        // one table shows the same values.
        String getData(CcnAlarm alarm,  CcnTable table){
            return String.valueOf(table.getBus());
        }
    };

    public static CcnColumn ELEMENT     = new AlarmColumn("ELEMENT", false){
        String getData(CcnAlarm alarm,  CcnTable table){
            return String.valueOf(table.getElement());
        }
    };

    public static CcnColumn TYPE        = new AlarmColumn("TYPE", true){
        String getData(CcnAlarm alarm,  CcnTable table){
            CcnAlarmType type;
            // A return alarm is always RETURN, whatever its type code. Otherwise code 0 gives
            // ALARM and any other code, such as 2, gives ALERT.
            if(alarm.isReturn())
                type = CcnAlarmType.RETURN;
            else{
                if(alarm.getAlarmType() == 0)
                    type = CcnAlarmType.ALARM;
                else
                    type = CcnAlarmType.ALERT;
            }
            return type.toString();
        }
    };

    public static CcnColumn LEVEL       = new AlarmColumn("LEVEL", true){
        String getData(CcnAlarm alarm,  CcnTable table) throws Exception{
            // The raw level indexes CcnAlarmLevel, so level 4 gives CHILLER. An out-of-range level
            // throws, and CcnAlarmRow reports it as a CcnException.
            CcnAlarmLevel level = CcnAlarmLevel.getLevelByNum(alarm.getAlarmLevel());
            return level.toString();
        }
    };

    public static CcnColumn SOURCE      = new AlarmColumn("SOURCE", true){
        String getData(CcnAlarm alarm,  CcnTable table) throws Exception{
            // The source code indexes CcnAlarmSource the same way, so 1 gives CRITICAL.
            CcnAlarmSource source = CcnAlarmSource.getSourceByNum(alarm.getAlarmSource());
            return source.toString();
        }
    };

    public static CcnColumn TIME        = new AlarmColumn("TIME", false){
        String getData(CcnAlarm alarm,  CcnTable table){
            return String.valueOf(alarm.getTime());
        }
    };

    public static CcnColumn DATE        = new AlarmColumn("DATE", false){
        String getData(CcnAlarm alarm,  CcnTable table){
            return String.valueOf(alarm.getDate());
        }
    };

    public static CcnColumn CUSTOM_TEXT     = new AlarmColumn("CUSTOM_TEXT", false){
        String getData(CcnAlarm alarm,  CcnTable table){
            // Empty custom text yields null rather than an empty pattern.
            if(alarm.getCustomText().length() == 0)
                return null;

            String text = alarm.getCustomText();
            // Quotes and opening braces are escaped so the text can be used as a format pattern.
            text = CJIO.escape(text, new char[]{'\'', '{'}, new String[]{"''", "'{'"}, false);
            // Placeholders are substituted after escaping; otherwise the braces just inserted
            // would themselves be escaped. For example, "Temp #1 over #2" becomes "Temp {0} over
            // {1}". Only #1 to #4 are mapped, to arguments {0} to {3}.
            text = text.replaceAll("#1", "{0}");
            text = text.replaceAll("#2", "{1}");
            text = text.replaceAll("#3", "{2}");
            text = text.replaceAll("#4", "{3}");
            return text;
        }
    };

    public static CcnColumn INDEXED_TEXT    = new AlarmColumn("INDEXED_TEXT", true){
        String getData(CcnAlarm alarm,  CcnTable table){
            int idx = alarm.getIndexedText();
            // Zero means no indexed text and gives null. Any other number becomes a key, so 12
            // gives ccn_indexed_text_12.
            if(idx != 0)
                return INDEXED_TEXT_KEY_BASE + idx;
            return null;
        }
    };

    public static CcnColumn ALARM_VALUE     = new AlarmColumn("ALARM_VALUE", true){
        String getData(CcnAlarm alarm,  CcnTable table){
            // The value here, and the exceeded limit in the next column, are passed through
            // String.valueOf unformatted.
            return String.valueOf(alarm.getValue());
        }
    };

    public static CcnColumn ALARM_LIMIT     = new AlarmColumn("ALARM_LIMIT", true){
        String getData(CcnAlarm alarm,  CcnTable table){
            return String.valueOf(alarm.getExceededLimit());
        }
    };

    public static CcnColumn ALARM_VARIABLE  = new AlarmColumn("ALARM_VARIABLE", true){
        String getData(CcnAlarm alarm,  CcnTable table){
            return alarm.getVariableName();
        }
    };

    public static CcnColumn ALARM_TABLE_NAME    = new AlarmColumn("ALARM_TABLE_NAME", true){
        String getData(CcnAlarm alarm,  CcnTable table){
            return alarm.getTableName();
        }
    };

    public static CcnColumn ALARM_UNITS     = new AlarmColumn("ALARM_UNITS", true){
        String getData(CcnAlarm alarm,  CcnTable table) throws Exception{
            // Units are looked up as for UNITS, but the display-name key flag is fixed at true
            // instead of depending on a metric setting.
            int unit = alarm.getUnits();
            CcnUnits units = CcnUnits.findUnits(unit);
            return units.getDisplayNameKey(true);
        }
    };


    /**
     * The column label returned by toString, and the flag reported by dataIsKey.
     */
    private String name;
    private boolean isKey;

    /**
     * The constructor is private, so the only subclasses are the nested PointColumn and
     * AlarmColumn and their anonymous constants.
     */
    private CcnColumn( String n,  boolean key){
        this.name = n;
        this.isKey = key;
    }

    public String toString(){
        return name;
    }

    public boolean dataIsKey() {
        return isKey;
    }

    /**
     * Package-private, with package-private accessors, so only code in this package can read or
     * write point data through these columns.
     */
    abstract static class PointColumn extends CcnColumn {

        public PointColumn(String n, boolean key) {
            super(n, key);
        }
        abstract String getData( CcnPoint point) throws Exception;
        abstract void setData( CcnPoint point,  String value) throws Exception;
        abstract String getScheduleData( CcnSchedulePoint point) throws Exception;
        abstract void setScheduleData( CcnSchedulePoint point,  String value) throws Exception;
    }

    /**
     * Public type, so outside code can test for it, but getData is package-private and can be
     * called only from this package.
     */
    public abstract static class AlarmColumn extends CcnColumn {

        public AlarmColumn(String n, boolean key) {
            super(n, key);
        }
        abstract String getData(CcnAlarm alarm,  CcnTable table) throws Exception;
    }
}
