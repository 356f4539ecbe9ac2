/*
 * Maps rows of the schematic table to SchematicDef objects and back. Type and identifier are
 * stored as their toString() text and rebuilt with valueOf, so the stored text must be something
 * valueOf can parse. createSchematicDef inserts the row, then increments the owning equipment's
 * versions and saves source-control data, deleting the new row again if that last step fails.
 * Reads compose select queries by key, equipment and identifier and run them through selectSingle
 * or selectMultiple. Those convert each row with extractSchematicDef and report failures as null
 * or an empty list.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objectmapping;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.addonsupport.xdatabase.DatabaseReadAccess;
import com.callazo.green.addonsupport.xdatabase.Query;
import com.callazo.green.addonsupport.xdatabase.QueryTask;
import com.callazo.green.addonsupport.xdatabase.Result;
import com.callazo.green.addonsupport.xdatabase.dsl.SetExpression;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.SchematicDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objects.SchematicDefInstance;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;
import com.callazo.salamander.foundation.types.SchematicType;
import com.callazo.salamander.foundation.types.identifier.SchematicIdentifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SchematicMapper
{
    /**
     * Rebuilds a definition from the row the Result is positioned on, reading key, data, equipment
     * key, file name, type and identifier.
     */
    public static SchematicDef extractSchematicDef(SALCrossDatabase database, Result result) throws DatabaseException {
        SchematicDefInstance definition = new SchematicDefInstance(database);

        definition.setID(result.get(database.schematicTable.schematicID));

        byte[] data = result.get(database.schematicTable.data);
        definition.setData(data);

        definition.setEquipmentID(result.get(database.schematicTable.equipmentID));

        definition.setFileName(result.get(database.schematicTable.fileName));

        String typeString = result.get(database.schematicTable.type);
        // The select helpers catch only DatabaseException, so any unchecked exception from valueOf
        // on unexpected text reaches the caller of the find method.
        SchematicType type = SchematicType.valueOf(typeString);
        definition.setType(type);

        String identifierString = result.get(database.schematicTable.identifier);
        // The identifier is parsed back the same way as the type, from the string written by
        // buildInsertOrUpdateExpression.
        SchematicIdentifier identifier = SchematicIdentifier.valueOf(identifierString);
        definition.setIdentifier(identifier);

        return definition;

    }

    public static SchematicDef createSchematicDef(SALCrossDatabase database, SchematicType type, byte[] data, String comment, String fileName, EquipmentDef equipmentDef, SchematicIdentifier identifier) throws DatabaseException {

		SchematicDefInstance schematicDef = new SchematicDefInstance(database);

		// All fields are set before add because buildInsertOrUpdateExpression reads them from the
		// instance; type, identifier and equipmentDef must be non-null, since they are
		// dereferenced below or during the insert.
		schematicDef.setType(type);
		schematicDef.setData(data);
        schematicDef.setComment(comment);
        schematicDef.setFileName(fileName);
        schematicDef.setIdentifier(identifier);
		schematicDef.setEquipment(equipmentDef);

		// The source key is the identifier's text, and the parent is identified by the equipment's
		// key and table name.
		schematicDef.setSourceID(schematicDef.getIdentifier().toString());
		schematicDef.setParentID(equipmentDef.getID());
		schematicDef.setParentName(equipmentDef.getDBTableName());

		// add runs first, so the schematic already has its generated ID when the version increment
		// and the source-control save run.
		add(database, schematicDef);

		schematicDef.incrementEquipmentVersions();

		// After the cleanup the original exception is rethrown, unless delete() itself throws, in
		// which case that exception propagates instead.
		try {
			schematicDef.saveSourceControl();
		} catch (DatabaseException e) {
			// Remove the schematic from the database if saving source control fails.
			schematicDef.delete();
			throw e;
		}

		return schematicDef;

	}

    private static void add(SALCrossDatabase database, SchematicDefInstance definition) throws DatabaseException
    {
        // The key column is not set, so the database assigns it; the returned Number is stored as
        // a long on the instance.
        Number number = database.insert(buildInsertOrUpdateExpression(database, definition));
        definition.setID(number.longValue());
    }

    public static void save(SALCrossDatabase database, SchematicDef definition) throws DatabaseException
    {
        // Rewrites all five columns of the row whose key equals the definition's ID.
        database.execute(database.buildUpdate(buildInsertOrUpdateExpression(database, definition)).
                where(database.schematicTable.schematicID.eq(definition.getID())));
    }

    private static SetExpression[] buildInsertOrUpdateExpression(SALCrossDatabase database, SchematicDef definition)
    {
        // Exactly these five columns are written; type and identifier are written as their
        // toString() text, which extractSchematicDef parses back with valueOf.
        SetExpression[] setExpressions = new SetExpression[] {
                database.schematicTable.type.set(definition.getType().toString()),
                database.schematicTable.data.set(definition.getData()),
                database.schematicTable.identifier.set(definition.getIdentifier().toString()),
                database.schematicTable.equipmentID.set(definition.getEquipmentID()),
                database.schematicTable.fileName.set(definition.getFileName())
        };

        return  setExpressions;
    }


    public static void delete(SALCrossDatabase database, long id ) throws DatabaseException {
        database.execute(database.buildDelete(database.schematicTable.tableSchema).where(database.schematicTable.schematicID.eq(id)));
    }


    public static List<SchematicDef> findAll(SALCrossDatabase database)
    {
        return selectMultiple(database, database.buildSelect(database.schematicTable.allColumns()));
    }

    public static SchematicDef findByID(SALCrossDatabase database, long id)
    {
        return selectSingle(database, database.buildSelect(database.schematicTable.allColumns()).where(database.schematicTable.schematicID.eq(id)));
    }

    /**
     * Returns every schematic of one equipment, in database order, or an empty list when none
     * match or the query fails.
     */
    public static List<SchematicDef> findByEquipmentID(SALCrossDatabase database, long equipmentID)
    {
        return selectMultiple(database, database.buildSelect(database.schematicTable.allColumns()).where(database.schematicTable.equipmentID.eq(equipmentID)));
    }

	public static SchematicDef findByEquipmentIDAndSchematicIdentifierAndType(SALCrossDatabase database, long equipmentID, SchematicIdentifier identifier, SchematicType type)
	{
		// The filters on equipment, identifier and type are combined with and, so a row must match
		// all three; only the first matching row is mapped.
		return selectSingle(database, database.buildSelect(database.schematicTable.allColumns()).
				where(database.schematicTable.equipmentID.eq(equipmentID).
				and(database.schematicTable.identifier.eq(identifier.toString())).
                and(database.schematicTable.type.eq(type.toString()))));
	}

    public static SchematicDef findByEquipmentIDAndSchematicIdentifier(SALCrossDatabase database, long equipmentID, SchematicIdentifier identifier)
    {
        // Without the type filter several rows can match, and only the first one returned is
        // mapped; the query sets no ordering, so which row that is depends on the database.
        return selectSingle(database, database.buildSelect(database.schematicTable.allColumns()).
                where(database.schematicTable.equipmentID.eq(equipmentID).
                and(database.schematicTable.identifier.eq(identifier.toString()))));
    }


    /**
     * Returns null both when nothing matches and when the query throws a DatabaseException.
     */
    private static SchematicDef selectSingle(final SALCrossDatabase database, final Query query) {
        try {
            return database.runQuery(new QueryTask<SchematicDef>() {
                @Override
                public SchematicDef execute(DatabaseReadAccess databaseReadAccess) throws DatabaseException {
                    Result result = databaseReadAccess.execute(query);
                    if (!result.next())
                        return null;
                    return extractSchematicDef(database, result);
                }
            });
        } catch (DatabaseException e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Collects every row into a new list; on a DatabaseException it returns the immutable empty
     * list.
     */
    private static List<SchematicDef> selectMultiple(final SALCrossDatabase database, final Query query) {
        try {
            return database.runQuery(new QueryTask<List<SchematicDef>>() {
                @Override
                public List<SchematicDef> execute(DatabaseReadAccess databaseReadAccess) throws DatabaseException {
                    List<SchematicDef> definitions = new ArrayList<SchematicDef>();
                    Result result = databaseReadAccess.execute(query);
                    while (result.next()) {
                        SchematicDef definition = extractSchematicDef(database, result);
                        definitions.add(definition);
                    }
                    return definitions;
                }
            });
        } catch (DatabaseException e) {
            e.printStackTrace();
            return Collections.emptyList();
        }
    }

}
