/*
 * Registers the equipment_touch table, which holds a file name of up to 512 characters, a blob
 * payload and a 64-character identifier in each row. Each row is tied to an equipment row through
 * equipment_id. The constructor needs an EquipmentTable that is already built, because its foreign
 * key references that instance's equipmentID column. allColumns returns the five column handles in
 * the order they were added.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.tables;

import com.callazo.green.addonsupport.xdatabase.DatabaseSchema;
import com.callazo.green.addonsupport.xdatabase.TableSchema;
import com.callazo.green.addonsupport.xdatabase.column.BlobColumn;
import com.callazo.green.addonsupport.xdatabase.column.LongColumn;
import com.callazo.green.addonsupport.xdatabase.column.StringColumn;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;

public class EquipmentTouchTable {
    public TableSchema tableSchema;

    public LongColumn equipmentTouchID;
    public LongColumn equipmentID;
    public StringColumn fileName;
    public BlobColumn data;
    public StringColumn identifier;

    EquipmentTouchTable(DatabaseSchema schema, EquipmentTable equipmentEn){
        tableSchema = schema.addTable("equipment_touch");
        equipmentTouchID = tableSchema.addLongColumn("equipment_touch_id");
        equipmentID = tableSchema.addLongColumn("equipment_id");
        fileName = tableSchema.addStringColumn("file_name",512);
        data = tableSchema.addBlobColumn("data_");
        identifier = tableSchema.addStringColumn("identifier",64);
        tableSchema.setAutoGenerate(equipmentTouchID);
        tableSchema.setPrimaryKey(equipmentTouchID);
        // The foreign key is added after the primary key is set. The ForeignKey that references()
        // returns is discarded, so this constraint has no field on the class.
        tableSchema.addForeignKey("fk_equipment_id_eqt",equipmentID).references(equipmentEn.equipmentID);
    }
    public SQLType[] allColumns(){
        return new SQLType[]{equipmentTouchID, equipmentID, fileName, data, identifier};
    }
}
