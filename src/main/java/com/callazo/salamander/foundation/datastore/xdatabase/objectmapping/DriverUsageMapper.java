/*
 * Links drivers to equipment through rows that carry a driver ID, an equipment ID and a default
 * flag, and maps them to DriverUsageDef objects. createDriverUsageDef inserts a link and then
 * bumps the equipment's version; save and insert share one column list. Finders filter by usage
 * ID, driver ID, equipment ID or the pair. They return one definition through selectSingle or a
 * list through selectMultiple, and both use extractDriverUsageDef.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objectmapping;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.addonsupport.xdatabase.DatabaseReadAccess;
import com.callazo.green.addonsupport.xdatabase.Query;
import com.callazo.green.addonsupport.xdatabase.QueryTask;
import com.callazo.green.addonsupport.xdatabase.Result;
import com.callazo.green.addonsupport.xdatabase.dsl.SetExpression;
import com.callazo.salamander.foundation.datastore.definitions.DriverDef;
import com.callazo.salamander.foundation.datastore.definitions.DriverUsageDef;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objects.DriverUsageDefInstance;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DriverUsageMapper {
    /**
     * Reads the current row, which the caller has already advanced. The driver is stored here as a
     * plain ID, not as an attached DriverDef.
     */
    public static DriverUsageDef extractDriverUsageDef(final SALCrossDatabase database, Result result) throws DatabaseException {
        DriverUsageDefInstance definition = new DriverUsageDefInstance(database);
        definition.setID(result.get(database.driverUsageTable.driverUsageId));
        definition.setDriverID(result.get(database.driverUsageTable.driverID));
        definition.setEquipmentID(result.get(database.driverUsageTable.equipmentID));
        definition.setIsDefault(result.get(database.driverUsageTable.isDefault));

        return definition;
    }

    /**
     * Creates and stores a link between equipment and driver and returns it with its generated ID
     * set. equipmentDef must be non-null because its version is bumped after the insert.
     */
    public static DriverUsageDef createDriverUsageDef(final SALCrossDatabase database, final EquipmentDef equipmentDef, final DriverDef driverDef, boolean isDefault) throws DatabaseException {
        DriverUsageDefInstance definition = new DriverUsageDefInstance(database);
        definition.setEquipment(equipmentDef);
        definition.setDriverDef(driverDef);
        definition.setIsDefault(isDefault);

        add(database, definition);

        // This line is reached only after the insert succeeds, because add throws on failure. A
        // failed insert therefore leaves the equipment version unchanged.
        equipmentDef.incrementVersion();

        return definition;
    }

    /**
     * Copies the generated key onto the definition so that save and delete reach the new row.
     */
    private static void add(final SALCrossDatabase database, final DriverUsageDef definition) throws DatabaseException {
        Number key = database.insert(buildInsertOrUpdateExpression(database, definition));
        definition.setID(key.longValue());
    }

    /**
     * Rewrites the driver, equipment and default flag on the row that matches the definition's ID.
     */
    public static void save(final SALCrossDatabase database, final DriverUsageDef definition)
            throws DatabaseException {
        database.execute(database.buildUpdate(buildInsertOrUpdateExpression(database, definition))
                .where(database.driverUsageTable.driverUsageId.eq(definition.getID())));
    }

    /**
     * The driver column is read through getDriverDef(), so that method must return a non-null
     * driver definition whenever the link is inserted or saved.
     */
    private static SetExpression[] buildInsertOrUpdateExpression(
            final SALCrossDatabase database,
            final DriverUsageDef definition) {
        return new SetExpression[]{
                database.driverUsageTable.driverID.set(definition.getDriverDef().getID()),
                database.driverUsageTable.equipmentID.set(definition.getEquipmentID()),
                database.driverUsageTable.isDefault.set(definition.isDefault())
        };
    }

    public static void delete(SALCrossDatabase database, long id) throws DatabaseException {
        database.execute(database.buildDelete(database.driverUsageTable.tableSchema)
                .where(database.driverUsageTable.driverUsageId.eq(id)));
    }

    /**
     * Returns all links in no set order, or an empty list if the query fails.
     */
    public static List<DriverUsageDef> findAll(SALCrossDatabase database) {
        Query query = database.buildSelect(database.driverUsageTable.allColumns());
        return selectMultiple(database, query);
    }

    public static DriverUsageDef findByID(SALCrossDatabase database, long id) {
        Query query = database.buildSelect(database.driverUsageTable.allColumns())
                .where(database.driverUsageTable.driverUsageId.eq(id));
        return selectSingle(database, query);
    }

    /**
     * Lists every equipment link for one driver. The iceID argument is compared with the driver ID
     * column.
     */
    public static List<DriverUsageDef> findByDriverID(SALCrossDatabase database, long iceID) {
        Query query = database.buildSelect(database.driverUsageTable.allColumns())
                .where(database.driverUsageTable.driverID.eq(iceID));
        return selectMultiple(database, query);
    }

    /**
     * Both IDs must match: the equipmentID argument goes to the equipment column and iceID to the
     * driver column. Only the first matching row is returned.
     */
    public static DriverUsageDef findByEquipmentIDAndDriverID(SALCrossDatabase database, long equipmentID, long iceID) {
        Query query = database.buildSelect(database.driverUsageTable.allColumns())
                .where(database.driverUsageTable.driverID.eq(iceID).and(database.driverUsageTable.equipmentID.eq(equipmentID)));
        return selectSingle(database, query);
    }

    /**
     * Lists every driver link for one equipment, both default and non-default.
     */
    public static List<DriverUsageDef> findByEquipmentID(SALCrossDatabase database, long equipmentID) {
        Query query = database.buildSelect(database.driverUsageTable.allColumns())
                .where(database.driverUsageTable.equipmentID.eq(equipmentID));
        return selectMultiple(database, query);
    }

    /**
     * Maps only the first row. No row gives null, and so does a DatabaseException, whose trace is
     * printed.
     */
    private static DriverUsageDef selectSingle(final SALCrossDatabase database, final Query query) {
        try {
            DriverUsageDef driverUsageDef = database.runQuery(new QueryTask<DriverUsageDef>() {
                @Override
                public DriverUsageDef execute(DatabaseReadAccess databaseReadAccess) throws DatabaseException {
                    Result result = databaseReadAccess.execute(query);
                    if (result.next()) {
                        return extractDriverUsageDef(database, result);
                    }
                    return null;
                }
            });
            return driverUsageDef;
        } catch (DatabaseException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Maps every row in query order. On failure the trace is printed and an immutable empty list
     * is returned, so callers should not add to it.
     */
    private static List<DriverUsageDef> selectMultiple(final SALCrossDatabase database, final Query query) {
        try {
            List<DriverUsageDef> definitionList = database.runQuery(new QueryTask<List<DriverUsageDef>>() {
                @Override
                public List<DriverUsageDef> execute(DatabaseReadAccess databaseReadAccess) throws DatabaseException {
                    List<DriverUsageDef> driverUsageDefList = new ArrayList<DriverUsageDef>();
                    Result result = databaseReadAccess.execute(query);
                    while (result.next()) {
                        DriverUsageDef definition = extractDriverUsageDef(database, result);
                        driverUsageDefList.add(definition);
                    }
                    return driverUsageDefList;
                }
            });
            return definitionList;
        } catch (DatabaseException e1) {
            e1.printStackTrace();
        }

        return Collections.emptyList();
    }
}
