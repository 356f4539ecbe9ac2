/*
 * Registers the equipment table on the shared DatabaseSchema and keeps a public handle to each of
 * its fourteen columns, so other code can build statements against them. The constructor adds the
 * table, then the columns, then a foreign key from the category column into
 * EquipmentCategoryTable. It then passes equipmentID to both setAutoGenerate and setPrimaryKey.
 * getName reads the name back from the schema object, and allColumns returns the column handles in
 * the order they were added. Several other table classes read equipmentID from an instance of this
 * class, so it has to be constructed before them.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.tables;

import com.callazo.green.addonsupport.xdatabase.AllowNull;
import com.callazo.green.addonsupport.xdatabase.DatabaseSchema;
import com.callazo.green.addonsupport.xdatabase.ForeignKey;
import com.callazo.green.addonsupport.xdatabase.TableSchema;
import com.callazo.green.addonsupport.xdatabase.column.BoolColumn;
import com.callazo.green.addonsupport.xdatabase.column.LongColumn;
import com.callazo.green.addonsupport.xdatabase.column.ShortColumn;
import com.callazo.green.addonsupport.xdatabase.column.StringColumn;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;

public class EquipmentTable {
    public TableSchema tableSchema;

    public LongColumn equipmentID;
    public StringColumn referenceName;
    public ShortColumn resourceID;
    public LongColumn equipmentCategoryID;
    public ShortColumn sortOrder;
    public StringColumn majorVersion;
    public StringColumn minorVersion;
    public BoolColumn showInSpec;
    public BoolColumn showInEngineering;
    public StringColumn icon;
    public BoolColumn publish;
    public BoolColumn useUnitaryNaming;
    public StringColumn restriction;
    public ShortColumn equipmentClassification;

    public ForeignKey equipmentCategoryForeignKey;

    /**
     * The constructor is package-private, so only classes in this package can build the table.
     * equipmentCategoryEn must already be constructed because its equipmentCategoryID field is
     * read further down. A null argument throws NullPointerException only at that point, after the
     * table and all its columns have already been added to schema.
     */
    EquipmentTable(DatabaseSchema schema, EquipmentCategoryTable equipmentCategoryEn){
        tableSchema = schema.addTable("equipment");
        equipmentID = tableSchema.addLongColumn("equipment_id");
        // reference_name is explicitly non-null. equipmentClassification below is also explicitly
        // non-null, and restriction is explicitly nullable with a length of 6.
        referenceName = tableSchema.addStringColumn("reference_name",255, AllowNull.FALSE);
        resourceID = tableSchema.addShortColumn("resource_id");
        equipmentCategoryID = tableSchema.addLongColumn("equipment_cat_id");
        sortOrder = tableSchema.addShortColumn("sort_order");
        majorVersion = tableSchema.addStringColumn("major_version",5);
        minorVersion = tableSchema.addStringColumn("version_",10);
        showInSpec = tableSchema.addBoolColumn("show_in_spec");
        showInEngineering = tableSchema.addBoolColumn("showinengineering");
        icon = tableSchema.addStringColumn("icon", 255);
        publish = tableSchema.addBoolColumn("publish");
        useUnitaryNaming = tableSchema.addBoolColumn("use_unitary_naming");
        restriction = tableSchema.addStringColumn("restriction",6, AllowNull.TRUE);
        equipmentClassification = tableSchema.addShortColumn("eq_classification",AllowNull.FALSE);
        // Unlike the foreign keys in some sibling tables, this one is kept in a public field so
        // callers can reach it after construction.
        equipmentCategoryForeignKey = tableSchema.addForeignKey("fk_equipment_category_id", equipmentCategoryID)
                .references(equipmentCategoryEn.equipmentCategoryID);
        tableSchema.setAutoGenerate(equipmentID);
        tableSchema.setPrimaryKey(equipmentID);
    }
    public String getName(){
        return tableSchema.getName();
    }
    /**
     * Builds a new array on each call, so a caller can reorder or overwrite it without touching
     * the fields. The order matches the order in which the columns were added.
     */
    public SQLType[] allColumns(){
        return new SQLType[]{equipmentID, referenceName, resourceID, equipmentCategoryID, sortOrder, majorVersion,
                minorVersion, showInSpec, showInEngineering, icon, publish, useUnitaryNaming, restriction, equipmentClassification};
    }
}
