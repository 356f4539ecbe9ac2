package com.callazo.salamander.foundation.datastore.xdatabase.tables;

import com.callazo.green.addonsupport.xdatabase.DatabaseSchema;
import com.callazo.green.addonsupport.xdatabase.ForeignKey;
import com.callazo.green.addonsupport.xdatabase.TableSchema;
import com.callazo.green.addonsupport.xdatabase.column.BoolColumn;
import com.callazo.green.addonsupport.xdatabase.column.LongColumn;
import com.callazo.green.addonsupport.xdatabase.column.StringColumn;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;

public class OptionTable
{
    public TableSchema tableSchema;

    public LongColumn     optionID;
    public StringColumn   referenceName;
    public LongColumn     resourceID;
    public BoolColumn     isDefault;
    public LongColumn     iceID;
    public LongColumn     sortOrder;
    public BoolColumn     publish;
    public BoolColumn     breaksZNRules;

    public ForeignKey iceForeignKey;
    public ForeignKey resourceIDForeignKey;

    /**
     * ICETable and ResourceTable must be built first, since their key columns are read to set
     * where the references point.
     */
    OptionTable(DatabaseSchema schema, ICETable iceTable, ResourceTable resourceTable)
    {
        // The table name ends in an underscore, so queries must name option_, not option.
        tableSchema = schema.addTable("option_");
        optionID = tableSchema.addLongColumn("option_id");
        referenceName = tableSchema.addStringColumn("reference_name", 255);
        resourceID = tableSchema.addLongColumn("resource_id");
        iceID = tableSchema.addLongColumn("ice_id");
        isDefault = tableSchema.addBoolColumn("is_default");
        sortOrder = tableSchema.addLongColumn("sort_order");
        publish = tableSchema.addBoolColumn("publish");
        breaksZNRules = tableSchema.addBoolColumn("breaks_zn_rules");

        tableSchema.setAutoGenerate(optionID);
        tableSchema.setPrimaryKey(optionID);

        iceForeignKey = tableSchema.addForeignKey("fk_ice_id_op", iceID).references(iceTable.iceID);
        resourceIDForeignKey = tableSchema.addForeignKey("fk_res_id_op", resourceID).references(resourceTable.resourceID);
    }

    public SQLType[] allColumns()
    {
        // The array lists isDefault before iceID, which is not the order the constructor adds them
        // in. Code that pairs array positions with values must follow this order.
        return new SQLType[] {optionID, referenceName, resourceID, isDefault, iceID, sortOrder, publish, breaksZNRules};
    }
}
