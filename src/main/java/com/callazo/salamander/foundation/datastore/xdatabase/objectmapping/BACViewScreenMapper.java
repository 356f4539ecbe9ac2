/*
 * Maps rows of the BACview screen table to BacviewScreenDef objects and back, in the same way as
 * the file mapper. Inserts and updates share one list of four column assignments, and finders pass
 * their queries to selectSingle or selectMultiple, which build objects with
 * extractBacviewScreenDef. Several finders add an order, putting system screens first, then lower
 * sort order, then lower ID. searchByBacviewText joins the resource table and filters on its
 * string column. createBacviewScreen inserts the row before incrementing the equipment's version.
 * Read failures are printed and become null or an empty list.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objectmapping;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.addonsupport.xdatabase.DatabaseReadAccess;
import com.callazo.green.addonsupport.xdatabase.Query;
import com.callazo.green.addonsupport.xdatabase.QueryTask;
import com.callazo.green.addonsupport.xdatabase.Result;
import com.callazo.green.addonsupport.xdatabase.Update;
import com.callazo.green.addonsupport.xdatabase.dsl.SetExpression;
import com.callazo.green.addonsupport.xdatabase.type.SQLBool;
import com.callazo.salamander.foundation.datastore.definitions.BacviewScreenDef;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objects.BacviewScreenDefInstance;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class BACViewScreenMapper {

    /**
     * Only the equipment is set here, and the equipment ID column is written from getEquipmentID
     * on the definition. Because the insert comes before incrementVersion, a failed insert throws
     * before the version changes.
     */
    public static BacviewScreenDef createBacviewScreen(final SALCrossDatabase database,
                                                       final EquipmentDef equipment, final String screenName,
                                                       final boolean isSystemScreen, final long sortOrder) throws DatabaseException {
        final BacviewScreenDefInstance bacviewscreenDef = new BacviewScreenDefInstance(database);
        bacviewscreenDef.setEquipment(equipment);
        bacviewscreenDef.setScreenName(screenName);
        bacviewscreenDef.setSystemScreen(isSystemScreen);
        bacviewscreenDef.setSortOrder(sortOrder);
        add(database, bacviewscreenDef);
        equipment.incrementVersion();
        return bacviewscreenDef;
    }

    /**
     * Reads the row the Result cursor currently points at, so the caller must have advanced it
     * with next() first. The resource and join columns are not read into the definition.
     */
    public static BacviewScreenDef extractBacviewScreenDef(final SALCrossDatabase database,
                                                           final Result result)
            throws DatabaseException {
        final BacviewScreenDefInstance bacviewScreenDef = new BacviewScreenDefInstance(database);
        bacviewScreenDef.setID(result.get(database.bacViewScreenTable.bacviewScreenID));
        bacviewScreenDef.setSystemScreen(result.get(database.bacViewScreenTable.systemScreen));
        bacviewScreenDef.setSortOrder(result.get(database.bacViewScreenTable.sortOrder));
        bacviewScreenDef.setScreenName(result.get(database.bacViewScreenTable.screenName));
        bacviewScreenDef.setEquipmentID(result.get(database.bacViewScreenTable.equipmentID));
        return bacviewScreenDef;
    }

    /**
     * The generated key comes back as a Number and is stored as the definition's long ID.
     */
    private static void add(final SALCrossDatabase database, final BacviewScreenDefInstance definition) throws DatabaseException {
        final SetExpression[] setExpressions = buildInsertOrUpdateExpression(database, definition);
        final Number newIdentifier = database.insert(setExpressions);
        definition.setID(newIdentifier.longValue());
    }

    /**
     * Rewrites all four columns of the row whose ID matches. An ID with no row updates nothing.
     */
    public static void save(final SALCrossDatabase database, final BacviewScreenDef definition) throws DatabaseException {
        final SetExpression[] setExpressions = buildInsertOrUpdateExpression(database, definition);
        Update update = database.buildUpdate(setExpressions)
                .where(database.bacViewScreenTable.bacviewScreenID.eq(definition.getID()));
        database.execute(update);
    }

    /**
     * Shared by insert and update, so every write sets all four columns, including the
     * system-screen flag and the sort order.
     */
    private static SetExpression[] buildInsertOrUpdateExpression(final SALCrossDatabase database, final BacviewScreenDef definition) {
        return new SetExpression[]{
                database.bacViewScreenTable.systemScreen.set(definition.isSystemScreen()),
                database.bacViewScreenTable.equipmentID.set(definition.getEquipmentID()),
                database.bacViewScreenTable.sortOrder.set(definition.getSortOrder()),
                database.bacViewScreenTable.screenName.set(definition.getScreenName())
        };
    }

    /**
     * Removes only the row with this ID.
     */
    public static void delete(final SALCrossDatabase database, final long id) throws DatabaseException {
        Update update = database.buildDelete(database.bacViewScreenTable.tableSchema)
                .where(database.bacViewScreenTable.bacviewScreenID.eq(id));
        database.execute(update);
    }

    /**
     * The ID is the tiebreak, so two screens with the same sort order, say 5 with IDs 12 and 9,
     * come back in a fixed order: 9 then 12.
     */
    public static List<BacviewScreenDef> findAllSorted(SALCrossDatabase database) {
        final Query query = database.buildSelect(database.bacViewScreenTable.allColumns())
                .orderBy(database.bacViewScreenTable.sortOrder.asc(),
                        database.bacViewScreenTable.bacviewScreenID.asc());
        return selectMultiple(database, query);
    }

    public static BacviewScreenDef findByID(SALCrossDatabase database, long id) {
        Query query = database.buildSelect(database.bacViewScreenTable.allColumns())
                .where(database.bacViewScreenTable.bacviewScreenID.eq(id));
        return selectSingle(database, query);
    }

    /**
     * Sorting descending on the boolean flag puts system screens (true) ahead of the others. Each
     * group is then ordered by sort order and then by ID.
     */
    public static List<BacviewScreenDef> findByEquipmentIDSorted(SALCrossDatabase database, long id) {
        final Query query = database.buildSelect(database.bacViewScreenTable.allColumns())
                .where(database.bacViewScreenTable.equipmentID.eq(id))
                .orderBy(database.bacViewScreenTable.systemScreen.desc(),
                        database.bacViewScreenTable.sortOrder.asc(),
                        database.bacViewScreenTable.bacviewScreenID.asc());
        return selectMultiple(database, query);
    }

    /**
     * The boolean column serves directly as the condition, or negated. For example, false with
     * equipment 7 selects rows where the equipment ID is 7 and the flag is not set. Ordering is by
     * sort order only, with no ID tiebreak, so rows with equal sort order have no fixed order.
     */
    public static List<BacviewScreenDef> findBySystemScreenSorted(SALCrossDatabase database, boolean isSystemScreen,
                                                                  long equipmentID) {
        final SQLBool whereClause;
        if (isSystemScreen) {
            whereClause = database.bacViewScreenTable.equipmentID.eq(equipmentID)
                    .and(database.bacViewScreenTable.systemScreen);
        } else {
            whereClause = database.bacViewScreenTable.equipmentID.eq(equipmentID)
                    .and(database.bacViewScreenTable.systemScreen.not());
        }
        final Query query = database.buildSelect(database.bacViewScreenTable.allColumns()).where(whereClause)
                .orderBy(database.bacViewScreenTable.sortOrder.asc());
        return selectMultiple(database, query);
    }

    /**
     * The name must match exactly, within one equipment. If several rows match, only the first is
     * returned.
     */
    public static BacviewScreenDef findByScreenName(SALCrossDatabase database, String screenName, long equipmentID) {
        final Query query = database.buildSelect(database.bacViewScreenTable.allColumns())
                .where(database.bacViewScreenTable.equipmentID.eq(equipmentID)
                        .and(database.bacViewScreenTable.screenName.eq(screenName)));
        return selectSingle(database, query);
    }

    /**
     * When buildORedWhereClause gives null for the search text, the method returns an empty list
     * without running any query.
     */
    public static List<BacviewScreenDef> searchByBacviewText(SALCrossDatabase database, Locale locale,
                                                             String searchText) {
        final SQLBool whereClause = database.buildORedWhereClause(database.resourceTable.string, searchText);
        if (whereClause == null) {
            return Collections.emptyList();
        }
        // Joins each screen to the resource table through its resource foreign key, so the filter
        // applies to the resource string and not to the screen name.
        final Query query = database.buildSelect(database.bacViewScreenTable.allColumns()).
                joinUsing(database.bacViewScreenTable.resourceIDForeignKey).where(whereClause);
        return selectMultiple(database, query);
    }

    /**
     * Returns null both for no matching row and, after printing the stack trace, for a
     * DatabaseException.
     */
    private static BacviewScreenDef selectSingle(final SALCrossDatabase database, final Query query) {
        try {
            return database.runQuery(new QueryTask<BacviewScreenDef>() {
                @Override
                public BacviewScreenDef execute(DatabaseReadAccess databaseReadAccess) throws DatabaseException {
                    Result result = databaseReadAccess.execute(query);
                    if (!result.next()) {
                        return null;
                    } else {
                        return extractBacviewScreenDef(database, result);
                    }
                }
            });
        } catch (DatabaseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * No rows gives a new, modifiable ArrayList. A DatabaseException gives the unmodifiable
     * Collections.emptyList() after the stack trace is printed.
     */
    private static List<BacviewScreenDef> selectMultiple(final SALCrossDatabase database, final Query query) {
        try {
            return database.runQuery(new QueryTask<List<BacviewScreenDef>>() {
                @Override
                public List<BacviewScreenDef> execute(DatabaseReadAccess databaseReadAccess) throws DatabaseException {
                    List<BacviewScreenDef> definitions = new ArrayList<>();
                    final Result result = databaseReadAccess.execute(query);
                    while (result.next()) {
                        BacviewScreenDef definition = extractBacviewScreenDef(database, result);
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
