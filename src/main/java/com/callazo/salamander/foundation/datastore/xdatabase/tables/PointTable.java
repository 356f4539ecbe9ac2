package com.callazo.salamander.foundation.datastore.xdatabase.tables;

import com.callazo.green.addonsupport.xdatabase.AllowNull;
import com.callazo.green.addonsupport.xdatabase.DatabaseSchema;
import com.callazo.green.addonsupport.xdatabase.ForeignKey;
import com.callazo.green.addonsupport.xdatabase.TableSchema;
import com.callazo.green.addonsupport.xdatabase.column.BoolColumn;
import com.callazo.green.addonsupport.xdatabase.column.LongColumn;
import com.callazo.green.addonsupport.xdatabase.column.StringColumn;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;

public class PointTable
{
    public TableSchema tableSchema;

    public LongColumn pointID;
    public LongColumn resourceID;
    public StringColumn type;
    public BoolColumn isTrend;
    public BoolColumn isAlarmBoolean;
    public BoolColumn showOnGraphic;
    public LongColumn pointListID;

    public ForeignKey pointListForeignKey;
    public ForeignKey resourceIDForeignKey;

    /**
     * PointListTable and ResourceTable must be built before this one, because their key columns
     * are read for the references.
     */
    PointTable(DatabaseSchema schema, PointListTable pointListTable, ResourceTable resourceTable)
    {
        tableSchema = schema.addTable("point");
        pointID = tableSchema.addLongColumn("point_id");
        resourceID = tableSchema.addLongColumn("resource_id");
        // type is limited to 50 characters.
        type = tableSchema.addStringColumn("type_", 50);
        isTrend = tableSchema.addBoolColumn("is_trend");
        isAlarmBoolean = tableSchema.addBoolColumn("is_alarm_boolean");
        showOnGraphic = tableSchema.addBoolColumn("show_on_graphic");
        // point_list_id allows null, so a point can exist without belonging to any list.
        // resource_id is declared without AllowNull.TRUE.
        pointListID = tableSchema.addLongColumn("point_list_id", AllowNull.TRUE);

        tableSchema.setAutoGenerate(pointID);
        tableSchema.setPrimaryKey(pointID);

        pointListForeignKey = tableSchema.addForeignKey("fk_point_list", pointListID).references(pointListTable.pointListID);
        resourceIDForeignKey = tableSchema.addForeignKey("fk_point_resid", resourceID).references(resourceTable.resourceID);
    }

    public SQLType[] allColumns()
    {
        // Array order matches the order in which the constructor adds the columns.
        return new SQLType[] {pointID, resourceID, type, isTrend, isAlarmBoolean, showOnGraphic, pointListID};
    }
}
