/*
 * Declares a text table linking each row to a screen and, optionally, to equipment, an ice row and
 * an option row, each through its own foreign key. The constructor reads the key handles of four
 * other tables, so all of them must be built first. The screen table in turn needs the equipment
 * table, so equipment comes before the screen table, and both come before this one. allColumns
 * returns the seven columns in the order they are added.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.tables;

import com.callazo.green.addonsupport.xdatabase.AllowNull;
import com.callazo.green.addonsupport.xdatabase.DatabaseSchema;
import com.callazo.green.addonsupport.xdatabase.ForeignKey;
import com.callazo.green.addonsupport.xdatabase.dsl.ForeignKeyLocal;
import com.callazo.green.addonsupport.xdatabase.TableSchema;
import com.callazo.green.addonsupport.xdatabase.column.LongColumn;
import com.callazo.green.addonsupport.xdatabase.column.StringColumn;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;

/*
 *  The Table object that represents the bacview_text table.
 *
 *  This provides handles to bacview_text columns and lists all_column.
 *
 *  BACViewText table has the usual primary and foreign key constraints.
 *
 *  BACViewText table has four foreign keys:
 *      - fk_bscreen_id_bt references bacview_screen(bacview_screen_id),
 *      - fk_equ_id_bt references equipment(equipment_id),
 *      - fk_ice_id_bt references ice(ice_id),
 *      - fk_option_id_bt references option(option_id)
 *
 */
public class BACViewTextTable{
    public TableSchema tableSchema;
    public LongColumn bacviewTextID;
    public LongColumn iceID;
    public LongColumn optionID;
    public LongColumn resourceID;
    public LongColumn equipmentID;
    public LongColumn bacviewScreenID;
    public StringColumn identifier;

    BACViewTextTable(DatabaseSchema schema, EquipmentTable equipmentTable, BACViewScreenTable bscreenTb, ICETable iceTable, OptionTable optionTable){
        tableSchema = schema.addTable("bacview_text");
        bacviewTextID  = tableSchema.addLongColumn("bacview_text_id");
        // Nullable, as are option_id and equipment_id below; in standard SQL a null in a
        // foreign-key column is not checked, so a row may leave these links empty.
        iceID = tableSchema.addLongColumn("ice_id", AllowNull.TRUE);
        optionID = tableSchema.addLongColumn("option_id", AllowNull.TRUE);
        // Stored without a foreign key, unlike the four link columns around it.
        resourceID = tableSchema.addLongColumn("resource_id");
        equipmentID = tableSchema.addLongColumn("equipment_id", AllowNull.TRUE);
        bacviewScreenID = tableSchema.addLongColumn("bacview_screen_id");
        identifier = tableSchema.addStringColumn("identifier", 64);

        tableSchema.setAutoGenerate(bacviewTextID);
        tableSchema.setPrimaryKey(bacviewTextID);

        // Each key is created with addForeignKey and completed by references; the local handles
        // are dropped afterwards, so none of the four keys is exposed as a field.
        ForeignKeyLocal fk_bscreen_id = tableSchema.addForeignKey(
                "fk_bscreen_id_bt", bacviewScreenID);
        fk_bscreen_id.references(bscreenTb.bacviewScreenID);

        ForeignKeyLocal fk_equ_id = tableSchema.addForeignKey("fk_equ_id_bt", equipmentID);
        fk_equ_id.references(equipmentTable.equipmentID);

        ForeignKeyLocal fk_ice_id = tableSchema.addForeignKey("fk_ice_id_bt", iceID);
        fk_ice_id.references(iceTable.iceID);

        ForeignKeyLocal fk_option_id = tableSchema.addForeignKey(
                "fk_option_id_bt", optionID);
        fk_option_id.references(optionTable.optionID);
    }

    public SQLType[] allColumns() {
        return new SQLType[] {bacviewTextID, iceID, optionID, resourceID, equipmentID, bacviewScreenID, identifier};
    }
}
