/*
 * Maps parse-file rows, each holding a name, an identifier, an equipment ID and the raw file
 * bytes, to ParseFileDef objects and back. Finders build a Query and hand it to selectSingle or
 * selectMultiple, which read rows through extractParseFileDef inside database.runQuery. add and
 * save share buildInsertOrUpdateExpression for the columns they write. createParseFileDef inserts
 * the row first and then records it in source control, deleting the row again if that step fails.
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
import com.callazo.salamander.foundation.datastore.definitions.ParseFileDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objects.ParseFileDefInstance;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;
import com.callazo.salamander.foundation.types.identifier.ParseFileIdentifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ParseFileMapper {
    /**
     * Reads the row the cursor is on. Only ID, name, identifier, equipment ID and data are
     * restored; the comment, source ID and parent fields set in createParseFileDef are not read
     * from this table.
     */
    public static ParseFileDef extractParseFileDef(SALCrossDatabase database, Result result) throws DatabaseException {
        ParseFileDefInstance target = new ParseFileDefInstance(database);
        target.setID(result.get(database.parseFileTable.parseFileID));
        target.setName(result.get(database.parseFileTable.name));
        String fileIdentifier = result.get(database.parseFileTable.identifier);
        // The identifier column holds the text written by toString in
        // buildInsertOrUpdateExpression, and valueOf turns it back into a ParseFileIdentifier.
        ParseFileIdentifier identifier = ParseFileIdentifier.valueOf(fileIdentifier);
        target.setIdentifier(identifier);
        target.setEquipmentID(result.get(database.parseFileTable.equipmentID));
        target.setData(result.get(database.parseFileTable.data));
        return target;
    }

    public static ParseFileDef createParseFileDef(SALCrossDatabase database, EquipmentDef equipmentDef,
                                                  String filename, byte[] rawSourceBytes, String comment, ParseFileIdentifier parseFileIdentifier) throws DatabaseException {
        ParseFileDefInstance parseFileDef = new ParseFileDefInstance(database);
        parseFileDef.setIdentifier(parseFileIdentifier);
        parseFileDef.setName(filename);
        parseFileDef.setData(rawSourceBytes);
        parseFileDef.setComment(comment);
        parseFileDef.setEquipment(equipmentDef);
        // Source-control fields: the identifier's string form becomes the source ID, and the
        // equipment's ID and table name become the parent.
        parseFileDef.setSourceID(parseFileDef.getIdentifier().toString());
        parseFileDef.setParentID(equipmentDef.getID());
        parseFileDef.setParentName(equipmentDef.getDBTableName());
        // The insert runs first so the instance has an ID before the equipment version is
        // incremented and source control is written.
        add(database, parseFileDef);
        equipmentDef.incrementVersion();
        try {
            parseFileDef.saveSourceControl();
        } catch (DatabaseException e) {
            parseFileDef.delete();
            throw e;
        }
        return parseFileDef;
    }

    /**
     * Stores the Number returned by insert as the new ID. The ID column is not among the values
     * written.
     */
    private static void add(SALCrossDatabase database, ParseFileDefInstance target) throws DatabaseException {
        Number number = database.insert(buildInsertOrUpdateExpression(database, target));
        target.setID(number.longValue());
    }

    public static void save(SALCrossDatabase database, ParseFileDef target) throws DatabaseException {
        Update update = database.buildUpdate(buildInsertOrUpdateExpression(database, target))
                .where(database.parseFileTable.parseFileID.eq(target.getID()));
        database.execute(update);
    }

    private static SetExpression[] buildInsertOrUpdateExpression(SALCrossDatabase database, ParseFileDef target) {
        // Shared by add and save. getIdentifier() must not be null because toString is called on
        // it.
        return new SetExpression[]{
                database.parseFileTable.name.set(target.getName()),
                database.parseFileTable.identifier.set(target.getIdentifier().toString()),
                database.parseFileTable.equipmentID.set(target.getEquipmentID()),
                database.parseFileTable.data.set(target.getData())};
    }

    public static void delete(SALCrossDatabase database, long ID) throws DatabaseException {
        Update update =
                database.buildDelete(database.parseFileTable.tableSchema)
                        .where(database.parseFileTable.parseFileID.eq(ID));
        database.execute(update);
    }

    //Helper Finders and Selection Functions
    public static List<ParseFileDef> findAll(SALCrossDatabase database) {
        return selectMultiple(database, database.buildSelect(database.parseFileTable.allColumns()));
    }

    /**
     * Takes a primitive long, so there is no null case. An ID with no row yields null.
     */
    public static ParseFileDef findByID(SALCrossDatabase database, long parseFileID) {
        Query query = database.buildSelect(database.parseFileTable.allColumns())
                .where(database.parseFileTable.parseFileID.eq(parseFileID));
        return selectSingle(database, query);
    }

    public static List<ParseFileDef> findByEquipmentID(SALCrossDatabase database, long equipmentID) {
        Query query = database.buildSelect(database.parseFileTable.allColumns())
                .where(database.parseFileTable.equipmentID.eq(equipmentID));
        return selectMultiple(database, query);
    }

    /**
     * Reads only the first row. An empty result and a DatabaseException, printed first, both give
     * null.
     */
    private static ParseFileDef selectSingle(final SALCrossDatabase database, final Query query){
        try {
            return database.runQuery(new QueryTask<ParseFileDef>() {
                @Override
                public ParseFileDef execute(DatabaseReadAccess databaseReadAccess) throws DatabaseException {
                    Result result = databaseReadAccess.execute(query);
                    if (!result.next()) {
                        return null;
                    }
                    return extractParseFileDef(database, result);
                }
            });
        } catch (DatabaseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns rows in result order in a new ArrayList, or an unmodifiable empty list after
     * printing a DatabaseException.
     */
    private static List<ParseFileDef> selectMultiple(final SALCrossDatabase database, final Query query){
        try {
            return database.runQuery(new QueryTask<List<ParseFileDef>>() {
                @Override
                public List<ParseFileDef> execute(DatabaseReadAccess databaseReadAccess) throws DatabaseException {
                    List<ParseFileDef> optionDefs = new ArrayList<>();
                    Result result = databaseReadAccess.execute(query);
                    while (result.next()) {
                        ParseFileDef optionDef = extractParseFileDef(database, result);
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
}
