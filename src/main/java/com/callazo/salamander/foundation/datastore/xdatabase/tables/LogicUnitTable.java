/*
 * Registers logic_unit, whose rows hold an expression of up to 255 characters and a conversion
 * method name of up to 50 characters for one ICE entry. The ICE entry is referenced through a
 * foreign key into the iceID column of the given ICETable, and the key object is not kept.
 * allColumns returns the four handles in the order they were added.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.tables;

import com.callazo.green.addonsupport.xdatabase.DatabaseSchema;
import com.callazo.green.addonsupport.xdatabase.TableSchema;
import com.callazo.green.addonsupport.xdatabase.column.LongColumn;
import com.callazo.green.addonsupport.xdatabase.column.StringColumn;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;

public class LogicUnitTable {
    public TableSchema tableSchema;

    public LongColumn unitID;
    public LongColumn iceID;
    public StringColumn expression;
    public StringColumn conversionMethod;

    LogicUnitTable(DatabaseSchema schema, ICETable iceEn){
        tableSchema = schema.addTable("logic_unit");
        unitID = tableSchema.addLongColumn("unit_id");
        // Unlike the ice_id columns in logic, graphic and ice_help, this one is added without an
        // AllowNull argument.
        iceID = tableSchema.addLongColumn("ice_id");
        expression = tableSchema.addStringColumn("expression",255);
        conversionMethod = tableSchema.addStringColumn("conversion_method",50);

        tableSchema.setAutoGenerate(unitID);
        tableSchema.setPrimaryKey(unitID);

        tableSchema.addForeignKey("fk_ice_id_lu", iceID).references(iceEn.iceID);
    }

    public SQLType[] allColumns(){
        return new SQLType[]{unitID, iceID, expression, conversionMethod};
    }
}
