package com.callazo.salamander.foundation.datastore.xdatabase.tables;

import com.callazo.green.addonsupport.xdatabase.AllowNull;
import com.callazo.green.addonsupport.xdatabase.DatabaseSchema;
import com.callazo.green.addonsupport.xdatabase.TableSchema;
import com.callazo.green.addonsupport.xdatabase.column.LongColumn;
import com.callazo.green.addonsupport.xdatabase.column.StringColumn;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;

public class PointListTable
{
    public TableSchema tableSchema;

    public LongColumn pointListID;
    public LongColumn iceID;
    public StringColumn identifier;
    public LongColumn optionID;

    /**
     * ICETable and OptionTable must be constructed first, since their key columns are read here.
     */
    PointListTable(DatabaseSchema schema, ICETable iceTable, OptionTable optionTable)
    {
        tableSchema = schema.addTable("point_list");
        pointListID = tableSchema.addLongColumn("point_list_id");
        // Both owner columns are declared with AllowNull.TRUE. In standard SQL a null foreign key
        // value is not checked, so a row can leave either owner empty.
        iceID = tableSchema.addLongColumn("ice_id", AllowNull.TRUE);
        optionID = tableSchema.addLongColumn("option_id", AllowNull.TRUE);
        identifier = tableSchema.addStringColumn("identifier", 64);

        tableSchema.setAutoGenerate(pointListID);
        tableSchema.setPrimaryKey(pointListID);

        tableSchema.addForeignKey("fk_ice_id_pl", iceID).references(iceTable.iceID);
        tableSchema.addForeignKey("fk_option_id_pl", optionID).references(optionTable.optionID);
    }

    public SQLType[] allColumns()
    {
        // identifier comes before optionID here, which is not the order of the constructor's add
        // calls.
        return new SQLType[] {pointListID, iceID, identifier, optionID};
    }
}
