/*
 * Registers the graphic table, which stores a named symbol as blob data along with a large-size
 * flag and an identifier. Its equipment, ice and option columns are each explicitly nullable. Each
 * of them gets a foreign key into EquipmentTable, ICETable or OptionTable, so a row can point at
 * any combination of those owners. All three referenced table objects must already be built, since
 * their key columns are read in the constructor. allColumns returns the eight handles in the order
 * they were added.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.tables;

import com.callazo.green.addonsupport.xdatabase.AllowNull;
import com.callazo.green.addonsupport.xdatabase.DatabaseSchema;
import com.callazo.green.addonsupport.xdatabase.TableSchema;
import com.callazo.green.addonsupport.xdatabase.column.BlobColumn;
import com.callazo.green.addonsupport.xdatabase.column.BoolColumn;
import com.callazo.green.addonsupport.xdatabase.column.LongColumn;
import com.callazo.green.addonsupport.xdatabase.column.StringColumn;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;

public class GraphicTable {

    public TableSchema tableSchema;

    public LongColumn graphicID;
    public LongColumn equipmentID;
    public LongColumn iceID;
    public StringColumn symbolName;
    public BlobColumn data;
    public BoolColumn largeSize;
    public LongColumn optionID;
    public StringColumn identifier;

    GraphicTable(DatabaseSchema schema, EquipmentTable equipmentEn, ICETable iceEn, OptionTable optionEn){
        tableSchema = schema.addTable("graphic");
        graphicID = tableSchema.addLongColumn("graphic_id");
        // The column is declared with AllowNull.TRUE so a graphic row can leave equipment_id
        // empty. ice_id and option_id below are declared the same way.
        equipmentID = tableSchema.addLongColumn("equipment_id",AllowNull.TRUE);
        iceID = tableSchema.addLongColumn("ice_id",AllowNull.TRUE);
        symbolName = tableSchema.addStringColumn("symbol_name",255);
        data = tableSchema.addBlobColumn("data_");
        largeSize = tableSchema.addBoolColumn("large_size");
        optionID = tableSchema.addLongColumn("option_id",AllowNull.TRUE);
        identifier = tableSchema.addStringColumn("identifier", 64);

        tableSchema.setAutoGenerate(graphicID);
        tableSchema.setPrimaryKey(graphicID);

        // The foreign keys are added only after the primary key is set. Their ForeignKey results
        // are not stored, so none of the three constraints can be reached through a field.
        tableSchema.addForeignKey("fk_equ_id_gr",equipmentID).references(equipmentEn.equipmentID);
        tableSchema.addForeignKey("fk_ice_id_gr",iceID).references(iceEn.iceID);
        tableSchema.addForeignKey("fk_option_id_gr",optionID).references(optionEn.optionID);
    }

    public SQLType[] allColumns(){
        return new SQLType[]{graphicID, equipmentID, iceID, symbolName, data, largeSize, optionID, identifier};
    }

}
