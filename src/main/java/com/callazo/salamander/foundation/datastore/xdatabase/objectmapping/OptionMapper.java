/*
 * Maps option rows to OptionDef objects and back. Each finder builds a Query and hands it to
 * selectSingle or selectMultiple. Those run it inside database.runQuery and turn each row into an
 * OptionDefInstance through extractOptionDef. Inserts and updates share
 * buildInsertOrUpdateExpression, so both write the same seven columns. Creating an option also
 * creates its display-name resource and flags and saves the owning ICE before the option row is
 * inserted. Read failures are printed and become null or an empty list, while write failures
 * propagate as DatabaseException.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objectmapping;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.addonsupport.xdatabase.DatabaseReadAccess;
import com.callazo.green.addonsupport.xdatabase.Query;
import com.callazo.green.addonsupport.xdatabase.QueryTask;
import com.callazo.green.addonsupport.xdatabase.Result;
import com.callazo.green.addonsupport.xdatabase.Update;
import com.callazo.green.addonsupport.xdatabase.dsl.SetExpression;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.ICEDef;
import com.callazo.salamander.foundation.datastore.definitions.OptionDef;
import com.callazo.salamander.foundation.datastore.definitions.ResourceDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objects.OptionDefInstance;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class OptionMapper {
    /**
     * Copies the row the Result currently points at into a new OptionDefInstance. The caller must
     * already have advanced the cursor with next(), as selectSingle and selectMultiple do, and no
     * further row is read.
     */
    public static OptionDef extractOptionDef(SALCrossDatabase database,
                                             Result result) throws DatabaseException {
        OptionDefInstance target = new OptionDefInstance(database);
        target.setID(result.get(database.optionTable.optionID));
        target.setReferenceName(result.get(database.optionTable.referenceName));
        target.setResourceID(result.get(database.optionTable.resourceID));
        target.setIsDefault(result.get(database.optionTable.isDefault));
        target.setICEID(result.get(database.optionTable.iceID));
        target.setSortOrder(result.get(database.optionTable.sortOrder));
        target.setPublish(result.get(database.optionTable.publish));
        target.setBreaksZNRules(result.get(database.optionTable.breaksZNRules));
        return target;
    }

    public static OptionDef createOptionDef(SALCrossDatabase database, String referenceName, Locale locale,
                                            String displayName, ICEDef iceDef, boolean isDefault, long sortorder,
                                            boolean publish, boolean breaksZNRules) throws DatabaseException {
        OptionDefInstance optionDef = new OptionDefInstance(database);
        optionDef.setICE(iceDef);
        // The display name lives in a separate resource in the given locale. It is created first
        // because the option keeps only that resource's ID.
        ResourceDef resourceDef = ResourceMapper.createResourceDef(database, locale, displayName, null);
        long resourceID = resourceDef.getID();
        optionDef.setResourceID(resourceID);
        optionDef.setReferenceName(referenceName);
        optionDef.setSortOrder(sortorder);
        optionDef.setIsDefault(isDefault);
        optionDef.setPublish(publish);
        optionDef.setBreaksZNRules(breaksZNRules);
        iceDef.setHasOption(true);
        ICEMapper.save(database, iceDef);
        add(database, optionDef);
        // Reached only after add has succeeded. If the insert throws, no equipment version is
        // incremented.
        optionDef.incrementEquipmentVersions();
        return optionDef;
    }

    /**
     * Stores the Number returned by insert as the instance's ID. The ID column itself is not among
     * the values written.
     */
    private static void add(SALCrossDatabase database, OptionDefInstance target) throws DatabaseException {
        Number number = database.insert(buildInsertOrUpdateExpression(database, target));
        target.setID(number.longValue());
    }

    /**
     * Rewrites every column from buildInsertOrUpdateExpression on the row whose optionID matches
     * the target's ID. The ID itself is never changed.
     */
    public static void save(SALCrossDatabase database, OptionDef target) throws DatabaseException {
        Update update = database.buildUpdate(buildInsertOrUpdateExpression(database, target))
                .where(database.optionTable.optionID.eq(target.getID()));
        database.execute(update);
    }

    private static SetExpression[] buildInsertOrUpdateExpression(SALCrossDatabase database,
                                                                 OptionDef target) {
        // Shared by add and save so inserts and updates stay in step. A new column needs its
        // setter here and its read in extractOptionDef.
        return new SetExpression[]{
                database.optionTable.referenceName.set(target.getReferenceName()),
                database.optionTable.resourceID.set(target.getResourceID()),
                database.optionTable.isDefault.set(target.isDefault()),
                database.optionTable.iceID.set(target.getICEID()),
                database.optionTable.sortOrder.set(target.getSortOrder()),
                database.optionTable.publish.set(target.isPublish()),
                database.optionTable.breaksZNRules.set(target.breaksZNRules())};
    }

    /**
     * Removes only the option row. The resource and ICE flag written by createOptionDef are not
     * touched here.
     */
    public static void delete(SALCrossDatabase database, long ID) throws DatabaseException {
        Update update =
                database.buildDelete(database.optionTable.tableSchema)
                        .where(database.optionTable.optionID.eq(ID));
        database.execute(update);
    }

    //Helper Finders and Selection Functions
    public static List<OptionDef> findAll(SALCrossDatabase database) {
        return selectMultiple(database, database.buildSelect(database.optionTable.allColumns()));
    }

    public static OptionDef findByID(SALCrossDatabase database, Long optionID) {
        // A null ID returns null without running a query, the same result as an ID with no
        // matching row.
        if (optionID == null) {
            return null;
        }
        Query query = database.buildSelect(database.optionTable.allColumns())
                .where(database.optionTable.optionID.eq(optionID));

        return selectSingle(database, query);
    }

    public static List<OptionDef> findByICEIDSorted(SALCrossDatabase database, long iceID) {
        Query query = database.buildSelect(database.optionTable.allColumns())
                .where(database.optionTable.iceID.eq(iceID))
                .orderBy(database.optionTable.sortOrder.asc());

        return selectMultiple(database, query);
    }

    public static List<OptionDef> findByICEIDandPublishedSorted(SALCrossDatabase database, long iceID) {
        // The boolean publish column serves directly as the second condition, so only published
        // options come back, in ascending sortOrder.
        Query query = database.buildSelect(database.optionTable.allColumns())
                .where(database.optionTable.iceID.eq(iceID).and(database.optionTable.publish)) //publish == true
                .orderBy(database.optionTable.sortOrder.asc());
        return selectMultiple(database, query);
    }

    public static OptionDef findByReferenceNameAndEquipmentID(SALCrossDatabase database, String referenceName, long equipmentID) {
        // Joins option to ICE, ICE to ICE category and category to equipment through their foreign
        // keys, so an option can be matched by the equipment it belongs to. Only the first
        // matching row is returned.
        Query query = database.buildSelect(database.optionTable.allColumns())
                .joinUsing(database.optionTable.iceForeignKey, database.iceTable.iceCategoryForeignKey, database.iceCategoryTable.equipmentForeignKey)
                .where(database.equipmentTable.equipmentID.eq(equipmentID)
                        .and(database.optionTable.referenceName.eq(referenceName)));
        return selectSingle(database, query);
    }

    public static List<OptionDef> findByEquipmentID(SALCrossDatabase database, long equipmentID) {
        Query query = database.buildSelect(database.optionTable.allColumns())
                .joinUsing(database.optionTable.iceForeignKey, database.iceTable.iceCategoryForeignKey, database.iceCategoryTable.equipmentForeignKey)
                .where(database.equipmentTable.equipmentID.eq(equipmentID));
        return selectMultiple(database, query);
    }

    public static OptionDef findGlobalIceOptionByReferenceName(SALCrossDatabase database, String optionReference, long iceId) {
        Query query = database.buildSelect(database.optionTable.allColumns())
                .where(database.optionTable.referenceName.eq(optionReference).and(database.optionTable.iceID.eq(iceId)));
        List<OptionDef> options = selectMultiple(database, query);
        // manually filter out options that aren't global
        for (Iterator<OptionDef> it = options.iterator(); it.hasNext(); ) {
            OptionDef optionDef = it.next();
            ICEDef iceDef = optionDef.getICE();
            if (iceDef != null && iceDef.getICECategoryID() == null)
                continue;

            it.remove();
        }

        // If several global options survive the filter, the first in query order wins.
        if (options.size() == 0)
            return null;
        return options.get(0);
    }

    public static List<OptionDef> searchByDisplayName(SALCrossDatabase database, Locale locale, String searchText) {
        // Compares the linked resource string to searchText with equality, not as a substring
        // search.
        Query query = database.buildSelect(database.optionTable.allColumns())
                .joinUsing(database.optionTable.resourceIDForeignKey)
                .where(database.resourceTable.string.eq(searchText));
        return selectMultiple(database, query);
    }

    /**
     * Reads only the first row. An empty result and a DatabaseException both yield null, the
     * latter after printing its stack trace, so callers cannot tell a missing option from a failed
     * read.
     */
    private static OptionDef selectSingle(final SALCrossDatabase database, final Query query){
        try {
            return database.runQuery(new QueryTask<OptionDef>() {
                @Override
                public OptionDef execute(DatabaseReadAccess databaseReadAccess) throws DatabaseException {
                    Result result = databaseReadAccess.execute(query);
                    if (!result.next()) {
                        return null;
                    }
                    return extractOptionDef(database, result);
                }
            });
        } catch (DatabaseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Collects every row, in result order, into a new ArrayList. On DatabaseException it prints
     * the stack trace and returns Collections.emptyList(), which cannot be modified.
     */
    private static List<OptionDef> selectMultiple(final SALCrossDatabase database, final Query query){
        try {
            return database.runQuery(new QueryTask<List<OptionDef>>() {
                @Override
                public List<OptionDef> execute(DatabaseReadAccess databaseReadAccess) throws DatabaseException {
                    List<OptionDef> optionDefs = new ArrayList<>();
                    Result result = databaseReadAccess.execute(query);
                    while (result.next()) {
                        OptionDef optionDef = extractOptionDef(database, result);
                        optionDefs.add(optionDef);
                    }
                    return optionDefs;
                }
            });
        } catch (DatabaseException e) {
            e.printStackTrace();
            return Collections.emptyList();
        }
    }

    public static OptionDef findByReferenceName(SALCrossDatabase database, String optionReference, String equipmentReference, String equipmentVersion, String schemaVersion) {
        // Resolves the equipment by reference name, equipment version and schema version first. If
        // none is found, null is returned without searching options.
        EquipmentDef equipmentDef = EquipmentMapper.findByReferenceNameAndVersion(database, equipmentReference, equipmentVersion, schemaVersion);
        if (equipmentDef != null)
            return findByReferenceNameAndEquipmentID(database, optionReference, equipmentDef.getID());
        return null;
    }

}
