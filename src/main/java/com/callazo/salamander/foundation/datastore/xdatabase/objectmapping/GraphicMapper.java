/*
 * Maps rows of the graphic table to GraphicDefInstance objects and back. A graphic is linked to at
 * most one parent, chosen in the order option, then ICE, then equipment. That order is used at
 * creation and again by setParentData after each read. Creation inserts through add and calls
 * saveSourceControl, calling delete on the instance and rethrowing if that fails, and only then
 * bumps equipment versions. Finders build select queries, some ordered by identifier, and pass
 * them to selectSingle or selectMultiple, which convert rows with extractGraphicDef; read failures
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
import com.callazo.salamander.foundation.datastore.definitions.GraphicDef;
import com.callazo.salamander.foundation.datastore.definitions.ICEDef;
import com.callazo.salamander.foundation.datastore.definitions.OptionDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objects.GraphicDefInstance;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;
import com.callazo.salamander.foundation.types.identifier.GraphicIdentifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GraphicMapper
{
    /**
     * Reads the row that result is currently on. The identifier column holds the toString() text
     * written by buildInsertOrUpdateExpression and is turned back into a GraphicIdentifier with
     * valueOf.
     */
    public static GraphicDef extractGraphicDef(SALCrossDatabase database, Result result) throws DatabaseException
    {
        GraphicDefInstance definition = new GraphicDefInstance(database);

        definition.setID(result.get(database.graphicTable.graphicID));

        definition.setEquipmentID(result.get(database.graphicTable.equipmentID));
        definition.setICEID(result.get(database.graphicTable.iceID));
        definition.setSymbolName(result.get(database.graphicTable.symbolName));
        byte[] data = result.get(database.graphicTable.data);
        definition.setData(data);
        definition.setIsLargeSize(result.get(database.graphicTable.largeSize));
        definition.setOptionID(result.get(database.graphicTable.optionID));

        //Convert the stored string to a GraphicIdentifier
        String identifierString = result.get(database.graphicTable.identifier);
        GraphicIdentifier identifier = GraphicIdentifier.valueOf(identifierString);
        definition.setIdentifier(identifier);

        // Parent ID and name are not written columns, so they are derived here from whichever
        // foreign key is non-null, using the same option, ICE, equipment precedence as
        // createGraphicDef.
        setParentData(database, definition);

        return definition;
    }

    /**
     * A non-null option wins over ice, and ice wins over equipment. For example, with both option
     * and ice given, only setOption runs and the ICE is not linked. With all three null, no parent
     * or source ID is set. The comment is kept on the instance only and is not among the written
     * columns.
     */
    public static GraphicDef createGraphicDef(SALCrossDatabase database, byte[] data, String comment, String symbolName, OptionDef option, EquipmentDef equipment,
                                              ICEDef ice, boolean isLargeSize, GraphicIdentifier identifier) throws DatabaseException
    {
        GraphicDefInstance graphic = new GraphicDefInstance(database);
        graphic.setData(data);
        graphic.setComment(comment);
        graphic.setSymbolName(symbolName);
        graphic.setIsLargeSize(isLargeSize);
        graphic.setIdentifier(identifier);

        if(option != null)
        {
            graphic.setOption(option);
            graphic.setSourceID(graphic.getIdentifier().toString());
            graphic.setParentID(option.getID());
            graphic.setParentName(option.getDBTableName());
        }
        else if(ice != null)
        {
            graphic.setICE(ice);
            graphic.setSourceID(graphic.getIdentifier().toString());
            graphic.setParentID(ice.getID());
            graphic.setParentName(ice.getDBTableName());
        }
        else if(equipment != null)
        {
            graphic.setEquipment(equipment);
            graphic.setSourceID(graphic.getIdentifier().toString());
            graphic.setParentID(equipment.getID());
            graphic.setParentName(equipment.getDBTableName());
        }

        // add inserts the row and stores the generated key, so the delete() in the catch below has
        // an ID to act on.
        add(database, graphic);

        try
        {
            graphic.saveSourceControl();
        }
        catch(DatabaseException e)
        {
            // Calls delete() on the new instance before rethrowing the same exception to the
            // caller.
            graphic.delete();
            throw e;
        }

        // Reached only after saveSourceControl succeeds, so a failed source-control step never
        // bumps the equipment versions.
        graphic.incrementEquipmentVersions();

        return graphic;
    }

    private static void add(SALCrossDatabase database, GraphicDefInstance definition) throws DatabaseException
    {
        Number id = database.insert(buildInsertOrUpdateExpression(database, definition));
        definition.setID(id.longValue());
    }

    public static void save(SALCrossDatabase database, GraphicDef definition) throws DatabaseException
    {
        database.execute(database.buildUpdate(buildInsertOrUpdateExpression(database, definition)).where(database.graphicTable.graphicID.eq(definition.getID())));
    }

    /**
     * Shared by add and save, so both write the same seven columns; a new persisted column belongs
     * here and in extractGraphicDef. getIdentifier() must be non-null, or toString throws before
     * any statement runs.
     */
    private static SetExpression[] buildInsertOrUpdateExpression(SALCrossDatabase database, GraphicDef definition)
    {
        return new SetExpression[]
                {
                        database.graphicTable.equipmentID.set(definition.getEquipmentID()),
                        database.graphicTable.iceID.set(definition.getICEID()),
                        database.graphicTable.symbolName.set(definition.getSymbolName()),
                        database.graphicTable.data.set(definition.getData()),
                        database.graphicTable.largeSize.set(definition.isLargeSize()),
                        database.graphicTable.optionID.set(definition.getOptionID()),
                        database.graphicTable.identifier.set(definition.getIdentifier().toString())
                };
    }

    public static void delete(SALCrossDatabase database, long id) throws DatabaseException
    {
        database.execute(database.buildDelete(database.graphicTable.tableSchema).where(database.graphicTable.graphicID.eq(id)));
    }

    public static List<GraphicDef> findAll(SALCrossDatabase database)
    {
        return selectMultiple(database, database.buildSelect(database.graphicTable.allColumns()));
    }

    public static GraphicDef findByID(SALCrossDatabase database, long id)
    {
        return selectSingle(database, database.buildSelect(database.graphicTable.allColumns()).where(database.graphicTable.graphicID.eq(id)));
    }

    public static List<GraphicDef> findAllBySymbolName(SALCrossDatabase database, String symbolName)
    {
        return selectMultiple(database, database.buildSelect(database.graphicTable.allColumns()).where(database.graphicTable.symbolName.eq(symbolName)));
    }

    /**
     * Sorting is on the stored identifier text in ascending order, which is a string comparison of
     * toString() values. The option and equipment finders below sort the same way.
     */
    public static List<GraphicDef> findAllByICEID(SALCrossDatabase database, long iceID)
    {
        return selectMultiple(database, database.buildSelect(database.graphicTable.allColumns()).where(database.graphicTable.iceID.eq(iceID))
                .orderBy(database.graphicTable.identifier.asc()));
    }

    public static List<GraphicDef> findAllByOptionID(SALCrossDatabase database, long optionID)
    {
        return selectMultiple(database, database.buildSelect(database.graphicTable.allColumns()).where(database.graphicTable.optionID.eq(optionID))
                .orderBy(database.graphicTable.identifier.asc()));
    }

    /**
     * Looks up the equipment by reference name and version first. It returns null, not an empty
     * list, when no equipment matches, so callers must check for null. An empty list means the
     * equipment was found but no graphic rows came back, or the read failed.
     */
    public static List<GraphicDef> findByEquipment(SALCrossDatabase database, String equipmentType, String majorVersion, String minorVersion)
    {
        EquipmentDef equipment = EquipmentMapper.findByReferenceNameAndVersion(database, equipmentType, majorVersion, minorVersion);
        if(equipment != null)
        {
            return findAllByEquipmentID(database, equipment.getID());
        }
        return null;
    }

    public static List<GraphicDef> findAllByEquipmentID(SALCrossDatabase database, long equipmentID)
    {
        return selectMultiple(database, database.buildSelect(database.graphicTable.allColumns()).where(database.graphicTable.equipmentID.eq(equipmentID))
                .orderBy(database.graphicTable.identifier.asc()));
    }

    /**
     * Performs an exact equality match on symbolName, not a pattern search, and builds the same
     * query as findAllBySymbolName.
     */
    public static List<GraphicDef> searchByFileName(SALCrossDatabase database, String searchText)
    {
        return selectMultiple(database, database.buildSelect(database.graphicTable.allColumns()).where(database.graphicTable.symbolName.eq(searchText)));
    }

    /**
     * Returns the first row only, or null when there is none. A DatabaseException is printed and
     * also produces null.
     */
    private static GraphicDef selectSingle(final SALCrossDatabase database, final Query query)
    {
        try
        {
            return database.runQuery(new QueryTask<GraphicDef>()
            {
                @Override
                public GraphicDef execute(DatabaseReadAccess databaseReadAccess) throws DatabaseException
                {
                    Result result = databaseReadAccess.execute(query);

                    if(!result.next())
                        return null;

                    return extractGraphicDef(database, result);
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
     * Collects all rows into a new list. On a DatabaseException it prints the trace and returns
     * the immutable Collections.emptyList().
     */
    private static List<GraphicDef> selectMultiple(final SALCrossDatabase database, final Query query)
    {
        try
        {
            return database.runQuery(new QueryTask<List<GraphicDef>>()
            {
                @Override
                public List<GraphicDef> execute(DatabaseReadAccess databaseReadAccess) throws DatabaseException
                {
                    List<GraphicDef> definitions = new ArrayList<>();

                    Result result = databaseReadAccess.execute(query);

                    while(result.next())
                    {
                        GraphicDef definition = extractGraphicDef(database, result);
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


    /**
     * Leaves the parent fields untouched when all three foreign keys are null. The name comes from
     * each table schema's getName(), whereas createGraphicDef takes it from the parent
     * definition's getDBTableName().
     */
    private static void setParentData(SALCrossDatabase database, GraphicDef definition)
    {
        if(definition.getOptionID() != null)
        {
            definition.setParentID(definition.getOptionID());
            definition.setParentName(database.optionTable.tableSchema.getName());
        }
        else if(definition.getICEID() != null)
        {
            definition.setParentID(definition.getICEID());
            definition.setParentName(database.iceTable.tableSchema.getName());
        }
        else if(definition.getEquipmentID() != null)
        {
            definition.setParentID(definition.getEquipmentID());
            definition.setParentName(database.equipmentTable.tableSchema.getName());
        }
    }
}
