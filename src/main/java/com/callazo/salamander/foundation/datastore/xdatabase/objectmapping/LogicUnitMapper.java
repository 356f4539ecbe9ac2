/*
 * Maps rows of the logic unit table, each holding an ICE ID, an expression and a conversion
 * method, to LogicUnitDef objects and back. Lookups build a select over all columns and run it
 * through selectSingle or selectMultiple, which execute it inside database.runQuery and build each
 * object with extractLogicUnitDef. Inserts and updates share the column set from
 * buildInsertOrUpdateExpression. Creation inserts the row and then calls
 * incrementEquipmentVersions. It sets no parent or source ID and does not save to source control.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objectmapping;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.addonsupport.xdatabase.DatabaseReadAccess;
import com.callazo.green.addonsupport.xdatabase.Query;
import com.callazo.green.addonsupport.xdatabase.QueryTask;
import com.callazo.green.addonsupport.xdatabase.Result;
import com.callazo.green.addonsupport.xdatabase.dsl.SetExpression;
import com.callazo.salamander.foundation.datastore.definitions.ICEDef;
import com.callazo.salamander.foundation.datastore.definitions.LogicUnitDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objects.LogicUnitDefInstance;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Database interface for LogicUnitDef objects.
 */
public class LogicUnitMapper {

    /**
     * Reads the row the Result currently points at, so next() must already have returned true.
     * Only the key and the three stored columns are filled, and no parent data is derived.
     */
    public static LogicUnitDef extractLogicUnitDef(final SALCrossDatabase database, Result result) throws DatabaseException {
        LogicUnitDefInstance definition = new LogicUnitDefInstance(database);

        definition.setID(result.get(database.logicUnitTable.unitID));
        definition.setICEID(result.get(database.logicUnitTable.iceID));
        definition.setExpression(result.get(database.logicUnitTable.expression));
        definition.setConversionMethod(result.get(database.logicUnitTable.conversionMethod));

        return definition;
    }

    /**
     * All fields are set before add because the insert copies them from the object at that moment.
     * incrementEquipmentVersions runs only after the insert has assigned the generated ID. If it
     * throws, the inserted row stays in place, since nothing here removes it.
     */
    public static LogicUnitDef createLogicUnitDef(SALCrossDatabase database, String expression, String conversionMethod, ICEDef ice) throws DatabaseException {
        LogicUnitDefInstance logicUnitDefInstance = new LogicUnitDefInstance(database);
        logicUnitDefInstance.setICE(ice);
        logicUnitDefInstance.setExpression(expression);
        logicUnitDefInstance.setConversionMethod(conversionMethod);
        add(database, logicUnitDefInstance);

        logicUnitDefInstance.incrementEquipmentVersions();

        return logicUnitDefInstance;
    }

    /**
     * Stores the key returned by the insert on the object, converted with longValue from whatever
     * Number type comes back.
     */
    private static void add(SALCrossDatabase database, LogicUnitDefInstance definition) throws DatabaseException {
        Number number = database.insert(buildInsertOrUpdateExpression(database, definition));
        definition.setID(number.longValue());
    }

    /**
     * Overwrites the ICE ID, expression and conversion method of the row whose unitID equals
     * definition.getID().
     */
    public static void save(SALCrossDatabase database, final LogicUnitDef definition) throws DatabaseException {
        database.execute(database.buildUpdate(buildInsertOrUpdateExpression(database, definition)).where(database.logicUnitTable.unitID.eq(definition.getID())));
    }

    /**
     * unitID is left out, so neither an insert nor an update sets or changes the key through this
     * list.
     */
    private static SetExpression[] buildInsertOrUpdateExpression(SALCrossDatabase database, LogicUnitDef definition) {
        return new SetExpression[]{
                database.logicUnitTable.iceID.set(definition.getICEID()),
                database.logicUnitTable.expression.set(definition.getExpression()),
                database.logicUnitTable.conversionMethod.set(definition.getConversionMethod()),
        };
    }

    /**
     * Deletes by key only; the caller's object keeps its ID.
     */
    public static void delete(SALCrossDatabase database, long unitID) throws DatabaseException {
        database.execute(database.buildDelete(database.logicUnitTable.tableSchema).where(database.logicUnitTable.unitID.eq(unitID)));
    }

    public static List<LogicUnitDef> findAll(SALCrossDatabase database) {
        return selectMultiple(database, database.buildSelect(database.logicUnitTable.allColumns()));
    }

    public static LogicUnitDef findByID(SALCrossDatabase database, long unitID) {
        return selectSingle(database, database.buildSelect(database.logicUnitTable.allColumns()).where(database.logicUnitTable.unitID.eq(unitID)));
    }

    /**
     * Returns every unit for the ICE in the order the database returns them, since no orderBy is
     * given.
     */
    public static List<LogicUnitDef> findByICEID(SALCrossDatabase database, long iceID) {
        return selectMultiple(database, database.buildSelect(database.logicUnitTable.allColumns()).where(database.logicUnitTable.iceID.eq(iceID)));
    }

    /**
     * Returns null both when no row matches and when a DatabaseException occurs (after printing
     * the stack trace). If several rows match, only the first is used.
     */
    private static LogicUnitDef selectSingle(final SALCrossDatabase database, final Query query) {
        try {
            return database.runQuery(new QueryTask<LogicUnitDef>() {
                @Override
                public LogicUnitDef execute(DatabaseReadAccess databaseReadAccess) throws DatabaseException {
                    final Result result = databaseReadAccess.execute(query);

                    if (!result.next()) {
                        return null;
                    }

                    return extractLogicUnitDef(database, result);
                }
            });
        } catch (DatabaseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * On success the result is a new ArrayList, which is empty if no rows match. On a
     * DatabaseException the stack trace is printed and Collections.emptyList() is returned, which
     * cannot be modified.
     */
    private static List<LogicUnitDef> selectMultiple(final SALCrossDatabase database, final Query query) {
        try {
            return database.runQuery(new QueryTask<List<LogicUnitDef>>() {
                @Override
                public List<LogicUnitDef> execute(DatabaseReadAccess databaseReadAccess) throws DatabaseException {
                    final List<LogicUnitDef> definitions = new ArrayList<>();
                    final Result result = databaseReadAccess.execute(query);

                    while (result.next()) {
                        LogicUnitDef definition = extractLogicUnitDef(database, result);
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
