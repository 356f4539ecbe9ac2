package com.callazo.salamander.foundation.datastore.xdatabase.tables;

import com.callazo.green.addonsupport.xdatabase.AllowNull;
import com.callazo.green.addonsupport.xdatabase.DatabaseSchema;
import com.callazo.green.addonsupport.xdatabase.ForeignKey;
import com.callazo.green.addonsupport.xdatabase.TableSchema;
import com.callazo.green.addonsupport.xdatabase.column.BoolColumn;
import com.callazo.green.addonsupport.xdatabase.column.LongColumn;
import com.callazo.green.addonsupport.xdatabase.column.StringColumn;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;

/*
 *  The Table object that represents the bacview_alarm table.
 *
 *  This provides handles to bacview_alarm columns and lists all_column.
 *
 *  BACViewAlarm table has the usual primary and foreign key constraints.
 */
public class BACViewAlarmTable {
    public TableSchema tableSchema;
    public LongColumn bacviewAlarmID;
    public StringColumn alarmID;
    public BoolColumn useHorn;
    public LongColumn resourceID;
    public LongColumn iceID;
    public LongColumn optionID;
    public StringColumn identifier;


    public ForeignKey resourceIDForeignKey;

    BACViewAlarmTable(DatabaseSchema schema, ResourceTable resTable) {
        tableSchema = schema.addTable("bacview_alarm");

        bacviewAlarmID = tableSchema.addLongColumn("bacview_alarm_id");
        alarmID = tableSchema.addStringColumn("alarm_id", 128);
        useHorn = tableSchema.addBoolColumn("use_horn");
        resourceID = tableSchema.addLongColumn("resource_id");
        // Nullable, and unlike resource_id no foreign key is declared for it or for option_id, so
        // any value or null is stored as given.
        iceID = tableSchema.addLongColumn("ice_id", AllowNull.TRUE);
        optionID = tableSchema.addLongColumn("option_id", AllowNull.TRUE);
        identifier = tableSchema.addStringColumn("identifier", 64);

        tableSchema.setAutoGenerate(bacviewAlarmID);
        tableSchema.setPrimaryKey(bacviewAlarmID);

        // The chained references call returns the finished key, which is kept in a field so the
        // constraint stays reachable after construction.
        resourceIDForeignKey = tableSchema.addForeignKey("fk_bacalrm_resid", resourceID).references(resTable.resourceID);
    }

    public SQLType[] allColumns() {
        return new SQLType[] {bacviewAlarmID, alarmID, useHorn, resourceID, iceID, optionID, identifier};
    }
}
