package com.callazo.salamander.foundation.datastore.xdatabase.tables;

import com.callazo.green.addonsupport.xdatabase.DatabaseSchema;
import com.callazo.green.addonsupport.xdatabase.ForeignKey;
import com.callazo.green.addonsupport.xdatabase.dsl.ForeignKeyLocal;
import com.callazo.green.addonsupport.xdatabase.TableSchema;
import com.callazo.green.addonsupport.xdatabase.column.BoolColumn;
import com.callazo.green.addonsupport.xdatabase.column.LongColumn;
import com.callazo.green.addonsupport.xdatabase.column.StringColumn;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;

/*
 *  The Table object that represents the bacview_screen table.
 *
 *  This provides handles to bacview_screen columns and lists all_column.
 *
 *  BACViewScreen table has the usual primary and foreign key constraints.
 */
public class BACViewScreenTable {
    public TableSchema tableSchema;

    public LongColumn bacviewScreenID;
    public BoolColumn systemScreen;
    public LongColumn equipmentID;
    public LongColumn sortOrder;
    public StringColumn screenName;

    public ForeignKey resourceIDForeignKey;

    BACViewScreenTable(DatabaseSchema schema, EquipmentTable eTable) {
        tableSchema = schema.addTable("bacview_screen");

        bacviewScreenID = tableSchema.addLongColumn("bacview_screen_id");
        systemScreen = tableSchema.addBoolColumn("system_screen");
        equipmentID = tableSchema.addLongColumn("equipment_id");
        sortOrder = tableSchema.addLongColumn("sort_order");
        screenName = tableSchema.addStringColumn("screen_name", 128);

        tableSchema.setAutoGenerate(bacviewScreenID);
        tableSchema.setPrimaryKey(bacviewScreenID);

        // Unlike the alarm table's key, the result of references is not kept, so this link exists
        // only inside the schema and is not reachable through a field.
        ForeignKeyLocal fk_equipment_id = tableSchema.addForeignKey(
                "fk_equipment_id3", equipmentID);
        fk_equipment_id.references(eTable.equipmentID);
    }

    public SQLType[] allColumns() {
        return new SQLType[] {bacviewScreenID, systemScreen, equipmentID, sortOrder, screenName};
    }
}
