/*
 * Registers ice_category, whose rows carry a multiselect flag, a sort order and show-in-spec,
 * show-in-engineering and publish flags. Each row points at an equipment row and a resource row
 * through two foreign keys, and both keys are kept in public fields. The constructor needs
 * already-built EquipmentTable and ResourceTable instances. ICETable reads iceCategoryID from this
 * class, so this table must be constructed before ICETable.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.tables;

import com.callazo.green.addonsupport.xdatabase.DatabaseSchema;
import com.callazo.green.addonsupport.xdatabase.ForeignKey;
import com.callazo.green.addonsupport.xdatabase.TableSchema;
import com.callazo.green.addonsupport.xdatabase.column.BoolColumn;
import com.callazo.green.addonsupport.xdatabase.column.LongColumn;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;

public class ICECategoryTable {
    public TableSchema tableSchema;

    public LongColumn iceCategoryID;
    public BoolColumn multiselect;
    public LongColumn equipmentID;
    public LongColumn resourceID;
    public LongColumn sortOrder;
    public BoolColumn showInSpec;
    public BoolColumn showInEngineering;
    public BoolColumn publish;

    public ForeignKey equipmentForeignKey;
    public ForeignKey resourceIDForeignKey;

    /**
     * Both arguments are dereferenced only after the columns, the auto-generate setting and the
     * primary key have been applied to the schema. A null argument therefore fails with
     * NullPointerException partway through registration.
     */
    ICECategoryTable(DatabaseSchema schema, EquipmentTable equipmentEn, ResourceTable resourceEn){
        tableSchema = schema.addTable("ice_category");
        iceCategoryID = tableSchema.addLongColumn("ice_category_id");
        multiselect = tableSchema.addBoolColumn("is_multiselect");
        equipmentID = tableSchema.addLongColumn("equipment_id");
        resourceID = tableSchema.addLongColumn("resource_id");
        sortOrder = tableSchema.addLongColumn("sort_order");
        showInSpec = tableSchema.addBoolColumn("show_in_spec");
        showInEngineering = tableSchema.addBoolColumn("showinengineering");
        publish = tableSchema.addBoolColumn("publish");
        tableSchema.setAutoGenerate(iceCategoryID);
        tableSchema.setPrimaryKey(iceCategoryID);

        equipmentForeignKey = tableSchema.addForeignKey("fk_equipment_id8",equipmentID).references(equipmentEn.equipmentID);
        resourceIDForeignKey = tableSchema.addForeignKey("fk_icecat_resid", resourceID).references(resourceEn.resourceID);
    }

    /**
     * Returns a fresh array of all eight handles, in the order they were added.
     */
    public SQLType[] allColumns(){
        return new SQLType[]{iceCategoryID, multiselect, equipmentID, resourceID, sortOrder, showInSpec, showInEngineering, publish};
    }
}
