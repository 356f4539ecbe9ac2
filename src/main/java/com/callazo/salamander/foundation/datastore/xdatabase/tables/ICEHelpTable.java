/*
 * Registers ice_help, whose rows attach a resource row to an ICE entry, an option, or both. The
 * ice_id and option_id columns are explicitly nullable. The constructor adds three foreign keys,
 * into ICETable, OptionTable and ResourceTable, but keeps only the resource key in a field.
 * allColumns returns the four handles in the order they were added.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.tables;

import com.callazo.green.addonsupport.xdatabase.AllowNull;
import com.callazo.green.addonsupport.xdatabase.DatabaseSchema;
import com.callazo.green.addonsupport.xdatabase.ForeignKey;
import com.callazo.green.addonsupport.xdatabase.TableSchema;
import com.callazo.green.addonsupport.xdatabase.column.LongColumn;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;

public class ICEHelpTable {
    public TableSchema tableSchema;

    public LongColumn iceHelpID;
    public LongColumn iceID;
    public LongColumn optionID;
    public LongColumn resourceID;

    public ForeignKey resourceIDForeignKey;

    /**
     * The parameters come in the order option, ice, resource, which differs from the order in
     * which the columns are added. Callers must still pass them in this parameter order.
     */
    ICEHelpTable(DatabaseSchema schema, OptionTable optionEn, ICETable iceEn, ResourceTable resourceEn){
        tableSchema = schema.addTable("ice_help");
        iceHelpID = tableSchema.addLongColumn("ice_help_id");
        iceID = tableSchema.addLongColumn("ice_id", AllowNull.TRUE);
        optionID = tableSchema.addLongColumn("option_id", AllowNull.TRUE);
        resourceID = tableSchema.addLongColumn("resource_id");

        tableSchema.setAutoGenerate(iceHelpID);
        tableSchema.setPrimaryKey(iceHelpID);

        tableSchema.addForeignKey("fk_ice_id_ih",iceID).references(iceEn.iceID);
        tableSchema.addForeignKey("fk_option_id_ih",optionID).references(optionEn.optionID);
        // This is the only ForeignKey the class stores, so it is the only constraint on ice_help
        // reachable from outside.
        resourceIDForeignKey = tableSchema.addForeignKey("fk_resource_id",
                resourceID).references(resourceEn.resourceID);
    }

    public SQLType[] allColumns(){
        return new SQLType[]{iceHelpID, iceID, optionID, resourceID};
    }
}
