package com.callazo.salamander.foundation.datastore.xdatabase.tables;

import com.callazo.green.addonsupport.xdatabase.AllowNull;
import com.callazo.green.addonsupport.xdatabase.DatabaseSchema;
import com.callazo.green.addonsupport.xdatabase.TableSchema;
import com.callazo.green.addonsupport.xdatabase.column.BoolColumn;
import com.callazo.green.addonsupport.xdatabase.column.LongColumn;
import com.callazo.green.addonsupport.xdatabase.column.StringColumn;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;

public class SALAttributeTable
{
    public TableSchema tableSchema;

    public LongColumn salAttributeID;
    public StringColumn name;
    public StringColumn value;
    public BoolColumn export;

    SALAttributeTable(DatabaseSchema schema)
    {
        tableSchema = schema.addTable("sal_attribute");
        salAttributeID = tableSchema.addLongColumn("sal_attribute_id");
        name = tableSchema.addStringColumn("name_", 32);
        // value allows null while name does not. Names are capped at 32 characters and values at
        // 64.
        value = tableSchema.addStringColumn("value_", 64, AllowNull.TRUE);
        export = tableSchema.addBoolColumn("export_");

        tableSchema.setPrimaryKey(salAttributeID);
        tableSchema.setAutoGenerate(salAttributeID);
    }

    public SQLType[] allColumns()
    {
        // Array order matches the order in which the constructor adds the columns.
        return new SQLType[] {salAttributeID, name, value, export};
    }
}
