/*
 * Maps rows of the global ICE reference table, each pairing an ICE ID with an equipment ID, to
 * GlobalICEReferenceDefInstance objects and back. createGlobalICEReferenceDef sets both
 * definitions on a new instance, inserts it through add and then bumps the equipment's version.
 * Finders build select queries on the ID columns and pass them to selectSingle or selectMultiple,
 * which run them in a QueryTask and convert rows with extractGlobalICEReferenceDef. Read failures
 * are printed and returned as null or an empty list.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objectmapping;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.addonsupport.xdatabase.DatabaseReadAccess;
import com.callazo.green.addonsupport.xdatabase.Query;
import com.callazo.green.addonsupport.xdatabase.QueryTask;
import com.callazo.green.addonsupport.xdatabase.Result;
import com.callazo.green.addonsupport.xdatabase.dsl.SetExpression;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.GlobalICEReferenceDef;
import com.callazo.salamander.foundation.datastore.definitions.ICEDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objects.GlobalICEReferenceDefInstance;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GlobalICEReferenceMapper
{
    /**
     * Copies only the row key and the two ID columns from the row result is currently on. The
     * caller must have called next() first.
     */
    public static GlobalICEReferenceDef extractGlobalICEReferenceDef(SALCrossDatabase database, Result result) throws DatabaseException
    {
        GlobalICEReferenceDefInstance definition = new GlobalICEReferenceDefInstance(database);

        definition.setID(result.get(database.globalICEReferenceTable.globalIceReferenceID));
        definition.setICEID(result.get(database.globalICEReferenceTable.iceID));
        definition.setEquipmentID(result.get(database.globalICEReferenceTable.equipmentID));

        return definition;
    }

    /**
     * There is no source-control step and no cleanup here. If incrementVersion throws, this code
     * leaves the inserted row in place and lets the exception propagate.
     */
    public static GlobalICEReferenceDef createGlobalICEReferenceDef(SALCrossDatabase database, EquipmentDef equipmentDef, ICEDef iceDef) throws DatabaseException
    {
        GlobalICEReferenceDefInstance globalICEReferenceDef = new GlobalICEReferenceDefInstance(database);
        globalICEReferenceDef.setEquipmentDef(equipmentDef);
        globalICEReferenceDef.setICEDef(iceDef);
        // add writes whatever getICEID() and getEquipmentID() return after the two setters above,
        // then stores the generated key as the instance's ID.
        add(database, globalICEReferenceDef);

        // Runs only after the insert succeeds, because a failed insert throws before reaching this
        // line.
        equipmentDef.incrementVersion();

        return globalICEReferenceDef;
    }

    private static void add(SALCrossDatabase database, GlobalICEReferenceDefInstance definition) throws DatabaseException
    {
        Number id = database.insert(buildInsertOrUpdateExpression(database, definition));
        definition.setID(id.longValue());
    }

    /**
     * Rewrites both ID columns on the row whose key equals definition.getID().
     */
    public static void save(SALCrossDatabase database, GlobalICEReferenceDef definition) throws DatabaseException
    {
        database.execute(database.buildUpdate(buildInsertOrUpdateExpression(database, definition)).where(database.globalICEReferenceTable.globalIceReferenceID.eq(definition.getID())));
    }

    /**
     * Shared by add and save, so both write the same two columns in the same way.
     */
    private static SetExpression[] buildInsertOrUpdateExpression(SALCrossDatabase database, GlobalICEReferenceDef definition)
    {
        return new SetExpression[]
                {
                        database.globalICEReferenceTable.iceID.set(definition.getICEID()),
                        database.globalICEReferenceTable.equipmentID.set(definition.getEquipmentID())
                };
    }

    public static void delete(SALCrossDatabase database, long id) throws DatabaseException
    {
        database.execute(database.buildDelete(database.globalICEReferenceTable.tableSchema).where(database.globalICEReferenceTable.globalIceReferenceID.eq(id)));
    }

    public static List<GlobalICEReferenceDef> findAll(SALCrossDatabase database)
    {
        return selectMultiple(database, database.buildSelect(database.globalICEReferenceTable.allColumns()));
    }

    public static GlobalICEReferenceDef findByID(SALCrossDatabase database, long id)
    {
        return selectSingle(database, database.buildSelect(database.globalICEReferenceTable.allColumns()).where(database.globalICEReferenceTable.globalIceReferenceID.eq(id)));
    }

    public static List<GlobalICEReferenceDef> findByICEID(SALCrossDatabase database, long iceID)
    {
        return selectMultiple(database, database.buildSelect(database.globalICEReferenceTable.allColumns()).where(database.globalICEReferenceTable.iceID.eq(iceID)));
    }

    /**
     * Both conditions must hold. When duplicate pairs exist, selectSingle returns only the first
     * matching row.
     */
    public static GlobalICEReferenceDef findByEquipmentIDAndICEID(SALCrossDatabase database, long equipmentID, long iceID)
    {
        return selectSingle(database, database.buildSelect(database.globalICEReferenceTable.allColumns()).where(database.globalICEReferenceTable.iceID.eq(iceID)
                .and(database.globalICEReferenceTable.equipmentID.eq(equipmentID))));
    }

    public static List<GlobalICEReferenceDef> findByEquipmentID(SALCrossDatabase database, long equipmentID)
    {
        return selectMultiple(database, database.buildSelect(database.globalICEReferenceTable.allColumns()).where(database.globalICEReferenceTable.equipmentID.eq(equipmentID)));
    }


    /**
     * Returns null both when no row matches and when the query throws, since the DatabaseException
     * is only printed.
     */
    private static GlobalICEReferenceDef selectSingle(final SALCrossDatabase database, final Query query)
    {
        try
        {
            return database.runQuery(new QueryTask<GlobalICEReferenceDef>()
            {
                @Override
                public GlobalICEReferenceDef execute(DatabaseReadAccess databaseReadAccess) throws DatabaseException
                {
                    Result result = databaseReadAccess.execute(query);

                    if(!result.next())
                        return null;

                    return extractGlobalICEReferenceDef(database, result);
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
     * Returns every matching row. On failure it returns the immutable Collections.emptyList(), so
     * callers must not modify the result.
     */
    private static List<GlobalICEReferenceDef> selectMultiple(final SALCrossDatabase database, final Query query)
    {
        try
        {
            return database.runQuery(new QueryTask<List<GlobalICEReferenceDef>>()
            {
                @Override
                public List<GlobalICEReferenceDef> execute(DatabaseReadAccess databaseReadAccess) throws DatabaseException
                {
                    List<GlobalICEReferenceDef> definitions = new ArrayList<>();

                    Result result = databaseReadAccess.execute(query);

                    while(result.next())
                    {
                        GlobalICEReferenceDef definition = extractGlobalICEReferenceDef(database, result);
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
