/*
 * Maps rows of the lon mapping table, each holding an equipment ID, a file name and a byte
 * payload, to LonMappingDef objects and back. Lookups run a select through selectSingle or
 * selectMultiple inside database.runQuery, building each object with extractLonMappingDef. Inserts
 * and updates share buildInsertOrUpdateExpression. createLonMapping inserts the row, calls
 * incrementEquipmentVersions, and then saves to source control, deleting the row and rethrowing if
 * that last step fails. getTable hands the table object to callers that build their own queries.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objectmapping;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.addonsupport.xdatabase.DatabaseReadAccess;
import com.callazo.green.addonsupport.xdatabase.Query;
import com.callazo.green.addonsupport.xdatabase.QueryTask;
import com.callazo.green.addonsupport.xdatabase.Result;
import com.callazo.green.addonsupport.xdatabase.dsl.SetExpression;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.LonMappingDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objects.LonMappingDefInstance;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.LonMappingTable;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Database mapper for LonMappingDef objects.
 */
public class LonMappingMapper {

    /**
     * Reads the row the Result currently points at, so next() must already have returned true.
     * Parent ID and parent name are not columns and are not restored here.
     */
    public static LonMappingDef extractLonMappingDef(final SALCrossDatabase database, Result result) throws DatabaseException {
        LonMappingDefInstance lonMappingDefInstance = new LonMappingDefInstance(database);

        lonMappingDefInstance.setID(result.get(database.lonMappingTable.lonMappingID));
        lonMappingDefInstance.setEquipmentID(result.get(database.lonMappingTable.equipmentID));
        lonMappingDefInstance.setFileName(result.get(database.lonMappingTable.fileName));
        byte[] data = result.get(database.lonMappingTable.data);
        lonMappingDefInstance.setData(data);

        return lonMappingDefInstance;
    }

    /**
     * equipment is required: its getID is called before anything is stored, so a null equipment
     * throws before any insert. The file name is used both as the stored file name and as the
     * source ID. The parent ID and name come from the equipment.
     */
    public static LonMappingDef createLonMapping(SALCrossDatabase database, EquipmentDef equipment, String fileName, byte[] xmdData, String comment) throws DatabaseException {
        LonMappingDefInstance lonMappingDefInstance = new LonMappingDefInstance(database);
        lonMappingDefInstance.setData(xmdData);
        lonMappingDefInstance.setComment(comment);
        lonMappingDefInstance.setEquipment(equipment);
        lonMappingDefInstance.setParentID(equipment.getID());
        lonMappingDefInstance.setParentName(equipment.getDBTableName());
        lonMappingDefInstance.setFileName(fileName);
        lonMappingDefInstance.setSourceID(fileName);

        // The insert comes first so the object has its generated ID before
        // incrementEquipmentVersions and saveSourceControl run.
        add(database, lonMappingDefInstance);
        lonMappingDefInstance.incrementEquipmentVersions();

        // If saving to source control fails, the new row is deleted and the same exception is
        // rethrown, so the caller sees the failure and no new mapping row is left.
        try {
            lonMappingDefInstance.saveSourceControl();
        } catch (DatabaseException e) {
            lonMappingDefInstance.delete();
            throw e;
        }

        return lonMappingDefInstance;
    }

    /**
     * Stores the generated key returned by the insert on the object, converted with longValue.
     */
    private static void add(SALCrossDatabase database, LonMappingDefInstance lonMappingDef) throws DatabaseException {
        Number number = database.insert(buildInsertOrUpdateExpression(database, lonMappingDef));
        lonMappingDef.setID(number.longValue());
    }

    /**
     * Overwrites equipment ID, file name and data, limited by the where clause to the row whose
     * lonMappingID equals definition.getID().
     */
    public static void save(SALCrossDatabase database, final LonMappingDef definition) throws DatabaseException {
        database.execute(database.buildUpdate(buildInsertOrUpdateExpression(database, definition)).where(database.lonMappingTable.lonMappingID.eq(definition.getID())));
    }

    /**
     * lonMappingID is left out, so the key is never written through this list, either on insert or
     * on update.
     */
    private static SetExpression[] buildInsertOrUpdateExpression(SALCrossDatabase database, LonMappingDef definition) {
        return new SetExpression[]{
                database.lonMappingTable.equipmentID.set(definition.getEquipmentID()),
                database.lonMappingTable.fileName.set(definition.getFileName()),
                database.lonMappingTable.data.set(definition.getData()),
        };
    }

    /**
     * Returns the database's own table object, not a copy, for building queries outside this
     * mapper.
     */
    public static LonMappingTable getTable(SALCrossDatabase database) {
        return database.lonMappingTable;
    }

    /**
     * Deletes by key only and leaves the caller's object and the equipment untouched.
     */
    public static void delete(SALCrossDatabase database, long lonMappingID) throws DatabaseException {
        database.execute(database.buildDelete(database.lonMappingTable.tableSchema).where(database.lonMappingTable.lonMappingID.eq(lonMappingID)));
    }

    /**
     * Takes the equipment ID directly and applies no orderBy, so rows come back in the database's
     * order.
     */
    public static List<LonMappingDef> findByEquipment(SALCrossDatabase database, long equipmentID) {
        return selectMultiple(database, database.buildSelect(database.lonMappingTable.allColumns()).where(database.lonMappingTable.equipmentID.eq(equipmentID)));
    }

    public static List<LonMappingDef> findAll(SALCrossDatabase database) {
        return selectMultiple(database, database.buildSelect(database.lonMappingTable.allColumns()));
    }

    public static LonMappingDef findByID(SALCrossDatabase database, long lonMappingID) {
        return selectSingle(database, database.buildSelect(database.lonMappingTable.allColumns()).where(database.lonMappingTable.lonMappingID.eq(lonMappingID)));
    }

    /**
     * Returns null both when no row matches and when a DatabaseException occurs (after printing
     * the stack trace). If several rows match, only the first is used.
     */
    private static LonMappingDef selectSingle(final SALCrossDatabase database, final Query query) {
        try {
            return database.runQuery(new QueryTask<LonMappingDef>() {
                @Override
                public LonMappingDef execute(DatabaseReadAccess databaseReadAccess) throws DatabaseException {
                    final Result result = databaseReadAccess.execute(query);

                    if (!result.next()) {
                        return null;
                    }

                    return extractLonMappingDef(database, result);
                }
            });
        } catch (DatabaseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * On success the result is a new ArrayList, which is empty when nothing matches. On a
     * DatabaseException the stack trace is printed and Collections.emptyList() is returned, which
     * cannot be modified, so callers should not add to the result.
     */
    private static List<LonMappingDef> selectMultiple(final SALCrossDatabase database, final Query query) {
        try {
            return database.runQuery(new QueryTask<List<LonMappingDef>>() {
                @Override
                public List<LonMappingDef> execute(DatabaseReadAccess databaseReadAccess) throws DatabaseException {
                    final List<LonMappingDef> definitions = new ArrayList<>();
                    final Result result = databaseReadAccess.execute(query);

                    while (result.next()) {
                        LonMappingDef definition = extractLonMappingDef(database, result);
                        definitions.add(definition);
                    }

                    return definitions;
                }
            });
        } catch (DatabaseException e) {
            e.printStackTrace();
        }

        return Collections.emptyList();
    }
}
