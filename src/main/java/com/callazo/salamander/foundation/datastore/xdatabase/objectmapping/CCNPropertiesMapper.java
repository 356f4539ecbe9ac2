/*
 * Maps rows of the CCN properties table to CcnPropertiesDefInstance objects and writes them back.
 * A row belongs to another stored object through the pair of a table name and an ID (salTable,
 * salID), which findByRelatedObject uses to find it. Creation skips definitions that report
 * themselves empty and inserts the others. Update and delete go by primary key. Reads go through
 * selectSingle and selectMultiple, which print database errors and return null or an empty list.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objectmapping;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.addonsupport.xdatabase.DatabaseReadAccess;
import com.callazo.green.addonsupport.xdatabase.Query;
import com.callazo.green.addonsupport.xdatabase.QueryTask;
import com.callazo.green.addonsupport.xdatabase.Result;
import com.callazo.green.addonsupport.xdatabase.dsl.SetExpression;
import com.callazo.salamander.foundation.datastore.definitions.CcnPropertiesDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objects.CcnPropertiesDefInstance;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CCNPropertiesMapper {

    /**
     * Reads the row at the result's current position; the caller must have advanced the cursor
     * with next() first.
     */
    public static CcnPropertiesDef extractCcnPropertiesDef(final SALCrossDatabase database, final Result result) throws DatabaseException {
        final CcnPropertiesDefInstance def = new CcnPropertiesDefInstance(database);
        def.setID(result.get(database.ccnPropertiesTable.ccnPropertiesID));
        def.setSalTable(result.get(database.ccnPropertiesTable.salTable));
        def.setSalId(result.get(database.ccnPropertiesTable.salID));
        def.setTableType(result.get(database.ccnPropertiesTable.tableType));
        def.setTableName(result.get(database.ccnPropertiesTable.tableName));
        def.setPointName(result.get(database.ccnPropertiesTable.pointName));
        def.setData(result.get(database.ccnPropertiesTable.data));
        def.setPicType(result.get(database.ccnPropertiesTable.picType));
        def.setHashCode(result.get(database.ccnPropertiesTable.hashCode));
        def.setModel(result.get(database.ccnPropertiesTable.model));
        return def;
    }

    /**
     * Returns null rather than a definition when isEmpty() reports the filled-in values as empty,
     * so callers must handle null. The hash code always starts blank at creation. Equipment
     * versions are raised only after a successful insert.
     */
    public static CcnPropertiesDef createCcnPropertiesDef(SALCrossDatabase database, String salTable, long salId , String tableType,  String tableName,  String pointName, String data, String picType, String model) throws DatabaseException {
        CcnPropertiesDefInstance def = new CcnPropertiesDefInstance(database);

        def.setSalTable(salTable);
        def.setSalId(salId);
        def.setTableType(tableType);
        def.setTableName(tableName);
        def.setPointName(pointName);
        def.setData(data);
        def.setPicType(picType);
        def.setModel(model);
        def.setHashCode("");

        // an empty definition is not stored
        if (def.isEmpty()) {
            // Null here means no row was written and no versions were changed.
            def = null;
        } else {
            add(database, def);
            def.incrementEquipmentVersions();
        }

        return def;
    }

    /**
     * Inserts the row and stores the generated key in def, because the key column is not among the
     * written columns.
     */
    private static void add(SALCrossDatabase database, CcnPropertiesDefInstance def) throws DatabaseException {
        final Number generatedKey = database.insert(buildInsertOrUpdateExpression(database, def));
        def.setID(generatedKey.longValue());
    }

    /**
     * Overwrites all nine non-key columns, hashCode included, for the row whose key equals
     * def.getID().
     */
    public static void save(SALCrossDatabase database, CcnPropertiesDef def) throws DatabaseException    {
        database.execute(database.buildUpdate(buildInsertOrUpdateExpression(database, def)).where(database.ccnPropertiesTable.ccnPropertiesID.eq(def.getID())));
    }

    /**
     * Used by both insert and update so they always write the same columns; the primary key is set
     * by the database on insert and only filters on update.
     */
    private static SetExpression[] buildInsertOrUpdateExpression(SALCrossDatabase database, CcnPropertiesDef def) {
        return new SetExpression[]{
            database.ccnPropertiesTable.salTable.set(def.getSalTable()),
            database.ccnPropertiesTable.salID.set(def.getSalId()),
            database.ccnPropertiesTable.tableType.set(def.getTableType()),
            database.ccnPropertiesTable.tableName.set(def.getTableName()),
            database.ccnPropertiesTable.pointName.set(def.getPointName()),
            database.ccnPropertiesTable.data.set(def.getData()),
            database.ccnPropertiesTable.picType.set(def.getPicType()),
            database.ccnPropertiesTable.hashCode.set(def.getHashCode()),
            database.ccnPropertiesTable.model.set(def.getModel())
        };
    }

    /**
     * Deletes the single row with this primary key.
     */
    public static void delete(SALCrossDatabase database, long ccnPropertiesID) throws DatabaseException {
        database.execute(database.buildDelete(database.ccnPropertiesTable.tableSchema).where(database.ccnPropertiesTable.ccnPropertiesID.eq(ccnPropertiesID)));
    }

    /**
     * Returns every row, or an empty list if there are none or the query fails.
     */
    public static List<CcnPropertiesDef> findAll(final SALCrossDatabase database) {
        return selectMultiple(database,  database.buildSelect( database.ccnPropertiesTable.allColumns()));
    }

    /**
     * Returns null both when the key is absent and when the query fails.
     */
    public static CcnPropertiesDef findByID(final SALCrossDatabase database, long ccnPropertiesDefID) {
        return selectSingle(database, database.buildSelect( database.ccnPropertiesTable.allColumns()).where(database.ccnPropertiesTable.ccnPropertiesID.eq(ccnPropertiesDefID)));
    }

    /**
     * Matches on the owner's table name and ID together. For example, a container whose
     * getDBTableName() returns "T" and whose ID is 7 finds the row with salTable "T" and salID 7.
     * If several rows match, only the first returned is kept; null means none or failure.
     */
    public static CcnPropertiesDef findByRelatedObject(final SALCrossDatabase database, CcnPropertiesDef.CCNPropertyContainer containerObject) {
        final String salTable = containerObject.getDBTableName();
        final long salID = containerObject.getID();
        return selectSingle(database, database.buildSelect( database.ccnPropertiesTable.allColumns()).where(database.ccnPropertiesTable.salTable.eq(salTable).and(database.ccnPropertiesTable.salID.eq(salID))));

    }

    /**
     * Maps only the first row of the result. A DatabaseException is printed and reported as null,
     * the same value as "no row".
     */
    private static CcnPropertiesDef selectSingle(final SALCrossDatabase database, final Query query) {
        try {
            return database.runQuery(new QueryTask<CcnPropertiesDef>() {
                @Override
                public CcnPropertiesDef execute(DatabaseReadAccess databaseReadAccess) throws DatabaseException {
                    final Result result = databaseReadAccess.execute(query);
                    if (!result.next())
                        return null;

                    return extractCcnPropertiesDef(database, result);
                }
            });
        } catch (DatabaseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds a new list in the order the rows come back. On a DatabaseException it returns the
     * immutable Collections.emptyList().
     */
    private static List<CcnPropertiesDef> selectMultiple(final SALCrossDatabase database, final Query query) {
        try {
            return database.runQuery(new QueryTask<List<CcnPropertiesDef>>() {
                @Override
                public List<CcnPropertiesDef> execute(DatabaseReadAccess databaseReadAccess) throws DatabaseException {
                    final List<CcnPropertiesDef> retList = new ArrayList<>();
                    final Result result = databaseReadAccess.execute(query);
                    while (result.next()) {
                        CcnPropertiesDef element = extractCcnPropertiesDef(database, result);
                        retList.add(element);
                    }
                    return retList;
                }
            });
        } catch (DatabaseException e) {
            e.printStackTrace();
            return Collections.emptyList();
        }
    }

}
