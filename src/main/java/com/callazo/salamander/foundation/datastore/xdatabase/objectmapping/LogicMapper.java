/*
 * Maps rows of the logic table to LogicDef objects and back, using the logicTable columns of the
 * SALCrossDatabase passed to every method. Lookups build a select over all columns and hand it to
 * selectSingle or selectMultiple, which run it inside database.runQuery and turn each row into a
 * LogicDefInstance through extractLogicDef. Inserts and updates share the column assignments from
 * buildInsertOrUpdateExpression, so both write the same seven columns and never the logicID key.
 * createLogicDef inserts first, then calls incrementEquipmentVersions, then saves source control,
 * and removes the new row again if that last step fails.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objectmapping;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.addonsupport.xdatabase.DatabaseReadAccess;
import com.callazo.green.addonsupport.xdatabase.Query;
import com.callazo.green.addonsupport.xdatabase.QueryTask;
import com.callazo.green.addonsupport.xdatabase.Result;
import com.callazo.green.addonsupport.xdatabase.dsl.SetExpression;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.ICEDef;
import com.callazo.salamander.foundation.datastore.definitions.LogicDef;
import com.callazo.salamander.foundation.datastore.definitions.OptionDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objects.LogicDefInstance;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;
import com.callazo.salamander.foundation.types.identifier.LogicIdentifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Database interface for LogicDef objects.
 */
public class LogicMapper {

    /**
     * Reads the row the Result currently points at, so the caller must already have moved it
     * forward with next(). type and identifier are stored as text and turned back into values with
     * valueOf. LogicDef.Type.valueOf throws IllegalArgumentException if the stored text matches no
     * constant name. The parent ID and parent name are not columns; setParentData derives them
     * from whichever of the three foreign keys is set.
     */
    public static LogicDef extractLogicDef(final SALCrossDatabase database, Result result) throws DatabaseException {
        LogicDefInstance definition = new LogicDefInstance(database);

        definition.setID(result.get(database.logicTable.logicID));
        definition.setICEID(result.get(database.logicTable.iceID));
        definition.setSymbolName(result.get(database.logicTable.symbolName));
        byte[] data = result.get(database.logicTable.data);
        definition.setData(data);
        definition.setOptionID(result.get(database.logicTable.optionID));
        definition.setEquipmentID(result.get(database.logicTable.equipmentID));
        String typeString = result.get(database.logicTable.type);
        definition.setType(LogicDef.Type.valueOf(typeString));
        String identifierString = result.get(database.logicTable.identifier);
        LogicIdentifier identifier = LogicIdentifier.valueOf(identifierString);
        definition.setIdentifier(identifier);
        setParentData(database, definition);

        return definition;
    }

    /**
     * Only one parent is attached, chosen in the order option, then ice, then equipment, which is
     * the same priority setParentData uses on read. For example, passing both an option and an
     * equipment attaches only the option. If all three are null, no parent, source ID or parent
     * fields are set. In each parent branch the source ID is the identifier's string form, so
     * identifier must not be null there.
     */
    public static LogicDef createLogicDef(SALCrossDatabase database, byte[] data, String comment, String symbolName, OptionDef option, EquipmentDef equipment, LogicDef.Type type, ICEDef ice, LogicIdentifier identifier) throws DatabaseException {
        LogicDefInstance logic = new LogicDefInstance(database);
        logic.setData(data);
        logic.setComment(comment);
        logic.setSymbolName(symbolName);
        logic.setType(type);
        logic.setIdentifier(identifier);

        if (option != null) {
            logic.setOption(option);
            logic.setSourceID(logic.getIdentifier().toString());
            logic.setParentID(option.getID());
            logic.setParentName(option.getDBTableName());
        } else if (ice != null) {
            logic.setICE(ice);
            logic.setSourceID(logic.getIdentifier().toString());
            logic.setParentID(ice.getID());
            logic.setParentName(ice.getDBTableName());
        } else if (equipment != null) {
            logic.setEquipment(equipment);
            logic.setSourceID(logic.getIdentifier().toString());
            logic.setParentID(equipment.getID());
            logic.setParentName(equipment.getDBTableName());
        }

        // add runs before the later steps so the object already carries its generated ID when
        // incrementEquipmentVersions and saveSourceControl are called.
        add(database, logic);
        logic.incrementEquipmentVersions();

        // If saving to source control fails, the freshly inserted row is deleted and the same
        // exception is rethrown, so the caller sees the failure and no new logic row remains.
        try {
            logic.saveSourceControl();
        } catch (DatabaseException e) {
            logic.delete();
            throw e;
        }

        return logic;
    }

    /**
     * The insert returns the generated key as a Number, and longValue converts it whatever numeric
     * type it comes back as.
     */
    private static void add(SALCrossDatabase database, LogicDefInstance definition) throws DatabaseException {
        Number number = database.insert(buildInsertOrUpdateExpression(database, definition));
        definition.setID(number.longValue());
    }

    /**
     * Writes all seven shared columns, limited by the where clause to the row whose logicID equals
     * definition.getID().
     */
    public static void save(SALCrossDatabase database, final LogicDef definition) throws DatabaseException {
        database.execute(database.buildUpdate(buildInsertOrUpdateExpression(database, definition)).where(database.logicTable.logicID.eq(definition.getID())));
    }

    /**
     * logicID is not in this list, so an update can never change a row's key. type and identifier
     * are stored through toString, which extractLogicDef reverses with valueOf, so neither may be
     * null here.
     */
    private static SetExpression[] buildInsertOrUpdateExpression(SALCrossDatabase database, LogicDef definition) {
        return new SetExpression[]{
                database.logicTable.iceID.set(definition.getICEID()),
                database.logicTable.type.set(definition.getType().toString()),
                database.logicTable.symbolName.set(definition.getSymbolName()),
                database.logicTable.data.set(definition.getData()),
                database.logicTable.optionID.set(definition.getOptionID()),
                database.logicTable.identifier.set(definition.getIdentifier().toString()),
                database.logicTable.equipmentID.set(definition.getEquipmentID()),
        };
    }

    /**
     * Removes the row by key only and does nothing to the in-memory object or its parent.
     */
    public static void delete(SALCrossDatabase database, long logicID) throws DatabaseException {
        database.execute(database.buildDelete(database.logicTable.tableSchema).where(database.logicTable.logicID.eq(logicID)));
    }

    public static List<LogicDef> findAll(SALCrossDatabase database) {
        return selectMultiple(database, database.buildSelect(database.logicTable.allColumns()));
    }

    public static LogicDef findByID(SALCrossDatabase database, long logicID) {
        return selectSingle(database, database.buildSelect(database.logicTable.allColumns()).where(database.logicTable.logicID.eq(logicID)));
    }

    public static List<LogicDef> findBySymbolName(SALCrossDatabase database, String symbolName) {
        return selectMultiple(database, database.buildSelect(database.logicTable.allColumns()).where(database.logicTable.symbolName.eq(symbolName)));
    }

    public static List<LogicDef> findByICEID(SALCrossDatabase database, long iceID) {
        return selectMultiple(database, database.buildSelect(database.logicTable.allColumns()).where(database.logicTable.iceID.eq(iceID)));
    }

    /**
     * Uses selectSingle, so if several rows share the option ID, only the first row the query
     * returns is used, and no ordering is given.
     */
    public static LogicDef findByOptionID(SALCrossDatabase database, long optionID) {
        return selectSingle(database, database.buildSelect(database.logicTable.allColumns()).where(database.logicTable.optionID.eq(optionID)));
    }

    /**
     * Returns null, not an empty list, when no equipment matches the type and both version parts.
     * An empty list means the equipment exists but has no logic rows.
     */
    public static List<LogicDef> findByEquipment(SALCrossDatabase database, String equipmentType, String majorVersion, String minorVersion) {
        EquipmentDef equipment = EquipmentMapper.findByReferenceNameAndVersion(database, equipmentType, majorVersion, minorVersion);
        if (equipment != null) {
            return findByEquipmentID(database, equipment.getID());
        }

        return null;
    }

    /**
     * Ordered by the stored identifier text in ascending order, so the sort is by string, not by
     * any numeric part.
     */
    public static List<LogicDef> findByEquipmentID(SALCrossDatabase database, long equipmentID) {
        return selectMultiple(database, database.buildSelect(database.logicTable.allColumns()).where(database.logicTable.equipmentID.eq(equipmentID)).orderBy(database.logicTable.identifier.asc()));
    }

    /**
     * Matches symbolName exactly with eq, so this is the same query as findBySymbolName with no
     * pattern matching.
     */
    public static List<LogicDef> searchByFileName(SALCrossDatabase database, String fileName) {
        return selectMultiple(database, database.buildSelect(database.logicTable.allColumns()).where(database.logicTable.symbolName.eq(fileName)));
    }

    /**
     * Returns null both when no row matches and when a DatabaseException occurs (after printing
     * the stack trace), so callers cannot tell the two apart.
     */
    private static LogicDef selectSingle(final SALCrossDatabase database, final Query query) {
        try {
            return database.runQuery(new QueryTask<LogicDef>() {
                @Override
                public LogicDef execute(DatabaseReadAccess databaseReadAccess) throws DatabaseException {
                    final Result result = databaseReadAccess.execute(query);

                    if (!result.next()) {
                        return null;
                    }

                    return extractLogicDef(database, result);
                }
            });
        } catch (DatabaseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * On success the result is a new ArrayList. On a DatabaseException the stack trace is printed
     * and Collections.emptyList() is returned, which cannot be modified.
     */
    private static List<LogicDef> selectMultiple(final SALCrossDatabase database, final Query query) {
        try {
            return database.runQuery(new QueryTask<List<LogicDef>>() {
                @Override
                public List<LogicDef> execute(DatabaseReadAccess databaseReadAccess) throws DatabaseException {
                    final List<LogicDef> definitions = new ArrayList<>();
                    final Result result = databaseReadAccess.execute(query);

                    while (result.next()) {
                        LogicDef definition = extractLogicDef(database, result);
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

    /**
     * Uses the priority option ID, then ICE ID, then equipment ID, and takes the parent name from
     * that table's schema name. If all three IDs are null, the parent fields are left as they
     * were.
     */
    private static void setParentData(SALCrossDatabase database, LogicDef definition) {
        if (definition.getOptionID() != null) {
            definition.setParentID(definition.getOptionID());
            definition.setParentName(database.optionTable.tableSchema.getName());
        } else if (definition.getICEID() != null) {
            definition.setParentID(definition.getICEID());
            definition.setParentName(database.iceTable.tableSchema.getName());
        } else if (definition.getEquipmentID() != null) {
            definition.setParentID(definition.getEquipmentID());
            definition.setParentName(database.equipmentTable.tableSchema.getName());
        }
    }
}
