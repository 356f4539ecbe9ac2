package com.callazo.salamander.foundation.datastore.xdatabase.tables;

import com.callazo.green.addonsupport.xdatabase.DatabaseSchema;
import com.callazo.green.addonsupport.xdatabase.TableSchema;
import com.callazo.green.addonsupport.xdatabase.column.BlobColumn;
import com.callazo.green.addonsupport.xdatabase.column.LongColumn;
import com.callazo.green.addonsupport.xdatabase.column.StringColumn;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;

public class SchematicTable
{
	public TableSchema  tableSchema;

	public LongColumn   schematicID;
	public StringColumn type;
	public BlobColumn   data;
	public StringColumn identifier;
	public LongColumn   equipmentID;
	public StringColumn fileName;

	SchematicTable (DatabaseSchema databaseSchema, EquipmentTable equipmentTable) {

		tableSchema = databaseSchema.addTable ("schematic");

		schematicID = tableSchema.addLongColumn ("schematic_id");
		type        = tableSchema.addStringColumn ("type_", 32);
		equipmentID = tableSchema.addLongColumn ("equipment_id");
		data        = tableSchema.addBlobColumn ("data_");
		identifier  = tableSchema.addStringColumn ("identifier", 64);
		fileName    = tableSchema.addStringColumn ("file_name", 128);

		tableSchema.setAutoGenerate (schematicID);
		tableSchema.setPrimaryKey (schematicID);

		// Needs equipmentTable.equipmentID to exist already, which is why the equipment table must
		// be built first.
		tableSchema.addForeignKey("fk_equipment_id10", equipmentID).references(equipmentTable.equipmentID);
	}

	/**
	 * The order here differs from the order the columns were added, with data before equipmentID,
	 * so any caller that reads results by position must follow this array.
	 */
	public SQLType[] allColumns () {
		return new SQLType[] {schematicID, type, data, identifier, equipmentID, fileName };
	}
}
