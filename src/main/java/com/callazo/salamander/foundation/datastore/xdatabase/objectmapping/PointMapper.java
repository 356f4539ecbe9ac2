package com.callazo.salamander.foundation.datastore.xdatabase.objectmapping;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.addonsupport.xdatabase.DatabaseReadAccess;
import com.callazo.green.addonsupport.xdatabase.Query;
import com.callazo.green.addonsupport.xdatabase.QueryTask;
import com.callazo.green.addonsupport.xdatabase.Result;
import com.callazo.green.addonsupport.xdatabase.Update;
import com.callazo.green.addonsupport.xdatabase.dsl.SetExpression;
import com.callazo.salamander.foundation.datastore.definitions.PointDef;
import com.callazo.salamander.foundation.datastore.definitions.PointListDef;
import com.callazo.salamander.foundation.datastore.definitions.ResourceDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objects.PointDefInstance;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;
import com.callazo.salamander.foundation.types.PointType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * X Database Maps a {@link com.callazo.salamander.foundation.datastore.xdatabase.tables.PointTable PointTable} row to
 * a {@link com.callazo.salamander.foundation.datastore.definitions.PointDef PointDef} and writes the data of a
 * PointDef to the corresponding record
 */
public class PointMapper
{
    /**
     * Maps a result set row to an instance of PointDef.
     *
     * @param result   The result set containing the row data
     * @param database The Database to store in
     * @return A PointDef instance representing the row data
     * @throws DatabaseException When the object cannot be constructed
     */
    public static PointDef extractPointDef(final SALCrossDatabase database, Result result) throws DatabaseException
    {
        // Only foreign key IDs are set; the resource and point list themselves are not loaded
        // here.
        PointDefInstance pointDef = new PointDefInstance(database);

        pointDef.setID(result.get(database.pointTable.pointID));
        pointDef.setResourceID(result.get(database.pointTable.resourceID));
        // The type column holds the text written by buildInsertOrUpdateExpression, which is empty
        // when the type was null, so getValueFromString must cope with an empty string.
        pointDef.setType(PointType.getValueFromString(result.get(database.pointTable.type)));
        pointDef.setIsTrend(result.get(database.pointTable.isTrend));
        pointDef.setIsAlarm(result.get(database.pointTable.isAlarmBoolean));
        pointDef.setShowOnGraphic(result.get(database.pointTable.showOnGraphic));
        // The raw point list ID is read back even though creation links the point list object, so
        // both paths end with the same column value.
        pointDef.setPointListID(result.get(database.pointTable.pointListID));

        return pointDef;
    }

    /**
     * Inserts a new PointDef instance and returns the new instance
     *
     * @param database      The Database to store in
     * @param displayName   The resource display name to store in
     * @param type          The Point Type
     * @param isTrend       If the point is to be trended
     * @param isAlarm       If the point is to be marked to alarm
     * @param isShowonGraph If the point is to be marked to show on graphic
     * @param pointListDef  The Point List Def that the point belongs to
     * @return The PointDefInstance
     * @throws DatabaseException When the object cannot be constructed
     */
    public static PointDef createPointDef(final SALCrossDatabase database, Locale locale, String displayName, PointType type, boolean isTrend, boolean isAlarm,
                                          boolean isShowonGraph, PointListDef pointListDef) throws DatabaseException
    {
        // Create the new object
        PointDefInstance pointDef = new PointDefInstance(database);

        // The point list is linked before the insert so its ID is included in the pointListID
        // column of the new row.
        pointDef.setPointList(pointListDef);

        // Create resource def
        ResourceDef resourceDef = ResourceMapper.createResourceDef(database, locale, displayName, null);
        // The resource row is inserted first because the point row stores its ID; if the point
        // insert then fails, that resource row is left behind.
        long resourceID = resourceDef.getID();
        // The new resource is created with null data, so a point's resource carries only the
        // display name.
        pointDef.setResourceID(resourceID);

        // Fill in the details
        pointDef.setType(type);
        // The three flags are stored as separate boolean columns and are written on every insert
        // and update.
        pointDef.setIsTrend(isTrend);
        pointDef.setIsAlarm(isAlarm);
        pointDef.setShowOnGraphic(isShowonGraph);

        // This code inserts the row
        add(database, pointDef);

        // Increments equipment versions of the point
        pointDef.incrementEquipmentVersions();

        // Return instance
        return pointDef;
    }

    /**
     * Adds the PointDefInstance to the database
     *
     * @param database The database the point def instance is from
     * @param pointDef The PointDefInstance to add to the database
     * @throws DatabaseException When the point cannot be added to the database
     */
    private static void add(final SALCrossDatabase database, PointDefInstance pointDef) throws DatabaseException
    {
        // This code inserts the row in the point table...
        Number pkValue = database.insert(buildInsertOrUpdateExpression(database, pointDef));

        // And, if the operation was successful ...
        // Set the point assigned primary key value as the ID to the current instance
        pointDef.setID(pkValue.longValue());
    }

    /**
     * Updates an existing Point record with new values in the given PointDef
     *
     * @param database The database the point is from
     * @param pointDef The PointDef to save to the database
     * @throws DatabaseException When the save is unsuccessful or cannot be completed
     */
    public static void save(final SALCrossDatabase database, PointDef pointDef) throws DatabaseException
    {
        // Get the updated values and save using the pk column
        Update updatePointTable = database.buildUpdate(
                buildInsertOrUpdateExpression(database, pointDef)).
                where(database.pointTable.pointID.eq(pointDef.getID()));

        // As with the other mappers, an ID matching no row makes this a silent no-op.
        database.execute(updatePointTable);
    }

    /**
     * Builds an expression to set the values of a Point record
     *
     * @param database the database the point is from
     * @param point    the PointDef to build the expression from
     * @return the set expression array for the new point
     */
    private static SetExpression[] buildInsertOrUpdateExpression(final SALCrossDatabase database, PointDef point)
    {
        // A null type is stored as an empty string rather than SQL null, so the type column is
        // never left unset by this mapper.
        String type = (point.getType() == null ? "" : point.getType().toString());
        return new SetExpression[]{
                database.pointTable.resourceID.set(point.getResourceID()),
                database.pointTable.isTrend.set(point.isTrend()),
                database.pointTable.isAlarmBoolean.set(point.isAlarm()),
                database.pointTable.showOnGraphic.set(point.isShowOnGraphic()),
                database.pointTable.pointListID.set(point.getPointListID()),
                database.pointTable.type.set(type)
        };
    }

    /**
     * Removes the point with the given primary key from the database.
     * Note that if the point is linked to/by any other items the deletion may be prevented by the
     * relational integrity constraints
     *
     * @param database The database the point is from
     * @param pointID  The primary key of the record to delete
     * @throws DatabaseException When the object cannot be deleted
     */
    public static void delete(final SALCrossDatabase database, long pointID) throws DatabaseException
    {
        // Rows that reference this point may cause the delete to be refused through integrity
        // constraints.
        Update deletePoint = database.buildDelete(database.pointTable.tableSchema).
                where(database.pointTable.pointID.eq(pointID));
        // The resource row created alongside the point is not removed by this delete.
        database.execute(deletePoint);
    }

    /**
     * Returns a list of all points in the database.
     * If there are no points defined, the resulting list will have a size of zero
     *
     * @param database The database to search in
     * @return a List of {@link com.callazo.salamander.foundation.datastore.definitions.PointDef} instances.
     */
    public static List<PointDef> findAll(final SALCrossDatabase database)
    {
        // No ordering is applied, unlike findByPointListID.
        Query selectPoint = database.buildSelect(database.pointTable.allColumns());
        return selectMultiple(database, selectPoint);
    }

    /**
     * Finds the point with the unique key pointID
     *
     * @param database The database the point is from
     * @param pointID  the point id to look for
     * @return the PointDef or null
     */
    public static PointDef findByID(final SALCrossDatabase database, long pointID)
    {
        // The primary key guarantees at most one match.
        Query selectPoint = database.buildSelect(database.pointTable.allColumns()).
                where(database.pointTable.pointID.eq(pointID));
        return selectSingle(database, selectPoint);
    }

    /**
     * Finds all points associated with the point list ID
     *
     * @param database     The database the point is from
     * @param pointListID  the point list id to look for
     * @return A list of points
     */
    public static List<PointDef> findByPointListID(final SALCrossDatabase database, long pointListID)
    {
        // Results are sorted by ascending point ID, which follows the insertion order when
        // generated keys increase.
        Query selectPoint = database.buildSelect(database.pointTable.allColumns()).
                where(database.pointTable.pointListID.eq(pointListID)).
                orderBy(database.pointTable.pointID.asc());

        // An unknown point list ID yields an empty list rather than null.
        return selectMultiple(database, selectPoint);
    }

    /**
     * Find the point with the given resource ID
     *
     * @param database   The database the point is from
     * @param resourceID The resourceid for the point
     * @return A pointDef
     */
    public static PointDef findByResourceID(final SALCrossDatabase database, long resourceID)
    {
        // If several points share a resource, only the first row returned is used.
        Query selectPoint = database.buildSelect(database.pointTable.allColumns()).
                where(database.pointTable.resourceID.eq(resourceID));
        return selectSingle(database, selectPoint);
    }

    /**
     * Find points whose resource string equals displayName
     *
     * @param database    The database the point is from
     * @param locale      The locale (not used by the query)
     * @param displayName The displayName of the points
     * @return A List of PointDef
     */
    public static List<PointDef> searchByDisplayName(final SALCrossDatabase database, Locale locale, String displayName)
    {
        // The match is an exact equality on the resource string, and the locale parameter plays no
        // part in it; points sharing a display name are all returned.
        Query selectPointFromDisplayName = database.buildSelect(database.pointTable.allColumns())
                .joinUsing(database.pointTable.resourceIDForeignKey)
                .where(database.resourceTable.string.eq(displayName));

        return selectMultiple(database, selectPointFromDisplayName);
    }

    /**
     * Extracts a single row from the results of a query
     *
     * @param database the database to get the point from
     * @param query    the search query
     * @return the point or null
     */
    private static PointDef selectSingle(final SALCrossDatabase database, final Query query)
    {
        // Errors are swallowed and turned into null, the same result as no match.
        try
        {
            return database.runQuery(new QueryTask<PointDef>()
            {
                @Override
                public PointDef execute(DatabaseReadAccess access) throws DatabaseException
                {
                    Result result = access.execute(query);
                    // Only the first row is read; any further matches are ignored.
                    if (!result.next())
                    {
                        return null;
                    }
                    return extractPointDef(database, result);
                }
            });
        }
        catch (DatabaseException e)
        {
            // The error is printed to standard error and not rethrown.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Extracts the result of a query which should be multiple rows
     *
     * @param database the database to get the point from
     * @param query    the search query
     * @return the list of points found
     */
    private static List<PointDef> selectMultiple(final SALCrossDatabase database, final Query query)
    {
        // Errors come back as an empty list, the same as finding no rows.
        try
        {
            return database.runQuery(new QueryTask<List<PointDef>>()
            {
                @Override
                public List<PointDef> execute(DatabaseReadAccess access) throws DatabaseException
                {
                    List<PointDef> points = new ArrayList<>();
                    Result result = access.execute(query);

                    // Go through them and add them to the list
                    while (result.next())
                    {
                        PointDef point = extractPointDef(database, result);
                        points.add(point);
                    }
                    return points;
                }
            });
        }
        catch (DatabaseException e)
        {
            e.printStackTrace();
            // This list is immutable, whereas a successful result is a mutable ArrayList.
            return Collections.emptyList();
        }
    }
}
