package com.callazo.salamander.foundation.datastore.xdatabase.tables;

import com.callazo.green.addonsupport.xdatabase.DatabaseSchema;
import com.callazo.green.addonsupport.xdatabase.ForeignKey;
import com.callazo.green.addonsupport.xdatabase.dsl.ForeignKeyLocal;
import com.callazo.green.addonsupport.xdatabase.TableSchema;
import com.callazo.green.addonsupport.xdatabase.column.BoolColumn;
import com.callazo.green.addonsupport.xdatabase.column.LongColumn;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;

/*
 *  The Table object that represents the driver usage table.
 *
 *  This provides handles to driver usage columns and lists all_column.
 *
 * DriverUsage table has the usual primary key constraint, and foreign keys to drivers and equipment.
 */
public class DriverUsageTable {
    public TableSchema tableSchema;

    public LongColumn driverUsageId;
    public LongColumn driverID;
    public LongColumn equipmentID;
    public BoolColumn isDefault;

    DriverUsageTable(DatabaseSchema schema, EquipmentTable equipmentTable, DriverTable driverTable) {
        tableSchema = schema.addTable("driver_usage");

        driverUsageId = tableSchema.addLongColumn("driver_usage_id");
        driverID = tableSchema.addLongColumn("driver_id");
        equipmentID = tableSchema.addLongColumn("equipment_id");
        isDefault = tableSchema.addBoolColumn("is_default");

        tableSchema.setAutoGenerate(driverUsageId);
        tableSchema.setPrimaryKey(driverUsageId);

        ForeignKeyLocal fk_driverID = tableSchema.addForeignKey("fk_driver_id_gi", driverID);
        fk_driverID.references(driverTable.driverID);

        ForeignKeyLocal fk_equ_id = tableSchema.addForeignKey("fk_equ_id_gi2", equipmentID);
        fk_equ_id.references(equipmentTable.equipmentID);
    }

    /**
     * Unlike the other tables here, the key is not first: the array holds driver_id, equipment_id,
     * driver_usage_id, is_default, so any caller reading results by position must follow this
     * order.
     */
    public SQLType[] allColumns() {
    	return new SQLType[] {driverID, equipmentID, driverUsageId, isDefault};
    }
}
