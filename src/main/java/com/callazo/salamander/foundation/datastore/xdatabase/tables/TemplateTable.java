package com.callazo.salamander.foundation.datastore.xdatabase.tables;

import com.callazo.green.addonsupport.xdatabase.DatabaseSchema;
import com.callazo.green.addonsupport.xdatabase.TableSchema;
import com.callazo.green.addonsupport.xdatabase.column.BlobColumn;
import com.callazo.green.addonsupport.xdatabase.column.LongColumn;
import com.callazo.green.addonsupport.xdatabase.column.StringColumn;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;

public class TemplateTable
{
	public TableSchema  tableSchema;

	public LongColumn   templateID;
	public StringColumn referenceName;
	public BlobColumn   data;
	public StringColumn type;

	TemplateTable (DatabaseSchema databaseSchema) {

		tableSchema = databaseSchema.addTable("template_");

		templateID    = tableSchema.addLongColumn ("template_id");
		referenceName = tableSchema.addStringColumn ("reference_name", 255);
		data          = tableSchema.addBlobColumn ("data_");
		type          = tableSchema.addStringColumn ("type_", 32);

		tableSchema.setAutoGenerate (templateID);
		tableSchema.setPrimaryKey (templateID);
	}

	/**
	 * Returns the columns in the same order as they were added to the table schema.
	 */
	public SQLType[] allColumns () {
		return new SQLType[] {templateID, referenceName, data, type };
	}
}
