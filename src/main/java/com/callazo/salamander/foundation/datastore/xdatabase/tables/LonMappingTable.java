package com.callazo.salamander.foundation.datastore.xdatabase.tables;

import com.callazo.green.addonsupport.xdatabase.DatabaseSchema;
import com.callazo.green.addonsupport.xdatabase.TableSchema;
import com.callazo.green.addonsupport.xdatabase.column.BlobColumn;
import com.callazo.green.addonsupport.xdatabase.column.LongColumn;
import com.callazo.green.addonsupport.xdatabase.column.StringColumn;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;

public class LonMappingTable
{
    public TableSchema tableSchema;

    public LongColumn lonMappingID;
    public LongColumn equipmentID;
    public StringColumn fileName;
    public BlobColumn data;

    /**
     * Package-private, so only this package builds the table. The EquipmentTable must already
     * exist, because its equipmentID column is read to target the foreign key.
     */
    LonMappingTable(DatabaseSchema schema, EquipmentTable equipmentTable)
    {
        tableSchema = schema.addTable("lon_mapping");
        lonMappingID = tableSchema.addLongColumn("lon_mapping_id");
        equipmentID = tableSchema.addLongColumn("equipment_id");
        fileName = tableSchema.addStringColumn("file_name", 128);
        data = tableSchema.addBlobColumn("data_");

        tableSchema.setAutoGenerate(lonMappingID);
        tableSchema.setPrimaryKey(lonMappingID);

        tableSchema.addForeignKey("fk_equipment_id", equipmentID).references(equipmentTable.equipmentID);
    }

    public SQLType[] allColumns()
    {
        // Array order matches the order in which the constructor adds the columns.
        return new SQLType[] {lonMappingID, equipmentID, fileName, data};
    }
}
