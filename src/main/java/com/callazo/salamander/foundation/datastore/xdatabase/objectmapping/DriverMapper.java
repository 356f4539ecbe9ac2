/*
 * Stores driver files as rows that hold a name and raw bytes, and reads them back as DriverDef
 * objects. createDriverDef inserts the row and then records source control for it, and deletes the
 * row again if that step fails. Insert and update share one set list. The finders pass their
 * selects to selectSingle or selectMultiple, which map rows with extractDriverDef.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objectmapping;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.addonsupport.xdatabase.DatabaseReadAccess;
import com.callazo.green.addonsupport.xdatabase.Query;
import com.callazo.green.addonsupport.xdatabase.QueryTask;
import com.callazo.green.addonsupport.xdatabase.Result;
import com.callazo.green.addonsupport.xdatabase.dsl.SetExpression;
import com.callazo.salamander.foundation.datastore.definitions.DriverDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objects.DriverDefInstance;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DriverMapper {
    /**
     * Reads only the ID, name and data from the current row; this method does not map the comment
     * or source ID back.
     */
    public static DriverDef extractDriverDef(final SALCrossDatabase database, Result result) throws DatabaseException {
        DriverDef definition = new DriverDefInstance(database);
        definition.setID(result.get(database.driverTable.driverID));
        definition.setName(result.get(database.driverTable.name));
        definition.setData(result.get(database.driverTable.data));
        return definition;
    }

    /**
     * The file name is used as both the stored name and the source ID. The row is inserted before
     * source control is saved, so the definition already has its ID.
     */
    public static DriverDef createDriverDef(final SALCrossDatabase database, final String fileName, final byte[] rawSourceBytes,
                                            final String comment) throws DatabaseException {
        DriverDefInstance driverDef = new DriverDefInstance(database);

        driverDef.setName(fileName);
        driverDef.setData(rawSourceBytes);
        driverDef.setComment(comment);
        driverDef.setSourceID(fileName);

        add(database, driverDef);

        // Undo the insert if the source control entry cannot be saved
        try{
            driverDef.saveSourceControl();
        }catch (DatabaseException ex) {
            driverDef.delete();
            // Rethrowing after the delete lets the caller see the original failure.
            throw ex;
        }

        return driverDef;
    }

    /**
     * Copies the generated key onto the definition so that saveSourceControl and delete act on the
     * new row.
     */
    private static void add(final SALCrossDatabase database, final DriverDefInstance definition) throws DatabaseException {
        Number key = database.insert(buildInsertOrUpdateExpression(database, definition));
        definition.setID(key.longValue());
    }

    /**
     * Updates the name and data of the row that matches the definition's ID.
     */
    public static void save(final SALCrossDatabase database, final DriverDef definition)
            throws DatabaseException {
        database.execute(database.buildUpdate(buildInsertOrUpdateExpression(database, definition))
                .where(database.driverTable.driverID.eq(definition.getID())));
    }

    /**
     * Only name and data are columns in this list, so the comment and source ID set in
     * createDriverDef are not written by it.
     */
    private static SetExpression[] buildInsertOrUpdateExpression(
            final SALCrossDatabase database,
            final DriverDef definition) {
        return new SetExpression[]{
                database.driverTable.name.set(definition.getName()),
                database.driverTable.data.set(definition.getData())
        };
    }

    public static void delete(SALCrossDatabase database, long id) throws DatabaseException {
        database.execute(database.buildDelete(database.driverTable.tableSchema)
                .where(database.driverTable.driverID.eq(id)));
    }

    /**
     * Sorted by name, ascending; gives an empty list if the query fails.
     */
    public static List<DriverDef> findAll(SALCrossDatabase database) {
        Query query = database.buildSelect(database.driverTable.allColumns()).orderBy(database.driverTable.name.asc());
        return selectMultiple(database, query);
    }

    public static DriverDef findByID(SALCrossDatabase database, long id) {
        Query query = database.buildSelect(database.driverTable.allColumns())
                .where(database.driverTable.driverID.eq(id));
        return selectSingle(database, query);
    }

    /**
     * Matches the name column exactly. If several drivers share a name, only the first row
     * returned is used.
     */
    public static DriverDef findByFileName(SALCrossDatabase database, String fileName) {
        Query query = database.buildSelect(database.driverTable.allColumns())
                .where(database.driverTable.name.eq(fileName));
        return selectSingle(database, query);
    }

    /**
     * Maps the first row, or returns null when there is no row or the query throws a
     * DatabaseException, whose trace is printed.
     */
    private static DriverDef selectSingle(final SALCrossDatabase database, final Query query) {
        try {
            DriverDef driverDef = database.runQuery(new QueryTask<DriverDef>() {
                @Override
                public DriverDef execute(DatabaseReadAccess databaseReadAccess) throws DatabaseException {
                    Result result = databaseReadAccess.execute(query);
                    if (result.next()) {
                        return extractDriverDef(database, result);
                    }
                    return null;
                }
            });
            return driverDef;
        } catch (DatabaseException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Maps every row in query order. A failure prints the trace and returns an immutable empty
     * list.
     */
    private static List<DriverDef> selectMultiple(final SALCrossDatabase database, final Query query) {
        try {
            List<DriverDef> definitionList = database.runQuery(new QueryTask<List<DriverDef>>() {
                @Override
                public List<DriverDef> execute(DatabaseReadAccess databaseReadAccess) throws DatabaseException {
                    List<DriverDef> driverDefList = new ArrayList<DriverDef>();
                    Result result = databaseReadAccess.execute(query);
                    while (result.next()) {
                        DriverDef definition = extractDriverDef(database, result);
                        driverDefList.add(definition);
                    }
                    return driverDefList;
                }
            });
            return definitionList;
        } catch (DatabaseException e1) {
            e1.printStackTrace();
        }
        return Collections.emptyList();
    }
}
