/*
 * Maps equipment category rows in the cross database to EquipmentCategoryDef objects and back, and
 * creates, saves, deletes and queries them. Creating a category first stores its description as a
 * new resource through ResourceMapper. It then inserts the category row pointing at that resource
 * and copies the returned ID onto the object. Inserts and updates share one set of column
 * assignments. Every finder passes its query to selectSingle or selectMultiple, which run it
 * inside a query task and turn each row into a definition through extractEquipmentCategoryDef.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objectmapping;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.addonsupport.xdatabase.DatabaseReadAccess;
import com.callazo.green.addonsupport.xdatabase.Query;
import com.callazo.green.addonsupport.xdatabase.QueryTask;
import com.callazo.green.addonsupport.xdatabase.Result;
import com.callazo.green.addonsupport.xdatabase.dsl.SetExpression;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentCategoryDef;
import com.callazo.salamander.foundation.datastore.definitions.ResourceDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objects.EquipmentCategoryDefInstance;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class EquipmentCategoryMapper {

    /**
     * Helper function to extract a {@link EquipmentCategoryDef} from the xDB results
     *
     * @param database   reference to the XDB
     * @param res        results from a previously executed xDB query
     * @return A populated {@link EquipmentCategoryDef}
     * @throws DatabaseException if there is a problem pulling data from the results
     */
    public static EquipmentCategoryDef extractEquipmentCategoryDef(SALCrossDatabase database, Result res) throws DatabaseException {
        // Reads the row that res is already on, so the caller must have called next() first; every
        // column comes from that one row and nothing here moves the cursor.
        EquipmentCategoryDefInstance equipmentCategorydef =  new EquipmentCategoryDefInstance(database);
        equipmentCategorydef.setID(res.get(database.equipmentCategoryTable.equipmentCategoryID));
        equipmentCategorydef.setReferenceName(res.get(database.equipmentCategoryTable.referenceName));
        // The resource ID and sort order are read back with longValue(), matching the long values
        // they are written from.
        equipmentCategorydef.setResourceID(res.get(database.equipmentCategoryTable.resourceID).longValue());
        equipmentCategorydef.setSortOrder(res.get(database.equipmentCategoryTable.sortOrder).longValue());
        equipmentCategorydef.setPublish(res.get(database.equipmentCategoryTable.publish));

        return equipmentCategorydef;
    }

    /**
     * creates an equipment category def
     * 
     * @param database reference to the XDB
     * @param referenceName reference name
     * @param locale locale of this new category
     * @param categoryDesc the new category description
     * @param sortOrder the sort order for this category
     * @param publish whether to publish this category
     * @return populated equipment category def
     * @throws DatabaseException if there's an exception adding the equipment category def
     */
    public static EquipmentCategoryDef createEquipmentCategoryDef(SALCrossDatabase database,
                                                              String referenceName,
                                                              Locale locale,
                                                              String categoryDesc,
                                                              long sortOrder,
                                                              boolean publish
                                                              ) throws DatabaseException {
        // The object is filled in memory first; its ID stays unset until add inserts the row.
        EquipmentCategoryDefInstance equipmentCategorydef =  new EquipmentCategoryDefInstance(database);
        equipmentCategorydef.setReferenceName(referenceName);
        //create new resource holding the category description
        ResourceDef resourceDef = ResourceMapper.createResourceDef(database, locale, categoryDesc, null);
        // The resource is written before the category row so that its ID can go into the
        // category's resourceID column; if creating the resource throws, no category row has been
        // inserted yet.
        long resourceID = resourceDef.getID();
        equipmentCategorydef.setResourceID(resourceID);
        equipmentCategorydef.setSortOrder(sortOrder);
        equipmentCategorydef.setPublish(publish);

        // Insert only after every field is set, because the column assignments are read from the
        // object's current values.
        add(database, equipmentCategorydef);

        return equipmentCategorydef;
    }

    private static void add(SALCrossDatabase database, EquipmentCategoryDefInstance definition) throws DatabaseException {
        // The Number returned by insert is narrowed with longValue() and stored on the object, so
        // the definition handed back by createEquipmentCategoryDef carries its database ID.
        Number id = database.insert(buildInsertOrUpdateExpression(database, definition));
        definition.setID(id.longValue());
    }

    public static void save(SALCrossDatabase database, EquipmentCategoryDef definition) throws DatabaseException{
        // Reuses the insert assignments, which leave out the ID column, so the ID only picks the
        // row in the where clause and is never rewritten by save.
        database.execute(database.buildUpdate(buildInsertOrUpdateExpression(database,definition))
                .where(database.equipmentCategoryTable.equipmentCategoryID.eq(definition.getID())));
    }

    private static SetExpression[] buildInsertOrUpdateExpression(SALCrossDatabase database, EquipmentCategoryDef definition){
        // Holds the four columns written by both add and save; a field missing here is neither
        // inserted nor updated.
        return new SetExpression[]{
            database.equipmentCategoryTable.referenceName.set(definition.getReferenceName()),
            database.equipmentCategoryTable.resourceID.set(definition.getResourceID()),
            database.equipmentCategoryTable.sortOrder.set(definition.getSortOrder()),
            database.equipmentCategoryTable.publish.set(definition.isPublish())
        };
    }

    public static void delete(SALCrossDatabase database, long id) throws DatabaseException {
        // Removes only the category row with this ID; the resource created for its description is
        // not deleted by this method.
        database.execute(database.buildDelete(database.equipmentCategoryTable.tableSchema)
                .where(database.equipmentCategoryTable.equipmentCategoryID.eq(id)));
    }

    public static List<EquipmentCategoryDef> findAllSorted(SALCrossDatabase database) {
        return selectMultiple(database,
                database.buildSelect(database.equipmentCategoryTable.allColumns())
                .orderBy(database.equipmentCategoryTable.sortOrder.asc()));
    }

    public static List<EquipmentCategoryDef> findAllPublishedSorted(SALCrossDatabase database) {
        // The boolean publish column alone is the where condition, so only rows with publish set
        // come back, lowest sort order first.
        return selectMultiple(database,
                database.buildSelect(database.equipmentCategoryTable.allColumns())
                .where(database.equipmentCategoryTable.publish)
                .orderBy(database.equipmentCategoryTable.sortOrder.asc()));
    }

    public static EquipmentCategoryDef findByID(SALCrossDatabase database, long id){
        return selectSingle(database,
                database.buildSelect(database.equipmentCategoryTable.allColumns())
                .where(database.equipmentCategoryTable.equipmentCategoryID.eq(id)));
    }

    public static EquipmentCategoryDef findByResource(SALCrossDatabase database, long resourceID){
        return selectSingle(database,
                database.buildSelect(database.equipmentCategoryTable.allColumns())
                .where(database.equipmentCategoryTable.resourceID.eq(resourceID)));
    }

    public static EquipmentCategoryDef findByReferenceName(SALCrossDatabase database, String referenceName){
        // Only one row is read, so if several categories share a reference name, the first row the
        // query returns is the one mapped.
        return selectSingle(database,
                database.buildSelect(database.equipmentCategoryTable.allColumns())
                .where(database.equipmentCategoryTable.referenceName.eq(referenceName)));
    }

    private static EquipmentCategoryDef selectSingle(SALCrossDatabase database, Query query){
        try {
        return database.runQuery(new QueryTask<EquipmentCategoryDef>() {
            @Override
            public EquipmentCategoryDef execute(DatabaseReadAccess db) throws DatabaseException {
                Result res = db.execute(query);
                // No matching row yields null, not an exception.
                if (!res.next()) return null;
                return extractEquipmentCategoryDef(database, res);
                }
            });
        } catch (DatabaseException e) {
            // A failed query is printed and falls through to return null, so callers get the same
            // null as for a missing row.
            e.printStackTrace();
        }
        return null;
    }

    private static List<EquipmentCategoryDef> selectMultiple(SALCrossDatabase database, Query query){
        try {
            return database.runQuery(new QueryTask<List<EquipmentCategoryDef>>() {
                @Override
                public List<EquipmentCategoryDef> execute(DatabaseReadAccess db) throws DatabaseException {
                    // A fresh list is built on each run, so a query with no rows gives an empty
                    // list the caller can still add to.
                    List<EquipmentCategoryDef> definitions = new ArrayList<>();
                    Result res = db.execute(query);
                    while(res.next()){
                        EquipmentCategoryDef definition = extractEquipmentCategoryDef(database, res);
                        definitions.add(definition);
                    }
                    return definitions;
                }
            });
        } catch (DatabaseException e) {
            e.printStackTrace();
        }
        // On failure the immutable shared empty list is returned, so adding to it throws
        // UnsupportedOperationException.
        return Collections.emptyList();
    }
}
