package com.callazo.salamander.foundation.datastore.xdatabase.tables;

import com.callazo.green.addonsupport.xdatabase.DatabaseSchema;
import com.callazo.green.addonsupport.xdatabase.TableSchema;
import com.callazo.green.addonsupport.xdatabase.column.LongColumn;
import com.callazo.green.addonsupport.xdatabase.column.StringColumn;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;

/*
 *  The Table object that represents the access_control table.
 *
 *  This provides handles to access_control columns and lists all_column.
 *
 */
public class AccessControlTable {
    public TableSchema tableSchema;

    public LongColumn accessControlID;
    public StringColumn userName;
    public StringColumn password;
    public StringColumn accessLevel;

    /**
     * Package-private, so only classes in this package can register this table with a schema.
     */
    AccessControlTable(DatabaseSchema schema) {
        tableSchema = schema.addTable("access_control");

        accessControlID = tableSchema.addLongColumn("access_control_id");
        userName = tableSchema.addStringColumn("user_name", 32);
        password = tableSchema.addStringColumn("password_", 256);
        accessLevel = tableSchema.addStringColumn("access_level", 16);

        tableSchema.setPrimaryKey(accessControlID);
        tableSchema.setAutoGenerate(accessControlID);
    }


    /**
     * Builds a new array on each call, in the order the columns are added, so a caller may change
     * it without affecting other callers.
     */
    public SQLType[] allColumns() {
        return new SQLType[]{accessControlID, userName, password, accessLevel};
    }
}
