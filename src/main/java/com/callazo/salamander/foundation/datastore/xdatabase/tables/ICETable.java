/*
 * Registers the ice table, whose rows hold a reference name, a sort order and a set of flags:
 * default selected, hidden, has option, publish, breaks ZN rules, and the spec and engineering
 * display flags. Each row links to a category and a resource through two foreign keys, both kept
 * in public fields. The category column is explicitly nullable, so a row may have no category. The
 * graphic, ice_help, link, logic, logic_unit and globaliceref tables all read iceID from an
 * instance of this class. It therefore has to be built after ICECategoryTable and ResourceTable
 * but before those tables.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.tables;

import com.callazo.green.addonsupport.xdatabase.AllowNull;
import com.callazo.green.addonsupport.xdatabase.DatabaseSchema;
import com.callazo.green.addonsupport.xdatabase.ForeignKey;
import com.callazo.green.addonsupport.xdatabase.TableSchema;
import com.callazo.green.addonsupport.xdatabase.column.BoolColumn;
import com.callazo.green.addonsupport.xdatabase.column.LongColumn;
import com.callazo.green.addonsupport.xdatabase.column.StringColumn;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;

public class ICETable {

    public TableSchema tableSchema;

    public LongColumn iceID;
    public StringColumn referenceName;
    public BoolColumn isDefaultSelected;
    public BoolColumn isHidden;
    public LongColumn iceCategoryID;
    public LongColumn resourceID;
    public LongColumn sortOrder;
    public BoolColumn showInSpec;
    public BoolColumn showInEngineering;
    public BoolColumn hasOption;
    public BoolColumn publish;
    public BoolColumn breaksZNRules;

    public ForeignKey iceCategoryForeignKey;
    public ForeignKey resourceIDForeignKey;

    /**
     * iceCategoryEn and resourceEn are read only when the foreign keys are added, which happens
     * after the columns and primary key are registered. A null argument therefore throws
     * NullPointerException once the table is already partly defined.
     */
    ICETable(DatabaseSchema schema, ICECategoryTable iceCategoryEn, ResourceTable resourceEn){
        tableSchema = schema.addTable("ice");
        iceID = tableSchema.addLongColumn("ice_id");
        referenceName = tableSchema.addStringColumn("reference_name",255);
        isDefaultSelected = tableSchema.addBoolColumn("isdefaultselected");
        isHidden = tableSchema.addBoolColumn("is_hidden");
        // Declared with AllowNull.TRUE, so an ice row may leave its category unset even though a
        // foreign key is attached to the column.
        iceCategoryID = tableSchema.addLongColumn("ice_category_id", AllowNull.TRUE);
        resourceID = tableSchema.addLongColumn("resource_id");
        sortOrder = tableSchema.addLongColumn("sort_order");
        showInSpec = tableSchema.addBoolColumn("show_in_spec");
        showInEngineering = tableSchema.addBoolColumn("showinengineering");
        hasOption = tableSchema.addBoolColumn("has_option");
        publish = tableSchema.addBoolColumn("publish");
        breaksZNRules = tableSchema.addBoolColumn("breaks_zn_rules");
        tableSchema.setAutoGenerate(iceID);
        tableSchema.setPrimaryKey(iceID);
        iceCategoryForeignKey = tableSchema.addForeignKey("fk_ice_category_id",
                iceCategoryID).references(iceCategoryEn.iceCategoryID);
        resourceIDForeignKey = tableSchema.addForeignKey("fk_ice_resid",resourceID).references(resourceEn.resourceID);
    }

    /**
     * Returns a new array of all twelve handles, in the order they were added.
     */
    public SQLType[] allColumns(){
        return new SQLType[]{iceID, referenceName, isDefaultSelected, isHidden, iceCategoryID, resourceID, sortOrder,
                showInSpec, showInEngineering, hasOption, publish, breaksZNRules};
    }
}
