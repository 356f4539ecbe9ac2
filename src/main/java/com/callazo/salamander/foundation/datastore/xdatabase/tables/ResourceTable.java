package com.callazo.salamander.foundation.datastore.xdatabase.tables;

import com.callazo.green.addonsupport.xdatabase.AllowNull;
import com.callazo.green.addonsupport.xdatabase.DatabaseSchema;
import com.callazo.green.addonsupport.xdatabase.TableSchema;
import com.callazo.green.addonsupport.xdatabase.column.BlobColumn;
import com.callazo.green.addonsupport.xdatabase.column.LongColumn;
import com.callazo.green.addonsupport.xdatabase.column.StringColumn;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;

public class ResourceTable
{
    public TableSchema tableSchema;
    public LongColumn resourceID;
    public StringColumn string;
    public BlobColumn data;

    /**
     * Takes only the schema, so it depends on no other table and can be constructed first.
     */
    ResourceTable(DatabaseSchema schema)
    {
        tableSchema = schema.addTable("resource_");
        resourceID = tableSchema.addLongColumn("resource_id");
        // Both payload columns allow null. A resource may carry text, binary data, both or
        // neither, and strings are capped at 255 characters.
        string = tableSchema.addStringColumn("string_", 255, AllowNull.TRUE);
        data = tableSchema.addBlobColumn("data_", AllowNull.TRUE);

        tableSchema.setPrimaryKey(resourceID);
        tableSchema.setAutoGenerate(resourceID);
    }

    public SQLType[] allColumns()
    {
        return new SQLType[] {resourceID, string, data};
    }
}
