/*
 * Registers globaliceref, whose rows pair an ice_id with an equipment_id under a key of their own.
 * It adds one foreign key into ICETable and one into EquipmentTable, and discards the returned
 * ForeignKey objects. Both referenced table objects must be constructed before this one.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.tables;

import com.callazo.green.addonsupport.xdatabase.DatabaseSchema;
import com.callazo.green.addonsupport.xdatabase.TableSchema;
import com.callazo.green.addonsupport.xdatabase.column.LongColumn;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;

public class GlobalICEReferenceTable {

    public TableSchema tableSchema;

    public LongColumn globalIceReferenceID;
    public LongColumn iceID;
    public LongColumn equipmentID;

    GlobalICEReferenceTable(DatabaseSchema schema, EquipmentTable equipmentEn, ICETable iceEn){
        tableSchema = schema.addTable("globaliceref");
        globalIceReferenceID = tableSchema.addLongColumn("globalicerefid");
        iceID = tableSchema.addLongColumn("ice_id");
        equipmentID= tableSchema.addLongColumn("equipment_id");

        tableSchema.setAutoGenerate(globalIceReferenceID);
        tableSchema.setPrimaryKey(globalIceReferenceID);
        tableSchema.addForeignKey("fk_ice_id_gi", iceID).references(iceEn.iceID);
        tableSchema.addForeignKey("fk_equ_id_gi", equipmentID)
                .references(equipmentEn.equipmentID);
    }

    /**
     * The primary key comes last here, although it was added first. Code that matches values to
     * array positions must follow this order: ice, equipment, then the reference id.
     */
    public SQLType[] allColumns(){
        return new SQLType[]{iceID, equipmentID, globalIceReferenceID};
    }
}
