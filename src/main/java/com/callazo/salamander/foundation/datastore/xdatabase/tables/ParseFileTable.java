package com.callazo.salamander.foundation.datastore.xdatabase.tables;

import com.callazo.green.addonsupport.xdatabase.DatabaseSchema;
import com.callazo.green.addonsupport.xdatabase.TableSchema;
import com.callazo.green.addonsupport.xdatabase.column.BlobColumn;
import com.callazo.green.addonsupport.xdatabase.column.LongColumn;
import com.callazo.green.addonsupport.xdatabase.column.StringColumn;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;

public class ParseFileTable
{
    public TableSchema tableSchema;

    public LongColumn parseFileID;
    public StringColumn name;
    public StringColumn identifier;
    public LongColumn equipmentID;
    public BlobColumn data;

    /**
     * The EquipmentTable argument must be constructed beforehand, since its key column is
     * dereferenced here.
     */
    ParseFileTable(DatabaseSchema schema, EquipmentTable equipmentTable)
    {
        tableSchema = schema.addTable("parse_file");
        parseFileID = tableSchema.addLongColumn("parse_file_id");
        // name holds at most 128 characters and identifier at most 64.
        name = tableSchema.addStringColumn("name_", 128);
        identifier = tableSchema.addStringColumn("identifier", 64);
        equipmentID = tableSchema.addLongColumn("equipment_id");
        data = tableSchema.addBlobColumn("data_");

        tableSchema.setAutoGenerate(parseFileID);
        tableSchema.setPrimaryKey(parseFileID);

        // The constraint name differs from LonMappingTable's fk_equipment_id even though both
        // point at the same column. The returned key is not kept in a field.
        tableSchema.addForeignKey("fk_equipment_id9", equipmentID).references(equipmentTable.equipmentID);
    }

    public SQLType[] allColumns()
    {
        return new SQLType[] {parseFileID, name, identifier, equipmentID, data};
    }
}
