/*
 * Registers logic, which stores a named symbol as blob data with a type string of up to 255
 * characters and a 64-character identifier. A row can be tied to an ICE entry, an option and an
 * equipment row through three explicitly nullable columns. Each of those columns is backed by a
 * foreign key kept in a public field. The constructor takes ICETable, OptionTable and
 * EquipmentTable in that order, and all three must already be built.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.tables;

import com.callazo.green.addonsupport.xdatabase.AllowNull;
import com.callazo.green.addonsupport.xdatabase.DatabaseSchema;
import com.callazo.green.addonsupport.xdatabase.ForeignKey;
import com.callazo.green.addonsupport.xdatabase.TableSchema;
import com.callazo.green.addonsupport.xdatabase.column.BlobColumn;
import com.callazo.green.addonsupport.xdatabase.column.LongColumn;
import com.callazo.green.addonsupport.xdatabase.column.StringColumn;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;

public class LogicTable {
    public TableSchema tableSchema;

    public LongColumn logicID;
    public LongColumn iceID;
    public StringColumn type;
    public StringColumn symbolName;
    public BlobColumn data;
    public LongColumn optionID;
    public LongColumn equipmentID;

    public StringColumn identifier;

    public ForeignKey equipmentForeignKey;
    public ForeignKey optionForeignKey;
    public ForeignKey iceForeignKey;

    LogicTable(DatabaseSchema schema, ICETable iceEn, OptionTable optionEn, EquipmentTable equipmentEn){
        tableSchema = schema.addTable("logic");
        logicID = tableSchema.addLongColumn("logic_id");
        iceID = tableSchema.addLongColumn("ice_id",AllowNull.TRUE);
        type = tableSchema.addStringColumn("type_",255);
        symbolName = tableSchema.addStringColumn("symbol_name",255);
        data = tableSchema.addBlobColumn("data_");
        optionID = tableSchema.addLongColumn("option_id",AllowNull.TRUE);
        equipmentID = tableSchema.addLongColumn("equipment_id",AllowNull.TRUE);
        identifier = tableSchema.addStringColumn("identifier",64);

        tableSchema.setAutoGenerate(logicID);
        tableSchema.setPrimaryKey(logicID);
        // The keys are added only after the primary key is set. Each referenced column is read
        // from the table object passed in, so a null argument stops registration here.
        iceForeignKey = tableSchema.addForeignKey("fk_ice_id_lg",iceID).references(iceEn.iceID);
        optionForeignKey = tableSchema.addForeignKey("fk_option_id_lg",optionID).references(optionEn.optionID);
        equipmentForeignKey = tableSchema.addForeignKey("fk_equ_id_lg",equipmentID).references(equipmentEn.equipmentID);
    }

    /**
     * In this array identifier comes before equipmentID, the reverse of the order the columns were
     * added. Code that matches values to positions must follow this order.
     */
    public SQLType[] allColumns(){
        return new SQLType[]{logicID, iceID, type, symbolName, data, optionID, identifier, equipmentID};
    }
}
