package com.callazo.salamander.foundation.datastore.xdatabase.tables;

import com.callazo.green.addonsupport.xdatabase.AllowNull;
import com.callazo.green.addonsupport.xdatabase.DatabaseSchema;
import com.callazo.green.addonsupport.xdatabase.ForeignKey;
import com.callazo.green.addonsupport.xdatabase.TableSchema;
import com.callazo.green.addonsupport.xdatabase.column.LongColumn;
import com.callazo.green.addonsupport.xdatabase.column.StringColumn;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;

public class ProgramSpecTable
{
    public TableSchema tableSchema;
    public LongColumn programSpecID;
    public LongColumn option;
    public LongColumn resource;
    public StringColumn identifier;
    public LongColumn ice;
    public ForeignKey iceForeignKey;
    public ForeignKey optionForeignKey;

    /**
     * The ICETable and OptionTable passed in must already be constructed, since their key columns
     * are read for the references.
     */
    public ProgramSpecTable(DatabaseSchema schema, ICETable iceTable, OptionTable optionTable)
    {
        tableSchema = schema.addTable("program_spec");

        programSpecID = tableSchema.addLongColumn("program_spec_id");
        ice = tableSchema.addLongColumn("ice_id", AllowNull.TRUE);
        option = tableSchema.addLongColumn("option_id", AllowNull.TRUE);
        // All three link columns allow null. resource_id gets no foreign key here, so the schema
        // does not check its values against resource_.
        resource = tableSchema.addLongColumn("resource_id", AllowNull.TRUE);
        identifier = tableSchema.addStringColumn("identifier", 64);

        iceForeignKey = tableSchema.addForeignKey("fk_ice_id_ps", ice).references(iceTable.iceID);
        optionForeignKey = tableSchema.addForeignKey("fk_option_id_ps", option).references(optionTable.optionID);

        tableSchema.setPrimaryKey(programSpecID);
        tableSchema.setAutoGenerate(programSpecID);
    }

    public SQLType[] allColumns()
    {
        // The array order is option, resource, identifier, ice, which differs from the
        // constructor's add order. Positional code must follow this array.
        return new SQLType[] {programSpecID, option, resource, identifier, ice};
    }
}
