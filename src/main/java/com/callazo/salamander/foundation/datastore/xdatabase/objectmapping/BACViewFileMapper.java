/*
 * Maps rows of the BACview file table to BacviewFileDef objects and back, with static methods that
 * each work through the SALCrossDatabase passed in. Inserts and updates share one list of four
 * column assignments built by buildInsertOrUpdateExpression. Finders build a select over all
 * columns and hand it to selectSingle or selectMultiple, which run it as a query task and turn
 * each row into an object with extractBacviewFileDef. createBacviewFileDef inserts the row, bumps
 * equipment versions, then saves to source control, and calls delete if that save fails. Read
 * failures are printed and become null or an empty list instead of being thrown.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objectmapping;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.addonsupport.xdatabase.DatabaseReadAccess;
import com.callazo.green.addonsupport.xdatabase.Query;
import com.callazo.green.addonsupport.xdatabase.QueryTask;
import com.callazo.green.addonsupport.xdatabase.Result;
import com.callazo.green.addonsupport.xdatabase.Update;
import com.callazo.green.addonsupport.xdatabase.dsl.SetExpression;
import com.callazo.salamander.foundation.datastore.definitions.BacviewFileDef;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objects.BacviewFileDefInstance;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;
import com.callazo.salamander.foundation.types.identifier.BacviewFileIdentifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BACViewFileMapper {
    /**
     * Reads the row the Result cursor is currently on, so the caller must already have called
     * next() and got true. The identifier is stored as text, written with toString in
     * buildInsertOrUpdateExpression, so that stored text must be accepted by
     * BacviewFileIdentifier.valueOf.
     */
    public static BacviewFileDef extractBacviewFileDef(final SALCrossDatabase database, final Result result) throws DatabaseException {
        final BacviewFileDefInstance bacviewFileDef = new BacviewFileDefInstance(database);
        bacviewFileDef.setID(result.get(database.bacViewFileTable.bacviewFileID));
        bacviewFileDef.setData(result.get(database.bacViewFileTable.data));
        bacviewFileDef.setFileName(result.get(database.bacViewFileTable.fileName));
        bacviewFileDef.setEquipmentID(result.get(database.bacViewFileTable.equipmentID));
        String identifierText = result.get(database.bacViewFileTable.identifier);
        bacviewFileDef.setIdentifier(BacviewFileIdentifier.valueOf(identifierText));
        return bacviewFileDef;
    }

    /**
     * The comment, source ID and parent fields are set only on the object; they are not among the
     * four columns written by the insert.
     */
    public static BacviewFileDef createBacviewFileDef(final SALCrossDatabase database, byte[] data, String comment,
                                                      String fileName, EquipmentDef equipment, BacviewFileIdentifier identifier) throws DatabaseException {
        BacviewFileDefInstance bacviewFileDef = new BacviewFileDefInstance(database);
        bacviewFileDef.setData(data);
        bacviewFileDef.setFileName(fileName);
        bacviewFileDef.setIdentifier(identifier);
        bacviewFileDef.setEquipment(equipment);
        bacviewFileDef.setComment(comment);
        // The source ID is the identifier's text, the same string that is stored in the identifier
        // column.
        bacviewFileDef.setSourceID(bacviewFileDef.getIdentifier().toString());
        bacviewFileDef.setParentID(equipment.getID());
        bacviewFileDef.setParentName(equipment.getDBTableName());
        // The insert runs first so the definition carries its generated database ID before the
        // version bump and the source-control save.
        add(database, bacviewFileDef);
        bacviewFileDef.incrementEquipmentVersions();
        // Only the source-control save is guarded. If incrementEquipmentVersions throws, the
        // inserted row stays and the exception propagates unchanged.
        try {
            bacviewFileDef.saveSourceControl();
        } catch (DatabaseException saveException) {
            // Deletes the new definition and then rethrows the original save exception. If delete
            // itself throws, that exception replaces the original one.
            bacviewFileDef.delete();
            throw saveException;
        }
        return bacviewFileDef;
    }

    /**
     * The insert returns the generated key as a Number, which is narrowed to long and stored as
     * the definition's ID.
     */
    private static void add(final SALCrossDatabase database, final BacviewFileDefInstance definition) throws DatabaseException {
        final SetExpression[] setExpressions = buildInsertOrUpdateExpression(database, definition);
        final Number newIdentifier = database.insert(setExpressions);
        definition.setID(newIdentifier.longValue());
    }

    /**
     * Rewrites all four columns of the row whose ID matches the definition. If no row has that ID,
     * the update matches nothing.
     */
    public static void save(final SALCrossDatabase database, final BacviewFileDef definition) throws DatabaseException {
        final SetExpression[] setExpressions = buildInsertOrUpdateExpression(database, definition);
        Update update = database.buildUpdate(setExpressions)
                .where(database.bacViewFileTable.bacviewFileID.eq(definition.getID()));
        database.execute(update);
    }

    /**
     * The same assignments serve both insert and update, so a column added here is written by both
     * paths.
     */
    private static SetExpression[] buildInsertOrUpdateExpression(final SALCrossDatabase database, final BacviewFileDef definition) {
        return new SetExpression[]{
                database.bacViewFileTable.identifier.set(definition.getIdentifier().toString()),
                database.bacViewFileTable.equipmentID.set(definition.getEquipmentID()),
                database.bacViewFileTable.fileName.set(definition.getFileName()),
                database.bacViewFileTable.data.set(definition.getData())
        };
    }

    /**
     * Removes only the row with this ID. An unknown ID matches nothing.
     */
    public static void delete(final SALCrossDatabase database, final long id) throws DatabaseException {
        Update update = database.buildDelete(database.bacViewFileTable.tableSchema)
                .where(database.bacViewFileTable.bacviewFileID.eq(id));
        database.execute(update);
    }

    /**
     * No ordering is applied, so the row order is whatever the database returns.
     */
    public static List<BacviewFileDef> findAll(final SALCrossDatabase database) {
        final Query query = database.buildSelect(database.bacViewFileTable.allColumns());
        return selectMultiple(database, query);
    }

    public static BacviewFileDef findByID(final SALCrossDatabase database, final long id) {
        final Query query = database.buildSelect(database.bacViewFileTable.allColumns())
                .where(database.bacViewFileTable.bacviewFileID.eq(id));
        return selectSingle(database, query);
    }

    public static List<BacviewFileDef> findByEquipmentID(final SALCrossDatabase database, final long equipmentID) {
        final Query query = database.buildSelect(database.bacViewFileTable.allColumns())
                .where(database.bacViewFileTable.equipmentID.eq(equipmentID));
        return selectMultiple(database, query);
    }

    /**
     * Both the equipment ID and the identifier's text must match. If several rows match,
     * selectSingle keeps only the first.
     */
    public static BacviewFileDef findByEquipmentIDAndIdentifier(final SALCrossDatabase database, final long equipmentID, final BacviewFileIdentifier identifier) {
        final Query query = database.buildSelect(database.bacViewFileTable.allColumns())
                .where(database.bacViewFileTable.equipmentID.eq(equipmentID)
                .and(database.bacViewFileTable.identifier.eq(identifier.toString())));

        return selectSingle(database, query);
    }

    /**
     * Returns the first row, or null when there is none. A DatabaseException also yields null
     * after its stack trace is printed, so callers cannot tell a missing row from a failed query.
     */
    private static BacviewFileDef selectSingle(final SALCrossDatabase database, final Query query) {
        try {
            return database.runQuery(new QueryTask<BacviewFileDef>() {
                @Override
                public BacviewFileDef execute(DatabaseReadAccess databaseReadAccess) throws DatabaseException {
                    Result result = databaseReadAccess.execute(query);
                    if (!result.next()) {
                        return null;
                    } else {
                        return extractBacviewFileDef(database, result);
                    }
                }
            });
        } catch (DatabaseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * No rows gives a new, empty ArrayList. A DatabaseException instead prints its stack trace and
     * returns Collections.emptyList(), which cannot be modified.
     */
    private static List<BacviewFileDef> selectMultiple(final SALCrossDatabase database, final Query query) {
        try {
            return database.runQuery(new QueryTask<List<BacviewFileDef>>() {
                @Override
                public List<BacviewFileDef> execute(DatabaseReadAccess databaseReadAccess) throws DatabaseException {
                    List<BacviewFileDef> definitions = new ArrayList<>();
                    final Result result = databaseReadAccess.execute(query);
                    while (result.next()) {
                        BacviewFileDef definition = extractBacviewFileDef(database, result);
                        definitions.add(definition);
                    }
                    return definitions;
                }
            });
        } catch (final DatabaseException e) {
            e.printStackTrace();
            return Collections.emptyList();
        }
    }
}
