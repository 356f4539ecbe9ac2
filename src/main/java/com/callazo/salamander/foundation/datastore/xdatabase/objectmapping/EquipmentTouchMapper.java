/*
 * Maps rows of the equipment-touch table to EquipmentTouchDefInstance objects and back, using the
 * SALCrossDatabase builders for insert, update, delete and select. Creation fills an instance,
 * inserts it through add, bumps equipment versions and then calls saveSourceControl. If that last
 * step fails it calls delete on the instance and rethrows. Every finder builds a query and passes
 * it to selectSingle or selectMultiple, which run it inside a QueryTask and convert each row with
 * extractEquipmentTouchDef. Read failures are printed and returned as null or an empty list rather
 * than thrown.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objectmapping;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.addonsupport.xdatabase.DatabaseReadAccess;
import com.callazo.green.addonsupport.xdatabase.Query;
import com.callazo.green.addonsupport.xdatabase.QueryTask;
import com.callazo.green.addonsupport.xdatabase.Result;
import com.callazo.green.addonsupport.xdatabase.dsl.SetExpression;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentTouchDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objects.EquipmentTouchDefInstance;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;
import com.callazo.salamander.foundation.types.identifier.EquipmentTouchIdentifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EquipmentTouchMapper
{
    /**
     * Reads the row that result is currently on, so the caller must already have advanced it with
     * next(). The identifier column holds the toString() text written by
     * buildInsertOrUpdateExpression and is turned back into an EquipmentTouchIdentifier with
     * valueOf.
     */
    public static EquipmentTouchDef extractEquipmentTouchDef(final SALCrossDatabase database, Result result) throws DatabaseException
    {
        EquipmentTouchDefInstance equipmentTouchDef = new EquipmentTouchDefInstance(database);
        equipmentTouchDef.setID(result.get(database.equipmentTouchTable.equipmentTouchID));
        equipmentTouchDef.setData(result.get(database.equipmentTouchTable.data));
        equipmentTouchDef.setFileName(result.get(database.equipmentTouchTable.fileName));

        equipmentTouchDef.setEquipmentID(result.get(database.equipmentTouchTable.equipmentID));

        //Convert the stored string to an EquipmentTouchIdentifier
        String identifierText = result.get(database.equipmentTouchTable.identifier);
        EquipmentTouchIdentifier identifier = EquipmentTouchIdentifier.valueOf(identifierText);
        equipmentTouchDef.setIdentifier(identifier);

        return equipmentTouchDef;
    }

    /**
     * The comment, source ID and parent fields are set only on the instance; they are not among
     * the columns written by buildInsertOrUpdateExpression.
     */
    public static EquipmentTouchDef createEquipmentTouchDef(SALCrossDatabase database, byte[] data, String comment, String fileName, EquipmentDef equipmentDef, EquipmentTouchIdentifier identifier) throws DatabaseException
    {
        EquipmentTouchDefInstance equipmentTouchDef = new EquipmentTouchDefInstance(database);
        equipmentTouchDef.setData(data);
        equipmentTouchDef.setFileName(fileName);
        equipmentTouchDef.setIdentifier(identifier);
        equipmentTouchDef.setEquipment(equipmentDef);
        equipmentTouchDef.setComment(comment);
        // getIdentifier() must be non-null here, or toString throws a NullPointerException before
        // anything is inserted.
        equipmentTouchDef.setSourceID(equipmentTouchDef.getIdentifier().toString());
        equipmentTouchDef.setParentID(equipmentDef.getID());
        equipmentTouchDef.setParentName(equipmentDef.getDBTableName());
        // add runs the insert and stores the generated key, so getID() is valid from here on and
        // the delete() in the catch below has a row ID to work with.
        add(database, equipmentTouchDef);

        // Versions are bumped before saveSourceControl, so a failure below reaches the catch after
        // this increment has run, and the catch does not reverse it.
        equipmentTouchDef.incrementEquipmentVersions();

        try
        {
            equipmentTouchDef.saveSourceControl();
        }
        catch(DatabaseException e)
        {
            // Calls delete() on the new instance, then rethrows the same exception so the caller
            // still sees the failure.
            equipmentTouchDef.delete();
            throw e;
        }

        return equipmentTouchDef;
    }

    /**
     * The insert returns the generated key as a Number, and longValue() converts it to the long ID
     * the instance keeps.
     */
    private static void add(SALCrossDatabase database, EquipmentTouchDefInstance definition) throws DatabaseException
    {
        Number id = database.insert(buildInsertOrUpdateExpression(database, definition));
        definition.setID(id.longValue());
    }

    /**
     * Updates only the row whose key equals definition.getID(), writing the same column set as an
     * insert. If no row has that ID, the update matches nothing.
     */
    public static void save(SALCrossDatabase database, EquipmentTouchDef definition) throws DatabaseException
    {
        database.execute(database.buildUpdate(buildInsertOrUpdateExpression(database, definition)).where(database.equipmentTouchTable.equipmentTouchID.eq(definition.getID())));
    }

    /**
     * Shared by add and save, so inserts and updates write the same four columns; a new persisted
     * column belongs here and in extractEquipmentTouchDef. The identifier is stored as its
     * toString() text, the form findByEquipmentIDAndIdentifier compares against.
     */
    private static SetExpression[] buildInsertOrUpdateExpression(SALCrossDatabase database, EquipmentTouchDef definition)
    {
        return new SetExpression[]
                {
                        database.equipmentTouchTable.identifier.set(definition.getIdentifier().toString()),
                        database.equipmentTouchTable.equipmentID.set(definition.getEquipmentID()),
                        database.equipmentTouchTable.fileName.set(definition.getFileName()),
                        database.equipmentTouchTable.data.set(definition.getData())
                };
    }

    public static void delete(SALCrossDatabase database, long id) throws DatabaseException
    {
        database.execute(database.buildDelete(database.equipmentTouchTable.tableSchema).where(database.equipmentTouchTable.equipmentTouchID.eq(id)));
    }

    public static List<EquipmentTouchDef> findAll(SALCrossDatabase database)
    {
        return selectMultiple(database, database.buildSelect(database.equipmentTouchTable.allColumns()));
    }

    public static EquipmentTouchDef findByID(SALCrossDatabase database, long id)
    {
        return selectSingle(database, database.buildSelect(database.equipmentTouchTable.allColumns()).where(database.equipmentTouchTable.equipmentTouchID.eq(id)));
    }

    public static List<EquipmentTouchDef> findByEquipmentID(SALCrossDatabase database, long equipmentID)
    {
        return selectMultiple(database, database.buildSelect(database.equipmentTouchTable.allColumns()).where(database.equipmentTouchTable.equipmentID.eq(equipmentID)));
    }

    /**
     * Both conditions must hold, and if several rows match, selectSingle keeps only the first.
     */
    public static EquipmentTouchDef findByEquipmentIDAndIdentifier(SALCrossDatabase database, long equipmentID, EquipmentTouchIdentifier identifier)
    {
        return selectSingle(database, database.buildSelect(database.equipmentTouchTable.allColumns()).where(database.equipmentTouchTable.equipmentID.eq(equipmentID)
                .and(database.equipmentTouchTable.identifier.eq(identifier.toString()))));
    }

    /**
     * Returns the first row of query as a definition, or null when there are no rows. A
     * DatabaseException is printed and also yields null, so callers cannot tell a missing row from
     * a failed read.
     */
    private static EquipmentTouchDef selectSingle(final SALCrossDatabase database, final Query query)
    {
        try
        {
            return database.runQuery(new QueryTask<EquipmentTouchDef>()
            {
                @Override
                public EquipmentTouchDef execute(DatabaseReadAccess databaseReadAccess) throws DatabaseException
                {
                    Result result = databaseReadAccess.execute(query);

                    if(!result.next())
                        return null;

                    return extractEquipmentTouchDef(database, result);
                }
            });
        }
        catch(DatabaseException e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Collects every row of query into a new list. On a DatabaseException the trace is printed and
     * the immutable Collections.emptyList() is returned, so callers must not add to the result.
     */
    private static List<EquipmentTouchDef> selectMultiple(final SALCrossDatabase database, final Query query)
    {
        try
        {
            return database.runQuery(new QueryTask<List<EquipmentTouchDef>>()
            {
                @Override
                public List<EquipmentTouchDef> execute(DatabaseReadAccess databaseReadAccess) throws DatabaseException
                {
                    List<EquipmentTouchDef> definitions = new ArrayList<>();

                    Result result = databaseReadAccess.execute(query);

                    while(result.next())
                    {
                        EquipmentTouchDef definition = extractEquipmentTouchDef(database, result);
                        definitions.add(definition);
                    }

                    return definitions;
                }
            });
        }
        catch(DatabaseException e)
        {
            e.printStackTrace();
        }

        return Collections.emptyList();
    }
}
