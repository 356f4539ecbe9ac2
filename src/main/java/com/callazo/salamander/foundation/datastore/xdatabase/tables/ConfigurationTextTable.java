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
 *  The Table object that represents the configuration_text table.
 *
 *  This provides handles to configuration_text columns and lists all_column.
 *
 *  ConfigurationText table has the usual primary and foreign key constraints.
 *
 *  ConfigurationText table has three foreign keys:
 *      - fk_ice_id_ct references ice(ice_id)
 *      - fk_option_id_ct references option(option_id)
 *      - fk_conf_resid references resource(resource_id)
 */

public class ConfigurationTextTable {

    public TableSchema tableSchema;
    public LongColumn configurationTextID;
    public LongColumn iceID;
    public LongColumn optionID;
    public LongColumn resourceID;
    public StringColumn identifier;

    public ForeignKey resourceIDForeignKey;


    ConfigurationTextTable(DatabaseSchema schema, ICETable iceTable, OptionTable optionTable, ResourceTable resourceTable){
        tableSchema = schema.addTable("configuration_text");
        // The field is named configurationTextID but the database column is config_text_id, so
        // hand-written SQL must use the shorter name.
        configurationTextID  = tableSchema.addLongColumn("config_text_id");
        // Both ice_id and option_id are nullable, so a row may carry neither link; a null
        // foreign-key value is not checked in standard SQL.
        iceID = tableSchema.addLongColumn("ice_id", AllowNull.TRUE);
        optionID = tableSchema.addLongColumn("option_id", AllowNull.TRUE);
        resourceID = tableSchema.addLongColumn("resource_id");
        identifier = tableSchema.addStringColumn("identifier", 64);

        tableSchema.setAutoGenerate(configurationTextID);
        tableSchema.setPrimaryKey(configurationTextID);

        ForeignKeyLocal fk_ice_id = tableSchema.addForeignKey("fk_ice_id_ct", iceID);
        fk_ice_id.references(iceTable.iceID);

        ForeignKeyLocal fk_option_id = tableSchema.addForeignKey(
                "fk_option_id_ct", optionID);
        fk_option_id.references(optionTable.optionID);

        resourceIDForeignKey = tableSchema.addForeignKey("fk_conf_resid", resourceID).references(resourceTable.resourceID);

    }

    public SQLType[] allColumns() {
        return new SQLType[] {configurationTextID, iceID, optionID, resourceID, identifier};
    }
}
