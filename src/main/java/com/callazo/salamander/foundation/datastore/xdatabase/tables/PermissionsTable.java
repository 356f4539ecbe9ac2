package com.callazo.salamander.foundation.datastore.xdatabase.tables;

import com.callazo.green.addonsupport.xdatabase.DatabaseSchema;
import com.callazo.green.addonsupport.xdatabase.ForeignKey;
import com.callazo.green.addonsupport.xdatabase.TableSchema;
import com.callazo.green.addonsupport.xdatabase.column.BoolColumn;
import com.callazo.green.addonsupport.xdatabase.column.LongColumn;
import com.callazo.green.addonsupport.xdatabase.column.StringColumn;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;

public class PermissionsTable
{
    public TableSchema tableSchema;

    public LongColumn permissionsID;
    public LongColumn equipmentID;
    public StringColumn fileType;
    public BoolColumn permitUpload;
    public BoolColumn permitDownload;
    public BoolColumn permitViewLogic;
    public BoolColumn permitEdit;

    public ForeignKey equipmentForeignKey;

    /**
     * Requires an already-built EquipmentTable, because its equipmentID column is read for the
     * reference.
     */
    PermissionsTable(DatabaseSchema schema, EquipmentTable equipmentTable)
    {
        tableSchema = schema.addTable("permissions");
        permissionsID = tableSchema.addLongColumn("permissions_id");
        equipmentID = tableSchema.addLongColumn("equipment_id");
        // File type strings are limited to 15 characters.
        fileType = tableSchema.addStringColumn("file_type", 15);
        permitUpload = tableSchema.addBoolColumn("permit_upload");
        permitDownload = tableSchema.addBoolColumn("permit_download");
        permitViewLogic = tableSchema.addBoolColumn("permit_view_logic");
        permitEdit = tableSchema.addBoolColumn("permit_edit");

        tableSchema.setAutoGenerate(permissionsID);
        tableSchema.setPrimaryKey(permissionsID);

        // The constraint is named fk_perm_eq_id. It is stored in equipmentForeignKey, so callers
        // can refer to it after the schema is built.
        equipmentForeignKey = tableSchema.addForeignKey("fk_perm_eq_id", equipmentID).references(equipmentTable.equipmentID);
    }

    public SQLType[] allColumns()
    {
        // The array follows the constructor's column order: key, owner, type, then the four
        // permission flags.
        return new SQLType[] {permissionsID, equipmentID, fileType, permitUpload, permitDownload, permitViewLogic, permitEdit};    }
}
