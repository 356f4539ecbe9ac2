package com.callazo.salamander.foundation.datastore.xdatabase.tables;

import com.callazo.green.addonsupport.xdatabase.AllowNull;
import com.callazo.green.addonsupport.xdatabase.DatabaseSchema;
import com.callazo.green.addonsupport.xdatabase.TableSchema;
import com.callazo.green.addonsupport.xdatabase.column.BoolColumn;
import com.callazo.green.addonsupport.xdatabase.column.LongColumn;
import com.callazo.green.addonsupport.xdatabase.column.ShortColumn;
import com.callazo.green.addonsupport.xdatabase.column.StringColumn;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;

/*
 *  The Table object that represents the equipment categories table.
 *
 *  This provides handles to equipment category columns and lists all_column.
 *
 * EquipCat table has the usual primary key constraint, none foreign keys.
 */
public class EquipmentCategoryTable {
    public TableSchema tableSchema;

    public LongColumn equipmentCategoryID;
    public StringColumn referenceName;
    public ShortColumn resourceID;
    public ShortColumn sortOrder;
    public BoolColumn publish;
 
    EquipmentCategoryTable(DatabaseSchema schema) {
        tableSchema = schema.addTable("equipment_category");

        equipmentCategoryID = tableSchema.addLongColumn("equipment_cat_id");
        // AllowNull.FALSE is given explicitly here, so every inserted row must carry a name.
        referenceName = tableSchema.addStringColumn("reference_name", 255, AllowNull.FALSE);
        // Declared as a short column with no foreign key, so the value is stored as given without
        // being checked against another table.
        resourceID = tableSchema.addShortColumn("resource_id");
        sortOrder = tableSchema.addShortColumn("sort_order");
        publish = tableSchema.addBoolColumn("publish");

        tableSchema.setPrimaryKey(equipmentCategoryID);
        tableSchema.setAutoGenerate(equipmentCategoryID);
    }

    public SQLType[] allColumns() {
    	return new SQLType[] {equipmentCategoryID, referenceName, resourceID, sortOrder, publish};
    }
}
