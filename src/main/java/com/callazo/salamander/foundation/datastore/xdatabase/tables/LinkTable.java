/*
 * Registers link, whose rows connect two ICE entries, one through link_from_ice_id and one through
 * link_to_ice_id, and label the link with a type string of up to 255 characters. Both endpoint
 * columns get foreign keys to the same iceID column of the given ICETable. The returned ForeignKey
 * objects are not kept.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.tables;

import com.callazo.green.addonsupport.xdatabase.DatabaseSchema;
import com.callazo.green.addonsupport.xdatabase.TableSchema;
import com.callazo.green.addonsupport.xdatabase.column.LongColumn;
import com.callazo.green.addonsupport.xdatabase.column.StringColumn;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;

public class LinkTable {
    public TableSchema tableSchema;

    public LongColumn linkID;
    public LongColumn linkFromIceID;
    public LongColumn linkToIceID;
    public StringColumn type;

    LinkTable(DatabaseSchema schema, ICETable iceEn){
        tableSchema = schema.addTable("link");
        linkID = tableSchema.addLongColumn("link_id");
        linkFromIceID = tableSchema.addLongColumn("link_from_ice_id");
        linkToIceID = tableSchema.addLongColumn("link_to_ice_id");
        type = tableSchema.addStringColumn("type_",255);

        tableSchema.setAutoGenerate(linkID);
        tableSchema.setPrimaryKey(linkID);

        // Each endpoint column needs its own constraint, so two keys with different names target
        // the same referenced column.
        tableSchema.addForeignKey("fk_link_from_ice_id", linkFromIceID).references(iceEn.iceID);
        tableSchema.addForeignKey("fk_link_to_ice_id", linkToIceID).references(iceEn.iceID);
    }

    /**
     * Returns the four handles in the order they were added.
     */
    public SQLType[] allColumns(){
        return new SQLType[]{linkID, linkFromIceID, linkToIceID, type};
    }
}
